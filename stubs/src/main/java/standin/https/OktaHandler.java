// Stand-in (no SDK class): the Okta authentication API and the AWS application's SAML endpoint.
package standin.https;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;
import standin.SamlDocuments;

/**
 * POST /api/v1/authn with JSON username and password gives a session token (naming the user and a
 * five minute expiry); GET /app/NAME/ID/sso/saml?onetimetoken=TOKEN answers a form holding the
 * SAMLResponse for that user.
 */
class OktaHandler extends StandInHandler {
  private final String path;

  OktaHandler(String path) {
    this.path = path;
  }

  @Override
  public String path() {
    return path;
  }

  @Override
  protected void serve(HttpExchange exchange) throws IOException {
    if (path.equals("/api/v1/authn")) {
      JsonNode body = JsonNodeParser.create()
          .parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String user = body.field("username").map(JsonNode::text).orElse(null);
      if (!IdpUsers.valid(user, body.field("password").map(JsonNode::text).orElse(null))) {
        send(exchange, 401, "application/json",
            "{\"errorCode\":\"E0000004\",\"errorSummary\":\"Authentication failed\"}");
        return;
      }
      String token = Base64.getUrlEncoder().withoutPadding().encodeToString((user + "\n"
          + Instant.now().plusSeconds(300).getEpochSecond()).getBytes(StandardCharsets.UTF_8));
      // Okta may also answer states such as MFA_REQUIRED and gives one-time session tokens; this
      // stub answers only SUCCESS, with a token that works any number of times until it expires.
      send(exchange, 200, "application/json", "{\"status\":\"SUCCESS\",\"sessionToken\":\"" + token + "\"}");
      return;
    }
    String[] token = decode(parameters(exchange).getOrDefault("onetimetoken", ""));
    Optional<List<String>> roles = token.length == 2 && Instant.now().getEpochSecond() < Long.parseLong(token[1])
        ? IdpUsers.rolesOf(token[0]) : Optional.empty();
    if (!exchange.getRequestURI().getPath().matches("/app/[^/]+/[^/]+/sso/saml") || roles.isEmpty()) {
      send(exchange, 403, "text/plain", "Invalid or expired session token");
      return;
    }
    send(exchange, 200, "text/html", LoginFormHandler.postForm("https://signin.aws.amazon.com/saml",
        Map.of("SAMLResponse", SamlDocuments.response(token[0], roles.get()))));
  }

  private static String[] decode(String token) {
    try {
      return new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split("\n");
    } catch (IllegalArgumentException e) {
      return new String[0];
    }
  }
}
