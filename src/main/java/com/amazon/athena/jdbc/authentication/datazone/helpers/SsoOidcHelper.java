package com.amazon.athena.jdbc.authentication.datazone.helpers;

import java.util.Arrays;
import java.util.Collections;

import software.amazon.awssdk.services.ssooidc.SsoOidcClient;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenRequest;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientRequest;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientResponse;

/**
 * The SSO OIDC calls of the DataZone authorization code flow. The redirect URI is the local
 * callback, {@code http://127.0.0.1:<port>}, at registration and at the code exchange alike.
 */
public class SsoOidcHelper {
  private static final String CLIENT_NAME = "AmazonAthenaJDBCDriver";
  private static final String AUTHORIZATION_CODE_GRANT = "authorization_code";

  private final SsoOidcClient ssoOidcClient;
  private final String redirectUri;
  private final String scope;

  public SsoOidcHelper(SsoOidcClient ssoOidcClient, int port, String scope) {
    this.ssoOidcClient = ssoOidcClient;
    this.redirectUri = "http://127.0.0.1:" + port;
    this.scope = scope;
  }

  public RegisterClientResponse registerClient(String issuerUrl) {
    // Registers a public client for one scope only, with the authorization code and refresh token
    // grants.
    return ssoOidcClient.registerClient(RegisterClientRequest.builder()
        .clientName(CLIENT_NAME)
        .clientType("public")
        .issuerUrl(issuerUrl)
        .scopes(Collections.singletonList(scope))
        .grantTypes(Arrays.asList(AUTHORIZATION_CODE_GRANT, "refresh_token"))
        .redirectUris(Collections.singletonList(redirectUri))
        .build());
  }

  /** Exchanges the code, proving with the PKCE verifier that this client asked for it. */
  public String retrieveAccessToken(RegisterClientResponse registeredClient, String codeVerifier, String authCode) {
    // The client secret comes from the registration response. Only the access token is returned,
    // and any refresh token in the response is dropped.
    return ssoOidcClient.createToken(CreateTokenRequest.builder()
        .clientId(registeredClient.clientId())
        .clientSecret(registeredClient.clientSecret())
        .grantType(AUTHORIZATION_CODE_GRANT)
        .redirectUri(redirectUri)
        .codeVerifier(codeVerifier)
        .code(authCode)
        .build()).accessToken();
  }
}
