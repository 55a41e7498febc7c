// Stand-in (no SDK class): an OpenID Connect identity provider (the issuer of web identity tokens).
package standin.https;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Settings;
import standin.Tokens;

/**
 * Under /oidc: the well-known configuration, the authorize page (the user of the setting standin.user
 * signs in at once and is sent back to the redirect URI with a code and the state) and the token
 * endpoint (authorization code with PKCE, refresh token) issuing id tokens as JWTs. Clients are the
 * rows {@code id|secret} of standin.oidc.clients (STANDIN_OIDC_CLIENTS, default a public client
 * "athena-jdbc"); an empty secret makes a public client.
 */
public class OpenIdConnectIssuerHandler extends StandInHandler {
  @Override
  public String path() {
    return "/oidc/";
  }

  @Override
  protected void serve(HttpExchange exchange) throws IOException {
    String base = baseUrl(exchange) + "/oidc";
    Map<String, String> request = parameters(exchange);
    switch (exchange.getRequestURI().getPath()) {
      case "/oidc/.well-known/openid-configuration":
        // OpenID Connect Discovery also requires jwks_uri, response_types_supported,
        // subject_types_supported and id_token_signing_alg_values_supported, which this stub
        // leaves out of the document.
        send(exchange, 200, "application/json", Tokens.json(Map.of("issuer", base,
            "authorization_endpoint", base + "/authorize", "token_endpoint", base + "/token")));
        break;
      case "/oidc/authorize":
        authorize(exchange, request);
        break;
      case "/oidc/token":
        try {
          send(exchange, 200, "application/json", Tokens.json(token(request, base)));
        } catch (IllegalArgumentException e) {
          // OAuth 2.0 answers invalid_client for a failed client check and unsupported_grant_type
          // for an unknown grant type, but here every failure thrown by token() comes back as
          // invalid_grant.
          send(exchange, 400, "application/json",
              Tokens.json(Map.of("error", "invalid_grant", "error_description", e.getMessage())));
        }
        break;
      default:
        send(exchange, 404, "text/plain", "Not found");
    }
  }

  private static void authorize(HttpExchange exchange, Map<String, String> request) throws IOException {
    String redirectUri = request.getOrDefault("redirect_uri", "");
    // A real provider accepts only the redirect URIs registered for the client; this stub accepts
    // any local http address, with any port and path.
    if (!redirectUri.startsWith("http://localhost:") && !redirectUri.startsWith("http://127.0.0.1:")) {
      send(exchange, 400, "text/plain", "The redirect URI must be a local http address: " + redirectUri);
      return;
    }
    Map<String, String> answer = new LinkedHashMap<>();
    if (secretOf(request.get("client_id")) == null) {
      answer.put("error", "unauthorized_client");
      answer.put("error_description", "Unknown client " + request.get("client_id"));
    } else if (!"code".equals(request.get("response_type")) || !"S256".equals(request.get("code_challenge_method"))) {
      answer.put("error", "invalid_request");
      answer.put("error_description", "Only the code flow with an S256 PKCE challenge is served");
    } else {
      Map<String, Object> code = new LinkedHashMap<>(Map.of("type", "code", "client", request.get("client_id"),
          "redirect_uri", redirectUri, "code_challenge", request.getOrDefault("code_challenge", ""),
          "scope", request.getOrDefault("scope", ""), "user", Settings.user(), "exp", Tokens.epochSecondsIn(300)));
      code.put("nonce", request.get("nonce"));
      answer.put("code", Tokens.encode(code));
    }
    answer.put("state", request.get("state"));
    redirect(exchange, redirectUri, answer);
  }

  private static Map<String, Object> token(Map<String, String> request, String issuer) {
    String client = request.get("client_id");
    String secret = secretOf(client);
    if (secret == null || !secret.isEmpty() && !secret.equals(request.get("client_secret"))) {
      throw new IllegalArgumentException("Unknown client or wrong client secret");
    }
    Map<String, String> grant;
    if ("authorization_code".equals(request.get("grant_type"))) {
      grant = Tokens.decodeValid(request.get("code"), "code");
      if (!grant.get("redirect_uri").equals(request.get("redirect_uri"))
          || !grant.get("code_challenge").equals(Tokens.challenge(String.valueOf(request.get("code_verifier"))))) {
        throw new IllegalArgumentException("The redirect URI or the PKCE code verifier does not match");
      }
    } else if ("refresh_token".equals(request.get("grant_type"))) {
      grant = Tokens.decode(request.get("refresh_token"), "refresh");
    } else {
      throw new IllegalArgumentException("Unsupported grant type " + request.get("grant_type"));
    }
    if (!grant.get("client").equals(client)) {
      throw new IllegalArgumentException("The grant was issued to another client");
    }
    long seconds = Settings.tokenSeconds();
    Map<String, Object> claims = new LinkedHashMap<>(Map.of("iss", issuer, "sub", grant.get("user"), "aud", client,
        "iat", Instant.now().getEpochSecond(), "exp", Tokens.epochSecondsIn(seconds)));
    claims.put("nonce", grant.get("nonce"));
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("id_token", Tokens.jwt(claims));
    response.put("access_token", Tokens.encode(Map.of("type", "access", "client", client, "user", grant.get("user"),
        "exp", Tokens.epochSecondsIn(seconds))));
    response.put("refresh_token", Tokens.encode(Map.of("type", "refresh", "client", client, "user", grant.get("user"),
        "scope", grant.get("scope"))));
    response.put("token_type", "Bearer");
    response.put("expires_in", seconds);
    response.put("scope", grant.get("scope"));
    return response;
  }

  /** The client's secret, "" for a public client, null for an unknown one. */
  private static String secretOf(String clientId) {
    for (String entry : Settings.get("standin.oidc.clients", "STANDIN_OIDC_CLIENTS", "athena-jdbc").split(";")) {
      String[] fields = entry.trim().split("\\|", -1);
      if (fields[0].equals(clientId)) {
        return fields.length > 1 ? fields[1] : "";
      }
    }
    return null;
  }

  /** A 302 answer to the redirect URI with the parameters added to its query; nulls are left out. */
  static void redirect(HttpExchange exchange, String redirectUri, Map<String, String> parameters) throws IOException {
    StringBuilder location = new StringBuilder(redirectUri);
    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
      if (parameter.getValue() != null) {
        location.append(location.indexOf("?") < 0 ? '?' : '&').append(parameter.getKey()).append('=')
            .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
      }
    }
    exchange.getResponseHeaders().set("Location", location.toString());
    send(exchange, 302, "text/plain", "");
  }
}
