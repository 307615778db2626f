#!/usr/bin/env bash
# The start command (not a stand-in): builds the provider when its jar is missing, unpacks Keycloak
# 18.0.2 under target/, starts the security service stand-in and runs Keycloak in dev mode with the
# dealers realm imported. Needs KEYCLOAK_ADMIN and KEYCLOAK_ADMIN_PASSWORD.
set -euo pipefail
cd "$(dirname "$0")/.."
: "${KEYCLOAK_ADMIN:?set KEYCLOAK_ADMIN}" "${KEYCLOAK_ADMIN_PASSWORD:?set KEYCLOAK_ADMIN_PASSWORD}"
export KEYCLOAK_ADMIN KEYCLOAK_ADMIN_PASSWORD
KC_VERSION=18.0.2
KC_HTTP_PORT=${KC_HTTP_PORT:-8080}
SECURITY_SVC_PORT=${SECURITY_SVC_PORT:-8099}
KC=target/keycloak-$KC_VERSION

[ -f target/keycloakspi-1.0.0.jar ] || mvn -B -q package -DskipTests
if [ ! -d "$KC" ]; then
  mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:$KC_VERSION:zip -DoutputDirectory=target
  unzip -q target/keycloak-quarkus-dist-$KC_VERSION.zip -d target
fi
cp target/keycloakspi-1.0.0.jar "$KC/providers/"
mkdir -p "$KC/data/import"
sed "s#http://localhost:8099#http://localhost:$SECURITY_SVC_PORT#" stubs/realm-dealers.json > "$KC/data/import/realm-dealers.json"

java stubs/SecuritySvcStub.java "$SECURITY_SVC_PORT" stubs/users.csv &
stub=$!
"$KC/bin/kc.sh" start-dev --import-realm --http-port="$KC_HTTP_PORT" &
kc=$!
trap 'kill $stub $kc 2>/dev/null' EXIT INT TERM
wait $kc
