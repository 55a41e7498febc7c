package com.amazon.athena.jdbc.authentication.oidc;

/**
 * Supplies the two identity provider endpoints that the authorization code flow needs.
 */
public interface OidcEndpointProvider {
    /**
     * Returns the Authorization Code Endpoint from OpenID Connect Well-Known Configuration.
     *
     * @return The Authorization Code Endpoint URL as a String.
     */
    String getAuthorizationCodeEndpoint();

    /**
     * Returns the Token Exchange Endpoint from OpenID Connect Well-Known Configuration.
     *
     * @return The Token Exchange Endpoint URL as a String.
     */
    String getTokenEndpoint();
}
