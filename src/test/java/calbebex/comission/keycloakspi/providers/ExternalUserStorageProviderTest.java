/*
 * Tests the provider as Keycloak would get it. The factory is found through ServiceLoader and
 * pointed at a local HttpServer that stands in for the security service. The server is started
 * once for the class, and each test puts per-path answers into ANSWERS and later reads the form
 * bodies the client sent from REQUESTS. Before each test a component is configured with the
 * server's port and the session, local storage, realm and local user are mocks. Both maps are
 * static, so a path's answer stays until a later test replaces it, and each test sets the answers
 * it relies on.
 */
package calbebex.comission.keycloakspi.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.models.cache.UserCache;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.storage.UserStorageProviderFactory;

import com.sun.net.httpserver.HttpServer;

import calbebex.comission.keycloakspi.utils.DocumentoUtils;

/**
 * The provider as Keycloak builds it, through its registered factory, against an HTTP server that
 * answers as the security service does.
 */
class ExternalUserStorageProviderTest {

  /**
   * Maps a request path to the last form body sent to it. It is concurrent because the server's
   * handler thread writes it while the test thread reads it.
   */
  private static final Map<String, String> REQUESTS = new ConcurrentHashMap<>();
  /**
   * Each entry is {status, body}, cast by the handler to int and String. Every path the provider
   * calls during a test needs an entry first.
   */
  private static final Map<String, Object[]> ANSWERS = new ConcurrentHashMap<>();
  private static HttpServer service;

  private final KeycloakSession session = mock(KeycloakSession.class);
  private final UserProvider localStorage = mock(UserProvider.class);
  private final RealmModel realm = mock(RealmModel.class);
  private final UserModel local = mock(UserModel.class);
  private UserStorageProviderFactory<?> factory;
  private ExternalUserStorageProvider provider;

  @BeforeAll
  static void startService() throws IOException {
    // Port 0 lets the OS pick a free port, which the component reads back through
    // service.getAddress().getPort().
    service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    service.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The body is stored before answering, so assertions can check exactly what the client
      // posted.
      REQUESTS.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      Object[] answer = ANSWERS.get(path);
      byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
      // A length of -1 tells HttpServer there is no body, as in the 404 with "". A length of 0
      // would mean a chunked body of unknown length.
      exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    service.start();
  }

  @AfterAll
  static void stopService() {
    service.stop(0);
  }

  @BeforeEach
  void createProvider() {
    // orElseThrow fails the test when no factory with this id is registered as a ServiceLoader
    // service.
    factory = ServiceLoader.load(UserStorageProviderFactory.class).stream()
        .map(p -> (UserStorageProviderFactory<?>) p.get())
        .filter(f -> f.getId().equals("external-user-storage"))
        .findFirst().orElseThrow();

    ComponentModel component = new ComponentModel();
    component.setId("component-id");
    component.getConfig().putSingle("baseUrl", "http://localhost:" + service.getAddress().getPort());
    component.getConfig().putSingle("authenticationService", "/auth");
    component.getConfig().putSingle("getUserService", "/user");
    when(session.userLocalStorage()).thenReturn(localStorage);
    when(session.userCache()).thenReturn(mock(UserCache.class));
    // The local user's username is the normalised CPF, the same form the client sends as login.
    when(local.getUsername()).thenReturn("12345678909");
    provider = (ExternalUserStorageProvider) factory.create(session, component);
    // Cleared after create, so lookupsByIdAndEmailReadLocalStorageOnly sees only the requests made
    // during its own test and none left from earlier ones.
    REQUESTS.clear();
  }

  /**
   * Fixed user data around three varying parts. permissions is raw inner XML, a sequence of
   * <string> elements or "".
   */
  private static String authentication(String status, String text, String permissions) {
    return "<AutenticarUsuarioDealerResponse><AutenticarUsuarioDealerResult><Authentication TokenAutorizacao=\"t\">"
        + "<AuthenticationStatus>" + status + "</AuthenticationStatus>"
        + "<AuthenticationStatusTexto>" + text + "</AuthenticationStatusTexto>"
        + "<CpfCnpj>12345678909</CpfCnpj><Dealer>D0101</Dealer><NomeCompleto>Ana Souza</NomeCompleto>"
        + "<NomeDealer>Auto Sul</NomeDealer><Montadora>12</Montadora><Filial>3</Filial>"
        + "<CnpjDealer>12345678000195</CnpjDealer>"
        + "<Permissoes>" + permissions + "</Permissoes>"
        + "</Authentication></AutenticarUsuarioDealerResult></AutenticarUsuarioDealerResponse>";
  }

  @Test
  void factoryIsRegisteredWithTheThreeSettings() {
    assertEquals("baseUrl,authenticationService,getUserService", factory.getConfigProperties().stream()
        .map(ProviderConfigProperty::getName).collect(Collectors.joining(",")));
  }

  @Nested
  class UsernameLookup {

    @Test
    void importsAKnownUserUnderItsNormalisedLogin() {
      // The role is given with underscores, as a DealerRole name, while the auth answers below use
      // hyphens.
      ANSWERS.put("/user", new Object[] {200, "<DealerUser><userId>7</userId><username>12345678909</username>"
          + "<email>ana@dealer.test</email><firstName>Ana</firstName><role>TPO_STA_GES_REL</role>"
          + "<codDealer>D0101</codDealer><filial>3</filial><codMontadora>12</codMontadora><enabled>true</enabled>"
          + "</DealerUser>"});
      when(localStorage.addUser(realm, "12345678909")).thenReturn(local);
      // Mockito returns null on the first call and local on every later one, so the user starts
      // absent from local storage and the test expects an import through addUser.
      when(localStorage.getUserByUsername(realm, "12345678909")).thenReturn(null, local);

      // The dotted input "123.456.789-09" reaches the service as login=12345678909, as the next
      // assertion checks.
      assertSame(local, provider.getUserByUsername("123.456.789-09", realm));
      assertEquals("login=12345678909", REQUESTS.get("/user"));
      verify(local).setFederationLink("component-id");
      verify(local).setEmail("ana@dealer.test");
      verify(local).setSingleAttribute("codDealer", "D0101");
      verify(local).setSingleAttribute("codMontadora", "12");
      verify(local).setEnabled(true);
    }

    @Test
    void givesNullForALoginTheServiceDoesNotKnow() {
      // An empty 404 makes the client return null, and no local user may then be created.
      ANSWERS.put("/user", new Object[] {404, ""});

      assertNull(provider.getUserByUsername("999", realm));
      verify(localStorage, never()).addUser(any(), anyString());
    }
  }

  @Nested
  class PasswordLogin {

    private final GroupModel previous = mock(GroupModel.class);
    private final GroupModel roleGroup = mock(GroupModel.class);

    @BeforeEach
    void groups() {
      when(previous.getName()).thenReturn("TPO-STA-GES-LOP");
      when(roleGroup.getName()).thenReturn("TPO-STA-GES-REL");
      // thenAnswer builds a new stream on each call, because a Stream can be consumed only once.
      when(realm.getTopLevelGroupsStream()).thenAnswer(i -> Stream.of(previous, roleGroup));
      when(local.getGroupsStream()).thenAnswer(i -> Stream.of(previous));
      when(localStorage.getUserByUsername(realm, "12345678909")).thenReturn(local);
    }

    @Test
    void syncsTheUserAndMovesItIntoItsRoleGroup() {
      // The user starts in TPO-STA-GES-LOP. Among the permissions, only TPO-STA-GES-REL matches a
      // group, so the user is expected to leave LOP and join REL. This test's status is
      // "AUTENTICACAOOK" while the 403 test's is "AutenticacaoOk", and both get past
      // authentication.
      ANSWERS.put("/auth", new Object[] {200, authentication("AUTENTICACAOOK", "Ok",
          "<string>TPO-STA-CON-VIS</string><string>TPO-STA-GES-REL</string>")});

      assertTrue(provider.isValid(realm, local, UserCredentialModel.password("s&nha")));
      assertEquals("login=12345678909&senha=s%26nha", REQUESTS.get("/auth"));
      verify(local).setEmailVerified(true);
      // montadora comes from NomeDealer ("Auto Sul") and codMontadora from Montadora ("12").
      verify(local).setSingleAttribute("montadora", "Auto Sul");
      verify(local).setSingleAttribute("codMontadora", "12");
      verify(local).leaveGroup(previous);
      verify(local).joinGroup(roleGroup);
    }

    @Test
    void refusesAWrongPasswordWith401AndTheServiceText() {
      ANSWERS.put("/auth", new Object[] {200, authentication("SenhaInvalida", "Senha invalida", "")});

      var e = assertThrows(WebApplicationException.class,
          () -> provider.isValid(realm, local, UserCredentialModel.password("x")));
      assertEquals(401, e.getResponse().getStatus());
      // The service's AuthenticationStatusTexto becomes the response entity.
      assertEquals("Senha invalida", e.getResponse().getEntity());
      verify(local, never()).joinGroup(any());
    }

    @Test
    void refusesAUserWithoutAMappedRoleWith403() {
      // The success status with only TPO-STA-CON-VIS, which maps to no role group, must give 403
      // without any group change.
      ANSWERS.put("/auth", new Object[] {200, authentication("AutenticacaoOk", "Ok", "<string>TPO-STA-CON-VIS</string>")});

      var e = assertThrows(WebApplicationException.class,
          () -> provider.isValid(realm, local, UserCredentialModel.password("s")));
      assertEquals(403, e.getResponse().getStatus());
      verify(local, never()).joinGroup(any());
    }
  }

  @Test
  void lookupsByIdAndEmailReadLocalStorageOnly() {
    when(localStorage.getUserById("id", realm)).thenReturn(local);
    when(localStorage.getUserByEmail(realm, "ana@dealer.test")).thenReturn(local);

    assertSame(local, provider.getUserById("id", realm));
    assertSame(local, provider.getUserByEmail("ana@dealer.test", realm));
    // No request may reach the service, which REQUESTS being cleared at setup makes checkable.
    assertTrue(REQUESTS.isEmpty());
  }

  @Test
  void unexpectedFailuresBecomeA500WithAFixedText() {
    // A storage exception and a 503 from the service must both surface as the same 500 with a
    // fixed text, without "database down" or "busy".
    when(localStorage.getUserByEmail(realm, "a@b")).thenThrow(new IllegalStateException("database down"));
    ANSWERS.put("/user", new Object[] {503, "busy"});

    var fromStorage = assertThrows(WebApplicationException.class, () -> provider.getUserByEmail("a@b", realm));
    var fromService = assertThrows(WebApplicationException.class, () -> provider.getUserByUsername("1", realm));
    for (var e : new WebApplicationException[] {fromStorage, fromService}) {
      assertEquals(500, e.getResponse().getStatus());
      assertEquals("An unexpected error occurred.", e.getResponse().getEntity());
    }
  }

  @Test
  void supportsOnlyPasswordCredentials() {
    assertTrue(provider.isConfiguredFor(realm, local, "password"));
    assertFalse(provider.supportsCredentialType("otp"));
  }

  @Test
  void normalisesCpfToElevenDigits() {
    assertEquals("12345678909", DocumentoUtils.normalizarCPF("123.456.789-09"));
    // "1234567-89" has nine digits and is padded with two leading zeros to eleven.
    assertEquals("00123456789", DocumentoUtils.normalizarCPF("1234567-89"));
  }
}
