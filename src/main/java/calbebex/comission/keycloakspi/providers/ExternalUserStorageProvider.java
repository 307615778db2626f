/*
 * Connects Keycloak to an external security service as a user storage provider that looks users up
 * and checks passwords. Lookup by username fetches the user from the service, creates a local
 * Keycloak user if needed and refreshes it through DealerUserMapper, while lookups by id and email
 * only read local storage. Password validation authenticates against the service, requires a
 * recognized DealerRole, updates the local copy and moves it into the group named after that role.
 * Failures are wrapped in a WebApplicationException carrying the response built by
 * ExceptionHandler.
 */
package calbebex.comission.keycloakspi.providers;

import javax.ws.rs.WebApplicationException;

import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import calbebex.comission.keycloakspi.clients.SecuritySvcClient;
import calbebex.comission.keycloakspi.dtos.DealerUserDTO;
import calbebex.comission.keycloakspi.exception.CustomError;
import calbebex.comission.keycloakspi.exception.ExceptionHandler;
import calbebex.comission.keycloakspi.mappers.DealerUserMapper;
import calbebex.comission.keycloakspi.models.DealerUser;

@Slf4j
@AllArgsConstructor
public class ExternalUserStorageProvider
    implements UserStorageProvider,
    UserLookupProvider,
    CredentialInputValidator {

  private final KeycloakSession session;

  private final ComponentModel componentModel;

  private final SecuritySvcClient securitySvcClient;

  private final DealerUserMapper dealerUserMapper;

  @Override
  public UserModel getUserById(String id, RealmModel realmModel) {
    try {
      log.info("Calling getUserById for id: {}", id);
      return session.userLocalStorage().getUserById(id, realmModel);
    } catch (Exception e) {
      log.error("Failed to find user by id: {}", id);
      throw new WebApplicationException(ExceptionHandler.handleException(e));
    }
  }

  @Override
  public UserModel getUserByEmail(String email, RealmModel realmModel) {
    try {
      log.info("Calling getUserByEmail for email: {}", email);
      return session.userLocalStorage().getUserByEmail(realmModel, email);
    } catch (Exception e) {
      log.error("Failed to find user by email: {}", email);
      throw new WebApplicationException(ExceptionHandler.handleException(e));
    }
  }

  @Override
  public UserModel getUserByUsername(String username, RealmModel realmModel) {
    try {
      log.info("Calling getUserByUsername for username: {}", username);

      // A null result means the service does not know the username, and returning null tells
      // Keycloak this provider has no such user.
      DealerUserDTO user = securitySvcClient.obterUsuario(username);
      log.info("DealerUserDTO: {}", user);

      if (user == null) {
        log.info("Username: {} not found", username);
        return null;
      }

      DealerUser userData = dealerUserMapper.fromDealerUserDTO(user, realmModel);
      log.info("DealerUser: {}", userData);

      UserModel local = session.userLocalStorage().getUserByUsername(realmModel, userData.getUsername());
      log.info("Local user: {}", local);

      // The first lookup of a username creates the local user, which is what later lets the id and
      // email lookups find it.
      if (local == null) {
        log.info("Local user not found, creating local user for username: {}", userData.getUsername());
        local = session.userLocalStorage().addUser(realmModel, userData.getUsername());
        log.info("Local user succesfully created for username: {}", userData.getUsername());
      }

      // The cache is cleared around the update so that the final re-read returns the updated local
      // state rather than a cached copy.
      session.userCache().clear();
      dealerUserMapper.updateLocalUserModel(local, userData);
      session.userCache().clear();
      log.info("Local user succesfully updated for username: {}", userData.getUsername());

      return session.userLocalStorage().getUserByUsername(realmModel, userData.getUsername());
    } catch (Exception e) {
      log.error("Failed to find user by username: {}", username);
      throw new WebApplicationException(ExceptionHandler.handleException(e));
    }
  }

  @Override
  public boolean isConfiguredFor(RealmModel realmModel, UserModel userModel, String credentialType) {
    return supportsCredentialType(credentialType);
  }

  @Override
  public boolean supportsCredentialType(String credentialType) {
    // Only password credentials are supported, so isConfiguredFor answers true for any user when
    // asked about the password type.
    return credentialType.equals(PasswordCredentialModel.TYPE);
  }

  @Override
  public boolean isValid(RealmModel realm, UserModel userModel, CredentialInput input) {
    try {
      log.info("Calling isValid for username: {}", userModel.getUsername());

      // The password from the login form goes to the service, which alone decides whether it is
      // valid; no local credential is checked.
      var response = securitySvcClient.autenticarUsuarioDealer(userModel.getUsername(), input.getChallengeResponse());
      log.info("Response from SecuritySvc: {}", response);

      var authentication = response.getAutenticarUsuarioDealerResult().getAuthentication();
      log.info("Authentication: {}", authentication);

      // The comparison ignores case, so "AUTENTICACAOOK" also counts as success. Any other status
      // raises UNAUTHORIZED with the service's status text.
      boolean isAuthenticated = authentication.getAuthenticationStatus().equalsIgnoreCase("AutenticacaoOk");
      log.info("Is authenticated: {}", isAuthenticated);

      if (!isAuthenticated) {
        log.error("Authentication failed for username {}: {}", userModel.getUsername(),
          authentication.getAuthenticationStatusTexto());
        // This throw and the permissions error below are caught by this method's own catch and
        // leave as a WebApplicationException with status 401 or 403.
        throw CustomError.FAILED_TO_AUTHENTICATE_USER
          .toCustomException(authentication.getAuthenticationStatusTexto());
      }

      log.info("Password matched for username {}", userModel.getUsername());

      var dealerUser = dealerUserMapper.fromAutenticarUsuarioDealerResponseDTO(response, realm);

      // check if role matches a predefined authorized role
      if (dealerUser.getRole() == null) {
        log.error("Role not found for user: {}", dealerUser.getUsername());
        throw CustomError.FAILED_TO_GET_USER_PERMISSIONS.toCustomException();
      }

      // Only an existing local user is updated. If none exists, the login still succeeds, but
      // nothing is copied and no group is assigned.
      var localUserModel = session.userLocalStorage().getUserByUsername(realm, userModel.getUsername());
      log.info("Local user: {}", localUserModel);

      if (localUserModel != null) {
        log.info("Local user found, starting update process...");
        // The authentication response has no last name, so the one from the user lookup is kept.
        dealerUser.setLastName(localUserModel.getLastName());
        dealerUserMapper.updateLocalUserModel(localUserModel, dealerUser);
        session.userCache().clear();
        log.info("Local user successfully updated for user: {}", dealerUser.getUsername());
        // The group name is the role's string value, such as TPO-STA-GES-REL.
        joinGroup(realm, localUserModel, dealerUser.getRole().getValue());
      }

      return true;

    } catch (Exception e) {
      log.error("Failed to authenticate user: {}", userModel.getUsername());
      throw new WebApplicationException(ExceptionHandler.handleException(e));
    }
  }

  @Override
  public void close() {
    log.info("Closing FederationDB Provider");
  }

  private void joinGroup(RealmModel realmModel, UserModel userModel, String groupName) {
    // a newly created local user has no group to leave yet
    var currentGroups = userModel.getGroupsStream().iterator();
    // Only the first current group is looked up and left, so a user who belongs to several groups
    // keeps the others.
    GroupModel leaveGroup = currentGroups.hasNext()
        ? KeycloakModelUtils.findGroupByPath(realmModel, currentGroups.next().getName())
        : null;

    if (leaveGroup != null) {
      userModel.leaveGroup(leaveGroup);
      session.userCache().clear();
      log.info("Local user leaving group: {}", leaveGroup.getName());
    }

    // The realm needs a group whose path matches the role value for the user to be placed in it.
    GroupModel group = KeycloakModelUtils.findGroupByPath(realmModel, groupName);
    userModel.joinGroup(group);
    session.userCache().clear();
    log.info("Local user added in group: {}", group.getName());
  }
}
