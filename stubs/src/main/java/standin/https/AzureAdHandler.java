// Stand-in (no SDK class): the Azure AD authorize and token endpoints.
package standin.https;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import standin.SamlDocuments;

/**
 * /TENANT/oauth2/authorize: the login page; after the login, a form posting code and state to
 * redirect_uri. /TENANT/oauth2/token: grant_type authorization_code (a code of the same client and
 * redirect_uri, five minutes valid) or password (username, password) gives a SAML assertion,
 * base64url, in access_token. Codes name client, redirect_uri, user and expiry, so nothing is kept.
 */
class AzureAdHandler extends LoginFormHandler {
  AzureAdHandler() {
    super("login", "passwd");
  }

  @Override
  public String path() {
    return "/";
  }

  @Override
  protected void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.matches("/[^/]+/oauth2/authorize")) {
      super.serve(exchange);
    } else if (path.matches("/[^/]+/oauth2/token") && "POST".equals(exchange.getRequestMethod())) {
      token(exchange, parameters(exchange));
    } else {
      send(exchange, 404, "text/plain", "Not found: " + path);
    }
  }

  @Override
  protected void signedIn(HttpExchange exchange, String user, List<String> roles, Map<String, String> fields)
      throws IOException {
    String code = encode(String.join("\n", fields.get("client_id"), fields.get("redirect_uri"), user,
        String.valueOf(Instant.now().plusSeconds(300).getEpochSecond())));
    send(exchange, 200, "text/html", postForm(fields.get("redirect_uri"),
        Map.of("code", code, "state", fields.getOrDefault("state", ""))));
  }

  private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
    Optional<String> user = Optional.empty();
    if ("password".equals(form.get("grant_type"))) {
      user = Optional.ofNullable(form.get("username")).filter(name -> IdpUsers.valid(name, form.get("password")));
    } else if ("authorization_code".equals(form.get("grant_type"))) {
      String[] code = decode(form.getOrDefault("code", ""));
      // Unlike Azure AD, whose authorization codes are opaque and accepted only once, this code is
      // just base64url of four lines, so it is accepted again and again until its expiry.
      if (code.length == 4 && code[0].equals(form.get("client_id")) && code[1].equals(form.get("redirect_uri"))
          && Instant.now().getEpochSecond() < Long.parseLong(code[3])) {
        user = Optional.of(code[2]);
      }
    } else {
      send(exchange, 400, "application/json",
          "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Unsupported grant type.\"}");
      return;
    }
    Optional<List<String>> roles = user.flatMap(IdpUsers::rolesOf);
    if (roles.isEmpty()) {
      send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":"
          + "\"Invalid username, password or authorization code.\"}");
      return;
    }
    send(exchange, 200, "application/json", "{\"token_type\":\"Bearer\",\"issued_token_type\":"
        + "\"urn:ietf:params:oauth:token-type:saml2\",\"expires_in\":\"3599\",\"access_token\":\""
        + encode(SamlDocuments.assertion(user.get(), roles.get())) + "\"}");
  }

  private static String encode(String text) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String[] decode(String code) {
    try {
      return new String(Base64.getUrlDecoder().decode(code), StandardCharsets.UTF_8).split("\n");
    } catch (IllegalArgumentException e) {
      return new String[0];
    }
  }
}
