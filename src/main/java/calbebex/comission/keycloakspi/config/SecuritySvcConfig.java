/*
 * Holds the security service's base URL and two service settings in a Lombok data class that can
 * be built with its builder or with setters.
 */
package calbebex.comission.keycloakspi.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SecuritySvcConfig {

  private String baseUrl;

  private String authenticationService;

  private String getUserService;
}
