package com.amazon.athena.jdbc.authentication.oidc;

import software.amazon.awssdk.endpoints.Endpoint;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssooidc.endpoints.SsoOidcEndpointParams;
import software.amazon.awssdk.services.ssooidc.endpoints.SsoOidcEndpointProvider;

/**
 * Endpoint service for AWS SSO OIDC.
 */
public class SsoOidcEndpointService implements OidcEndpointProvider {
  private static final String AUTHORIZE_PATH = "/authorize";
  private static final String TOKEN_PATH = "/token";
  private final Region region;

  /**
   * Constructor for SsoOidcEndpointService.
   *
   * @param region The AWS region used to resolve the endpoint.
   */
  public SsoOidcEndpointService(Region region) {
    this.region = region;
  }

  @Override
  public String getAuthorizationCodeEndpoint() {
    // Paths are appended by plain string concatenation to the resolved base URL.
    return (resolveBaseEndpoint() + AUTHORIZE_PATH);
  }

  @Override
  public String getTokenEndpoint() {
    return (resolveBaseEndpoint() + TOKEN_PATH);
  }

  /**
   * Resolves the base endpoint for AWS SSO OIDC using the provided region.
   *
   * @return The resolved endpoint URL.
   */
  private String resolveBaseEndpoint() {
    // The endpoint is resolved anew on every call with no caching. join() blocks, and a resolution
    // failure surfaces as CompletionException.
    SsoOidcEndpointProvider endpointProvider = SsoOidcEndpointProvider.defaultProvider();
    Endpoint endpoint = endpointProvider
        .resolveEndpoint(SsoOidcEndpointParams.builder().region(region).build()).join();

    return endpoint.url().toString();
  }
}
