package calbebex.comission.keycloakspi.models;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

import calbebex.comission.keycloakspi.enums.DealerRole;
import calbebex.comission.keycloakspi.interfaces.Dealer;
import lombok.Data;

/**
 * A dealer user of this provider's realm and component, as copied onto the local Keycloak user.
 */
@Data
public class DealerUser implements Dealer {

  private final KeycloakSession session;

  private final RealmModel realm;

  private final ComponentModel componentModel;

  private String userId;

  private String username;

  private String email;

  private String firstName;

  private String lastName;

  private DealerRole role;

  private String codDealer;

  private String cargo;

  private String filial;

  private String nomeFilial;

  private String montadora;

  private String codMontadora;

  // Starts false: the username lookup path leaves it unset and UserModel takes a primitive.
  private Boolean emailVerified = false;

  private Boolean enabled;

  private Long createdTimestamp;
}
