// Stand-in (no SDK class): the authorize page of the SSO OIDC (IAM Identity Center) service.
package standin.https;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Settings;
import standin.Tokens;

/**
 * /authorize: the client must be one the stand-in SSO OIDC service registered, with this redirect
 * URI; the user of the setting standin.user signs in at once and is sent back with a code (naming
 * client, redirect URI, PKCE challenge, scope and user) and the state.
 */
public class SsoOidcAuthorizeHandler extends StandInHandler {
  @Override
  public String path() {
    return "/authorize";
  }

  @Override
  protected void serve(HttpExchange exchange) throws IOException {
    Map<String, String> request = parameters(exchange);
    String redirectUri = request.get("redirect_uri");
    Map<String, String> client;
    try {
      client = Tokens.decode(request.get("client_id"), "client");
    } catch (IllegalArgumentException e) {
      send(exchange, 400, "text/plain", "Unknown client");
      return;
    }
    if (!Arrays.asList(client.get("redirect_uris").split(" ")).contains(redirectUri)) {
      send(exchange, 400, "text/plain", "The redirect URI is not registered for this client: " + redirectUri);
      return;
    }
    Map<String, String> answer = new LinkedHashMap<>();
    if (!"code".equals(request.get("response_type")) || !"S256".equals(request.get("code_challenge_method"))) {
      answer.put("error", "invalid_request");
    } else {
      // The scope is "scope", or "scopes" as some callers name it.
      answer.put("code", Tokens.encode(Map.of("type", "code", "client", request.get("client_id"),
          "redirect_uri", redirectUri, "code_challenge", request.getOrDefault("code_challenge", ""),
          "scope", request.getOrDefault("scope", request.getOrDefault("scopes", client.get("scopes"))),
          "user", Settings.user(), "exp", Tokens.epochSecondsIn(300))));
    }
    answer.put("state", request.get("state"));
    OpenIdConnectIssuerHandler.redirect(exchange, redirectUri, answer);
  }
}
