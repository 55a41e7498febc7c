// Stand-in: the in-process SSO OIDC (IAM Identity Center OIDC) service behind SsoOidcClient.
package software.amazon.awssdk.services.ssooidc;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

import software.amazon.awssdk.services.ssooidc.model.AwsAdditionalDetails;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenRequest;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenResponse;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenWithIamRequest;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenWithIamResponse;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientRequest;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientResponse;
import standin.Settings;
import standin.Tokens;

/**
 * Client ids name the client's redirect URIs and scopes, and its secret is derived from the id.
 * Authorization codes come from the SSO OIDC authorize page of the HTTPS stand-in and name the
 * client, redirect URI, PKCE challenge, scope and user. RegisterClient and CreateToken are
 * unsigned; CreateTokenWithIAM is signed.
 */
class StandInSsoOidcClient implements SsoOidcClient {
  private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
  private static final String REFRESH_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:refresh_token";

  private final SsoOidcClientBuilder settings;

  StandInSsoOidcClient(SsoOidcClientBuilder settings) {
    this.settings = settings;
  }

  @Override
  public RegisterClientResponse registerClient(RegisterClientRequest request) {
    Map<String, Object> client = new LinkedHashMap<>();
    client.put("type", "client");
    client.put("name", request.clientName());
    client.put("issuer", request.issuerUrl());
    client.put("scopes", String.join(" ", request.scopes()));
    client.put("redirect_uris", String.join(" ", request.redirectUris()));
    String clientId = Tokens.encode(client);
    return RegisterClientResponse.builder().clientId(clientId).clientSecret(Tokens.secretOf(clientId))
        .clientSecretExpiresAt(Instant.now().plus(90, ChronoUnit.DAYS).getEpochSecond()).build();
  }

  @Override
  public CreateTokenResponse createToken(CreateTokenRequest request) {
    Tokens.decode(request.clientId(), "client");
    if (!Tokens.secretOf(request.clientId()).equals(request.clientSecret())) {
      // Failures here and below are IllegalArgumentExceptions whose message begins with the error
      // name, where the SDK throws typed exceptions such as InvalidClientException and
      // InvalidGrantException.
      throw new IllegalArgumentException("InvalidClient: wrong client secret");
    }
    Map<String, String> grant;
    if ("authorization_code".equals(request.grantType())) {
      grant = Tokens.decodeValid(request.code(), "code");
      if (!request.redirectUri().equals(grant.get("redirect_uri"))) {
        throw new IllegalArgumentException("InvalidGrant: the redirect URI differs from the authorization request's");
      }
      if (request.codeVerifier() == null || !Tokens.challenge(request.codeVerifier()).equals(grant.get("code_challenge"))) {
        throw new IllegalArgumentException("InvalidGrant: the PKCE code verifier does not match the challenge");
      }
    } else if ("refresh_token".equals(request.grantType())) {
      grant = Tokens.decode(request.refreshToken(), "refresh");
    } else {
      // The device code grant, which the service also accepts, ends here as unsupported.
      throw new IllegalArgumentException("UnsupportedGrantType: " + request.grantType());
    }
    if (!request.clientId().equals(grant.get("client"))) {
      throw new IllegalArgumentException("InvalidGrant: issued to another client");
    }
    return CreateTokenResponse.builder()
        .accessToken(token("access", request.clientId(), grant.get("user"), grant.get("scope"), true))
        .refreshToken(token("refresh", request.clientId(), grant.get("user"), grant.get("scope"), false))
        .expiresIn((int) Settings.tokenSeconds()).build();
  }

  /**
   * A JWT of a trusted issuer (jwt-bearer) or a refresh token of this service is exchanged for an
   * Identity Center id token and the identity context of its user, for the application in clientId.
   * A refresh token comes back from a refresh, or from a jwt-bearer grant that requests that token type.
   */
  @Override
  public CreateTokenWithIamResponse createTokenWithIAM(CreateTokenWithIamRequest request) {
    if (settings.resolveCredentials().accessKeyId() == null) {
      throw new IllegalArgumentException("AccessDenied: CreateTokenWithIAM needs signed credentials");
    }
    if (request.clientId() == null || !request.clientId().startsWith("arn:aws:sso::")) {
      throw new IllegalArgumentException("InvalidClient: not an Identity Center application ARN: " + request.clientId());
    }
    String user;
    boolean refreshable = true;
    if (JWT_BEARER.equals(request.grantType())) {
      user = Tokens.jwtClaims(request.assertion()).get("sub");
      refreshable = REFRESH_TOKEN_TYPE.equals(request.requestedTokenType());
    } else if ("refresh_token".equals(request.grantType())) {
      if (request.requestedTokenType() != null) {
        throw new IllegalArgumentException("InvalidRequest: a refresh takes no requestedTokenType");
      }
      Map<String, String> refresh = Tokens.decode(request.refreshToken(), "refresh");
      if (!request.clientId().equals(refresh.get("client"))) {
        throw new IllegalArgumentException("InvalidGrant: issued to another application");
      }
      user = refresh.get("user");
    } else {
      // Only jwt-bearer and refresh_token are served; the authorization_code and token-exchange
      // grants, which the service also accepts, end here.
      throw new IllegalArgumentException("UnsupportedGrantType: " + request.grantType());
    }
    long seconds = Settings.tokenSeconds();
    return CreateTokenWithIamResponse.builder()
        .idToken(Tokens.jwt(Map.of("iss", "standin-identity-center", "sub", user, "aud", request.clientId(),
            "iat", Instant.now().getEpochSecond(), "exp", Tokens.epochSecondsIn(seconds))))
        .refreshToken(refreshable ? token("refresh", request.clientId(), user, null, false) : null)
        .expiresIn((int) seconds)
        .awsAdditionalDetails(AwsAdditionalDetails.builder()
            .identityContext(Tokens.encode(Map.of("type", "identity-context", "user", user, "app", request.clientId())))
            .build())
        .build();
  }

  private static String token(String type, String client, String user, String scope, boolean expires) {
    Map<String, Object> claims = new LinkedHashMap<>();
    claims.put("type", type);
    claims.put("client", client);
    claims.put("user", user);
    claims.put("scope", scope);
    claims.put("exp", expires ? Tokens.epochSecondsIn(Settings.tokenSeconds()) : null);
    return Tokens.encode(claims);
  }

  @Override
  public void close() {
  }
}
