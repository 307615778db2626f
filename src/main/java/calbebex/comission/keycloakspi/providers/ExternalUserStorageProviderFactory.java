/*
 * Lets Keycloak create the provider for a component. create reads the three settings from the
 * component into a SecuritySvcConfig and wraps that config in a SecuritySvcClient. It passes the
 * client, with a DealerUserMapper bound to the same session and component, to
 * ExternalUserStorageProvider. getConfigProperties declares the settings the admin fills in, and
 * their names must match the keys create reads.
 */
package calbebex.comission.keycloakspi.providers;

import java.util.List;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.storage.UserStorageProviderFactory;

import calbebex.comission.keycloakspi.clients.SecuritySvcClient;
import calbebex.comission.keycloakspi.config.SecuritySvcConfig;
import calbebex.comission.keycloakspi.mappers.DealerUserMapper;

/**
 * Registered with Keycloak as a user storage provider; each session's provider gets a client for
 * the security service configured on the component.
 */
public class ExternalUserStorageProviderFactory implements UserStorageProviderFactory<ExternalUserStorageProvider> {

  /**
   * The test locates this factory through ServiceLoader by this exact string.
   */
  public static final String PROVIDER_ID = "external-user-storage";

  /**
   * The names here are the keys create reads with model.get. Their order is the order
   * factoryIsRegisteredWithTheThreeSettings checks.
   */
  private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = ProviderConfigurationBuilder.create()
    .property().name("baseUrl").label("Base URL").type(ProviderConfigProperty.STRING_TYPE)
    .helpText("Security service address, e.g. https://security.example.com").add()
    .property().name("authenticationService").label("Authentication service").type(ProviderConfigProperty.STRING_TYPE)
    .helpText("Path after the base URL that authenticates a dealer user with login and password").add()
    .property().name("getUserService").label("Get user service").type(ProviderConfigProperty.STRING_TYPE)
    .helpText("Path after the base URL that returns a dealer user by login").add()
    .build();

  @Override
  public ExternalUserStorageProvider create(KeycloakSession session, ComponentModel model) {
    // A new config and client are built on every create call, so the component's current settings
    // are read each time a provider is made.
    SecuritySvcConfig config = SecuritySvcConfig.builder()
      .baseUrl(model.get("baseUrl"))
      .authenticationService(model.get("authenticationService"))
      .getUserService(model.get("getUserService"))
      .build();
    // The mapper gets the same session and component as the provider.
    return new ExternalUserStorageProvider(session, model, new SecuritySvcClient(config),
      new DealerUserMapper(session, model));
  }

  @Override
  public String getId() {
    return PROVIDER_ID;
  }

  @Override
  public String getHelpText() {
    return "Dealer users from the security service";
  }

  @Override
  public List<ProviderConfigProperty> getConfigProperties() {
    return CONFIG_PROPERTIES;
  }
}
