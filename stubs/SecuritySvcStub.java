// STAND-IN for the outside security service, not the real one: a small HTTP server (the JDK's
// com.sun.net.httpserver) that answers the provider's two calls from the users in users.csv.
// Run: java stubs/SecuritySvcStub.java [port] [users file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SecuritySvcStub {

  record User(String login, String senha, String nome, String sobrenome, String email, String dealer,
      String nomeDealer, String cnpjDealer, String montadora, String cargo, String filial, String nomeFilial,
      List<String> permissoes) {

    // The first permission of the TPO-STA-GES family, as a role name; null when there is none.
    String role() {
      return permissoes.stream().filter(p -> p.startsWith("TPO-STA-GES-")).map(p -> p.replace('-', '_'))
          .findFirst().orElse(null);
    }
  }

  static final Map<String, User> USERS = new HashMap<>();
  static final Map<String, Integer> FALHAS = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
    Path file = Path.of(args.length > 1 ? args[1] : "stubs/users.csv");
    List<String> lines = Files.readAllLines(file);
    for (String line : lines.subList(1, lines.size())) {
      String[] f = line.split(";", -1);
      if (f.length == 13) {
        USERS.put(f[0], new User(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11],
            List.of(f[12].split(","))));
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/ObterUsuario", SecuritySvcStub::obterUsuario);
    server.createContext("/AutenticarUsuarioDealer", SecuritySvcStub::autenticar);
    server.start();
    System.out.println("Security service stand-in on http://localhost:" + port + " with " + USERS.size() + " users");
  }

  static void obterUsuario(HttpExchange exchange) throws IOException {
    User user = USERS.get(form(exchange).get("login"));
    if (user == null) {
      answer(exchange, 404, "");
      return;
    }
    String role = user.role();
    answer(exchange, 200, "<DealerUser>"
        + element("userId", user.login()) + element("username", user.login()) + element("email", user.email())
        + element("firstName", user.nome()) + element("lastName", user.sobrenome())
        + (role == null ? "" : element("role", role))
        + element("codDealer", user.dealer()) + element("cargo", user.cargo()) + element("filial", user.filial())
        + element("nomeFilial", user.nomeFilial()) + element("montadora", user.nomeDealer())
        + element("codMontadora", user.montadora()) + element("enabled", "true") + "</DealerUser>");
  }

  static void autenticar(HttpExchange exchange) throws IOException {
    Map<String, String> form = form(exchange);
    User user = USERS.get(form.get("login"));
    String body;
    String autorizacao = "";
    if (user == null) {
      body = element("AuthenticationStatus", "UsuarioInexistente")
          + element("AuthenticationStatusTexto", "Usuario nao encontrado");
    } else if (!user.senha().equals(form.get("senha"))) {
      body = element("AuthenticationStatus", "SenhaInvalida")
          + element("AuthenticationStatusTexto", "Senha invalida")
          + element("FalhasAutenticacao", String.valueOf(FALHAS.merge(user.login(), 1, Integer::sum)));
    } else {
      FALHAS.remove(user.login());
      autorizacao = " TokenAutorizacao=\"" + UUID.randomUUID() + "\"";
      StringBuilder permissoes = new StringBuilder();
      user.permissoes().forEach(p -> permissoes.append(element("string", p)));
      body = element("AuthenticationStatus", "AutenticacaoOk")
          + element("AuthenticationStatusTexto", "Autenticacao realizada com sucesso")
          + element("FalhasAutenticacao", "0") + element("TokenAutenticacao", UUID.randomUUID().toString())
          + element("CpfCnpj", user.login()) + element("Dealer", user.dealer())
          + element("NomeCompleto", user.nome() + " " + user.sobrenome()) + element("Cargo", user.cargo())
          + element("NomeDealer", user.nomeDealer()) + element("Montadora", user.montadora())
          + element("Filial", user.filial()) + element("Email", user.email())
          + element("NomeFilial", user.nomeFilial()) + element("CnpjDealer", user.cnpjDealer())
          + "<Permissoes>" + permissoes + "</Permissoes>";
    }
    answer(exchange, 200, "<AutenticarUsuarioDealerResponse><AutenticarUsuarioDealerResult>"
        + "<Authentication" + autorizacao + ">" + body + "</Authentication>"
        + "</AutenticarUsuarioDealerResult></AutenticarUsuarioDealerResponse>");
  }

  static Map<String, String> form(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) {
        form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  static String element(String name, String value) {
    return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
  }

  static void answer(HttpExchange exchange, int status, String xml) throws IOException {
    byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
