/*
 * Posts form-encoded requests to the security service at the configured base URL plus a per-call
 * path, and parses the XML replies with Jackson into DTOs. Each public call normalises the login
 * through DocumentoUtils.normalizarCPF and URL-encodes every form value before post sends the
 * request. read turns any status other than 200 into an IOException before parsing. The HttpClient
 * and XmlMapper are static and shared by all instances, so only the config differs between
 * instances.
 */
package calbebex.comission.keycloakspi.clients;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import calbebex.comission.keycloakspi.config.SecuritySvcConfig;
import calbebex.comission.keycloakspi.dtos.AutenticarUsuarioDealerResponseDTO;
import calbebex.comission.keycloakspi.dtos.DealerUserDTO;
import calbebex.comission.keycloakspi.utils.DocumentoUtils;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Calls the security service with form posts and reads its XML answers. Logins go out normalised
 * as CPFs.
 */
@Slf4j
@AllArgsConstructor
public class SecuritySvcClient {

  /**
   * The factory builds a new client for every provider it creates, so this shared client avoids
   * making a new HttpClient each time.
   */
  private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

  private static final XmlMapper XML_MAPPER = new XmlMapper();

  private final SecuritySvcConfig config;

  /**
   * Returns null when the security service does not know the login.
   */
  public DealerUserDTO obterUsuario(String username) throws IOException, InterruptedException {
    var response = post(config.getGetUserService(), "login=" + encode(DocumentoUtils.normalizarCPF(username)));
    // This check must come before read, because read throws IOException on every status but 200, a
    // 404 included.
    if (response.statusCode() == 404) {
      return null;
    }
    return read(response, DealerUserDTO.class);
  }

  public AutenticarUsuarioDealerResponseDTO autenticarUsuarioDealer(String username, String password)
      throws IOException, InterruptedException {
    // Each value is encoded on its own, so a password such as "s&nha" goes out as s%26nha and
    // cannot split the form into extra fields.
    var response = post(config.getAuthenticationService(),
      "login=" + encode(DocumentoUtils.normalizarCPF(username)) + "&senha=" + encode(password));
    return read(response, AutenticarUsuarioDealerResponseDTO.class);
  }

  private HttpResponse<String> post(String service, String form) throws IOException, InterruptedException {
    var request = HttpRequest.newBuilder(URI.create(config.getBaseUrl() + service))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form))
      .build();
    // Only the URI is logged, so the form body, which carries the password on authentication,
    // stays out of the log.
    log.info("Calling SecuritySvc: {}", request.uri());
    return HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  private static <T> T read(HttpResponse<String> response, Class<T> type) throws IOException {
    if (response.statusCode() != 200) {
      throw new IOException("SecuritySvc answered " + response.statusCode() + " for " + response.uri());
    }
    return XML_MAPPER.readValue(response.body(), type);
  }

  /**
   * URLEncoder writes a space as "+", which form decoding reads back as a space.
   */
  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
