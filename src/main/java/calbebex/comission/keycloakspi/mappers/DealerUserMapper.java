/*
 * Builds DealerUser objects bound to the Keycloak session, realm and component, either from the
 * user-lookup DTO or from the authentication response, and copies a DealerUser onto a local
 * Keycloak UserModel. The provider calls fromDealerUserDTO during username lookup and
 * fromAutenticarUsuarioDealerResponseDTO after a successful password check, then passes the result
 * to updateLocalUserModel. Custom fields are stored as single-valued user attributes, and the
 * federation link ties the local user to this storage component.
 */
package calbebex.comission.keycloakspi.mappers;

import java.util.List;
import java.util.Objects;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

import lombok.extern.slf4j.Slf4j;
import calbebex.comission.keycloakspi.dtos.AutenticarUsuarioDealerResponseDTO;
import calbebex.comission.keycloakspi.dtos.DealerUserDTO;
import calbebex.comission.keycloakspi.enums.DealerRole;
import calbebex.comission.keycloakspi.models.DealerUser;

@Slf4j
public class DealerUserMapper {
  private final KeycloakSession session;
  private final ComponentModel componentModel;

  public DealerUserMapper(KeycloakSession session, ComponentModel componentModel) {
    this.session = session;
    this.componentModel = componentModel;
  }

  /**
   * Copies the lookup fields one to one. This method sets neither emailVerified nor
   * createdTimestamp.
   */
  public DealerUser fromDealerUserDTO(DealerUserDTO dealerUser, RealmModel realmModel) {
    DealerUser userData = new DealerUser(session, realmModel, componentModel);

    userData.setUserId(dealerUser.getUserId());
    userData.setUsername(dealerUser.getUsername());
    userData.setEmail(dealerUser.getEmail());
    userData.setFirstName(dealerUser.getFirstName());
    userData.setLastName(dealerUser.getLastName());
    userData.setRole(dealerUser.getRole());
    userData.setCodDealer(dealerUser.getCodDealer());
    userData.setCargo(dealerUser.getCargo());
    userData.setFilial(dealerUser.getFilial());
    userData.setNomeFilial(dealerUser.getNomeFilial());
    userData.setMontadora(dealerUser.getMontadora());
    userData.setCodMontadora(dealerUser.getCodMontadora());
    userData.setEnabled(dealerUser.getEnabled());

    return userData;
  }

  public DealerUser fromAutenticarUsuarioDealerResponseDTO(AutenticarUsuarioDealerResponseDTO response, RealmModel realmModel) {
    // Assumes the result and authentication objects are present; a null there throws, and the
    // provider turns that into an error response.
    var authentication = response.getAutenticarUsuarioDealerResult().getAuthentication();
    DealerUser userData = new DealerUser(session, realmModel, componentModel);

    // The getCpfCnpj value becomes the username and the full name goes entirely into firstName, so
    // this path sets no last name.
    userData.setUsername(authentication.getCpfCnpj());
    userData.setEmail(authentication.getEmail());
    userData.setFirstName(authentication.getNomeCompleto());

    // The first permission that maps to a DealerRole wins, and the rest are ignored. A missing, empty
    // or unmatched list leaves the role unset, and the caller then rejects the login.
    for (String role : Objects.requireNonNullElse(authentication.getPermissoes(), List.<String>of())) {
      var dealerRole = DealerRole.fromValue(role);
      if (dealerRole != null) {
        userData.setRole(dealerRole);
        break;
      }
    }

    userData.setCodDealer(authentication.getDealer());
    userData.setCargo(authentication.getCargo());
    // Integer.toString turns these numeric fields into decimal strings, so 12 becomes "12" in the
    // local user attributes.
    userData.setFilial(Integer.toString(authentication.getFilial()));
    userData.setNomeFilial(authentication.getNomeFilial());
    userData.setMontadora(authentication.getNomeDealer());
    userData.setCodMontadora(Integer.toString(authentication.getMontadora()));

    // A successful authentication is taken as enough to mark the account verified and enabled. The
    // timestamp is only used when the local user has none.
    userData.setEmailVerified(true);
    userData.setEnabled(true);
    userData.setCreatedTimestamp(System.currentTimeMillis());

    return userData;
  }

  public void updateLocalUserModel(UserModel local, DealerUser userData) {
    log.info("Updating local user model for username: {}", userData.getUsername());

    // The federation link marks the local copy as belonging to this storage component.
    local.setFederationLink(componentModel.getId());
    local.setUsername(userData.getUsername());
    local.setEmail(userData.getEmail());
    local.setFirstName(userData.getFirstName());
    local.setLastName(userData.getLastName());
    // Each custom field replaces the attribute's value, so a value from an earlier login is
    // overwritten by the current one.
    local.setSingleAttribute("codDealer", userData.getCodDealer());
    local.setSingleAttribute("cargo", userData.getCargo());
    local.setSingleAttribute("filial", userData.getFilial());
    local.setSingleAttribute("nomeFilial", userData.getNomeFilial());
    local.setSingleAttribute("montadora", userData.getMontadora());
    local.setSingleAttribute("codMontadora", userData.getCodMontadora());
    local.setEmailVerified(userData.getEmailVerified());
    local.setEnabled(userData.getEnabled());
    // Only fills in a missing creation time; an existing one is kept.
    if (local.getCreatedTimestamp() == null) {
      local.setCreatedTimestamp(userData.getCreatedTimestamp());
    }
  }
}
