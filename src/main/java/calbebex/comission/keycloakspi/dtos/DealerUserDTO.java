package calbebex.comission.keycloakspi.dtos;

import calbebex.comission.keycloakspi.enums.DealerRole;
import calbebex.comission.keycloakspi.interfaces.Dealer;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dealer user as the security service's user lookup answers it: one XML element per field, the
 * role as a DealerRole name.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DealerUserDTO implements Dealer {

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

  private Boolean emailVerified;

  private Boolean enabled;
}
