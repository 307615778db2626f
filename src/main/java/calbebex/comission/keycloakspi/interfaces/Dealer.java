/*
 * Declares getters for a dealer account's identity and contact data, its DealerRole, the
 * dealer-specific string fields, and the email-verified and enabled flags.
 */
package calbebex.comission.keycloakspi.interfaces;

import calbebex.comission.keycloakspi.enums.DealerRole;

public interface Dealer {

  String getUserId();

  String getUsername();

  String getEmail();

  String getFirstName();

  String getLastName();

  DealerRole getRole();

  String getCodDealer();

  String getCargo();

  String getFilial();

  String getNomeFilial();

  String getMontadora();

  String getCodMontadora();

  Boolean getEmailVerified();

  Boolean getEnabled();
}
