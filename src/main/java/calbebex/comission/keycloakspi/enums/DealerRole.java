/*
 * Lists the dealer roles this module accepts, each paired with its hyphenated string value, and
 * turns strings back into roles, returning null instead of throwing for an unknown value.
 */
package calbebex.comission.keycloakspi.enums;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DealerRole {
  TPO_STA_GES_LOP("TPO-STA-GES-LOP"),
  TPO_STA_GES_LOF("TPO-STA-GES-LOF"),
  TPO_STA_GES_GOP("TPO-STA-GES-GOP"),
  TPO_STA_GES_GOF("TPO-STA-GES-GOF"),
  TPO_STA_GES_REL("TPO-STA-GES-REL");

  private final String value;

  public static List<String> getRoles() {
    return List.of(
      TPO_STA_GES_LOP.value,
      TPO_STA_GES_LOF.value,
      TPO_STA_GES_GOP.value,
      TPO_STA_GES_GOF.value,
      TPO_STA_GES_REL.value);
  }

  /**
   * Matches exactly and case-sensitively, so null or an unknown string yields null, which callers
   * treat as no authorized role.
   */
  public static DealerRole fromValue(String value) {
    for (DealerRole role : DealerRole.values()) {
      if (role.value.equals(value)) {
        return role;
      }
    }

    return null;
  }

}
