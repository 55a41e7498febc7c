package com.amazon.athena.jdbc.authentication.oidc;

import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.authentication.http.HttpClientFactory;
import com.amazon.athena.jdbc.authentication.utils.OpenIdConnectUtils;
import com.amazon.athena.jdbc.cache.JwtTokenCacheEntry;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Implements the OpenID Connect Authorization Code flow with PKCE
 * for secure token retrieval from an External Identity Provider.
 */
public class AuthorizationCodeOpenIdConnectFlow extends OpenIdConnectTemplate<JwtTokenCacheEntry> {
    private static final AthenaLogger logger =
            AthenaLogger.of(AuthorizationCodeOpenIdConnectFlow.class);

    private static final String AUTHORIZATION_CODE_GRANT_TYPE = "authorization_code";
    /**
     * S256 tells the provider that the challenge is the SHA-256 of the verifier, so
     * generateCodeChallenge must produce that form.
     */
    private static final String CODE_CHALLENGE_METHOD = "S256";
    private static final String RESPONSE_TYPE = "code";
    private static final String REFRESH_TOKEN_GRANT_TYPE = "refresh_token";
    // HTTP request headers.
    private static final String HTTP_REQUEST_ACCEPT_HEADER_KEY = "accept";
    private static final String HTTP_REQUEST_ACCEPT_HEADER_VALUE = "application/json";
    private static final String HTTP_REQUEST_CONTENT_TYPE_HEADER_KEY = "Content-Type";
    private static final String HTTP_REQUEST_CONTENT_TYPE_HEADER_VALUE = "application/x-www-form-urlencoded";
    private static final String REDIRECT_URI_PATTERN = "http://localhost:%d/athena";
    private final String clientId;
    private final String clientSecret;
    /**
     * Per-attempt values set by buildAuthorizationEndpointUrl and read later by
     * processAuthResponse and exchangeCodeForToken, so one instance serves one login at a time.
     */
    private String codeChallenge;
    private String codeVerifier;
    private String state;
    private String nonce;

    /**
     * Constructs an AuthorizationCodeOpenIdConnectFlow instance.
     *
     * @param clientId                               The client ID for the OIDC application.
     * @param clientSecret                           The client secret of the OIDC application, sent only when not empty.
     * @param scope                                  The scope for the authorization request.
     * @param localServerPort                        The port used for the local authentication server.
     * @param localServerTimeout                     The timeout for the local server
     * @param desktop                                The Desktop object for opening the default browser.
     * @param server                                 The authentication server instance.
     * @param openIdConnectWellKnownConfigurationService                    The OpenIdConnectWellKnownConfigurationService instance.
     * @param jwtTokenValidator                         The JwtTokenValidator instance.
     * @param httpClientFactory                      The HTTP Client Factory instance.
     */
    public AuthorizationCodeOpenIdConnectFlow(String clientId,
                                              String clientSecret,
                                              String scope,
                                              int localServerPort,
                                              int localServerTimeout,
                                              Desktop desktop,
                                              BrowserAuthenticationServer server,
                                              OpenIdConnectWellKnownConfigurationService openIdConnectWellKnownConfigurationService,
                                              JwtTokenValidator jwtTokenValidator,
                                              HttpClientFactory httpClientFactory) {

        super(scope, localServerPort, localServerTimeout, desktop, server, httpClientFactory, openIdConnectWellKnownConfigurationService, jwtTokenValidator);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Refreshes the JWT token using the refresh token.
     *
     * @param refreshToken The refresh token to use for generating a new token.
     */
    public JwtTokenCacheEntry refreshToken(String refreshToken) {
        // A new client per call; try-with-resources closes it and the response even when an
        // exception is thrown.
        try (CloseableHttpClient client = httpClientFactory.createClient()) {
            URI tokenExchangeUri = new URI(oidcEndpointProvider.getTokenEndpoint());
            HttpPost request = new HttpPost(tokenExchangeUri);
            request.setHeader(HTTP_REQUEST_ACCEPT_HEADER_KEY, HTTP_REQUEST_ACCEPT_HEADER_VALUE);
            request.setHeader(HTTP_REQUEST_CONTENT_TYPE_HEADER_KEY, HTTP_REQUEST_CONTENT_TYPE_HEADER_VALUE);

            List<NameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("grant_type", REFRESH_TOKEN_GRANT_TYPE));
            form.add(new BasicNameValuePair("refresh_token", refreshToken));
            form.add(new BasicNameValuePair("scope", scope));
            form.add(new BasicNameValuePair("redirect_uri", redirectUri));
            form.add(new BasicNameValuePair("client_id", clientId));
            // An empty secret is treated like null, so without a secret only client_id identifies
            // the client.
            if (clientSecret != null && !clientSecret.isEmpty()) {
                form.add(new BasicNameValuePair("client_secret", clientSecret));
            }

            request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));

            try (CloseableHttpResponse response = client.execute(request)) {
                // The body is read before the status check so that a failed refresh reports the
                // provider's error text.
                String responseBody = EntityUtils.toString(response.getEntity());
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new AuthenticationException("Token exchange failed: " + responseBody);
                }

                logger.info("Received web identity token response from IDP.");
                JwtTokenCacheEntry tokenCacheEntry = OpenIdConnectUtils.extractTokensFromResponse(responseBody);
                // A refreshed token passes the same validation as a first login; failure throws
                // instead of returning the entry.
                if (!jwtTokenValidator.verifyToken(tokenCacheEntry.getIdToken())) {
                    throw new AuthenticationException("web identity token could not be verified.");
                }
                return tokenCacheEntry;
            }
        } catch (URISyntaxException | ParseException | IOException ex) {
            // URI, parse and I/O failures all surface as AuthenticationException with the cause
            // kept.
            throw new AuthenticationException("Failed to exchange code for token", ex);
        }
    }

    /**
     * Build the authorize endpoint to start authorization flow.
     *
     * @return The url for browser to perform authentication with OIDC provider.
     */
    @Override
    protected String buildAuthorizationEndpointUrl() {
        // Every call replaces verifier, state and nonce, so a returned code must be exchanged
        // before this runs again or the verifier no longer matches the challenge sent.
        codeVerifier = OpenIdConnectUtils.generateRandomString();
        state = OpenIdConnectUtils.generateRandomString();
        nonce = OpenIdConnectUtils.generateNonce();
        // Must follow the verifier line, since the challenge is computed from it.
        codeChallenge = OpenIdConnectUtils.generateCodeChallenge(codeVerifier);
        try {
            URI authorizationUri = new URI(oidcEndpointProvider.getAuthorizationCodeEndpoint());
            // URIBuilder encodes each value and keeps any query already present on the configured
            // endpoint.
            return new URIBuilder(authorizationUri)
                    .addParameter("client_id", clientId)
                    .addParameter("response_type", RESPONSE_TYPE)
                    .addParameter("scope", scope)
                    .addParameter("redirect_uri", redirectUri)
                    .addParameter("code_challenge", codeChallenge)
                    .addParameter("code_challenge_method", CODE_CHALLENGE_METHOD)
                    .addParameter("nonce", nonce)
                    .addParameter("state", state)
                    .build()
                    .toString();
        } catch (URISyntaxException e) {
            throw new AuthenticationException("Failed to build authorization URL", e);
        }
    }

    /**
     * Process the response from IDP.
     * @param responseFromIdentityProvider The request as received by redirect server.
     * @return JWT token cache entry.
     */
    @Override
    protected JwtTokenCacheEntry processAuthResponse(List<NameValuePair> responseFromIdentityProvider) {
        // toMap throws IllegalStateException when a parameter name repeats and
        // NullPointerException for a null value; neither becomes an AuthenticationException.
        Map<String, String> responseParams = responseFromIdentityProvider.stream()
                .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));

        // A provider error is reported before the state check, so an error response yields its
        // error text whatever state it carries.
        if (responseParams.containsKey("error")) {
            String error = responseParams.get("error");
            String errorDescription = responseParams.get("error_description");
            throw new AuthenticationException(String.format("Authentication failed due to: %s - %s", error, errorDescription));
        }

        String returnedState = responseParams.get("state");
        // A null stored state means this instance built no authorization request, and the response
        // is rejected. isEqual takes the same time wherever the bytes differ.
        if (state == null || returnedState == null
                || !MessageDigest.isEqual(state.getBytes(StandardCharsets.UTF_8),
                        returnedState.getBytes(StandardCharsets.UTF_8))) {
            throw new AuthenticationException("Authorization response state does not match the authorization request.");
        }

        // Reached only after state matched, so only a code answering this instance's request is
        // exchanged.
        if (responseParams.get("code") == null) {
            throw new AuthenticationException("No authorization code received.");
        }

        logger.info("Successfully received authorization code response from IDP.");
        return exchangeCodeForToken(responseParams.get("code"));
    }

    @Override
    protected String buildRedirectUri(int localServerPort) {
        return String.format(REDIRECT_URI_PATTERN, localServerPort);
    }

    /**
     * Exchanges the authorization code for tokens by sending a POST request
     * to the token endpoint. The method constructs the request with the necessary
     * parameters including grant type, authorization code, redirect URI, code verifier,
     * client ID, scope, and optionally the client secret.
     *
     * <p>This method performs an HTTP POST request to the token endpoint and processes
     * the response. If the response status is 200 (OK), the tokens are extracted,
     * the ID token is verified and the entry is returned. For other status codes,
     * an exception is thrown with the reason phrase.</p>
     *
     * @param code The authorization code received from the authorization server.
     * @return The JWT token cache entry built from the token response.
     * @throws AuthenticationException If there is an error during the token exchange
     *                                 process, if the response status is not 200,
     *                                 or if the ID token cannot be verified.
     */
    private JwtTokenCacheEntry exchangeCodeForToken(String code) {
        try (CloseableHttpClient client = httpClientFactory.createClient()) {
            URI tokenExchangeUri = new URI(oidcEndpointProvider.getTokenEndpoint());
            HttpPost request = new HttpPost(tokenExchangeUri);
            request.setHeader(HTTP_REQUEST_ACCEPT_HEADER_KEY, HTTP_REQUEST_ACCEPT_HEADER_VALUE);
            request.setHeader(HTTP_REQUEST_CONTENT_TYPE_HEADER_KEY, HTTP_REQUEST_CONTENT_TYPE_HEADER_VALUE);
            List<NameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("grant_type", AUTHORIZATION_CODE_GRANT_TYPE));
            form.add(new BasicNameValuePair("code", code));
            form.add(new BasicNameValuePair("redirect_uri", redirectUri));
            // Must be the verifier from the same buildAuthorizationEndpointUrl call that produced
            // the challenge, or the provider refuses the exchange.
            form.add(new BasicNameValuePair("code_verifier", codeVerifier));
            form.add(new BasicNameValuePair("client_id", clientId));
            form.add(new BasicNameValuePair("scope", scope));
            if (clientSecret != null && !clientSecret.isEmpty()) {
                form.add(new BasicNameValuePair("client_secret", clientSecret));
            }

            request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));

            try (CloseableHttpResponse response = client.execute(request)) {
                // Status is checked before the body is read, so a failed exchange reports only the
                // reason phrase, not the provider's error body.
                if (response.getStatusLine().getStatusCode()  != HttpStatus.SC_OK) {
                    throw new AuthenticationException("Token exchange failed: " + response.getStatusLine().getReasonPhrase());
                }
                logger.info("Received web identity token response from IDP.");

                String responseBody = EntityUtils.toString(response.getEntity());
                JwtTokenCacheEntry tokenCacheEntry = OpenIdConnectUtils.extractTokensFromResponse(responseBody);
                if (!jwtTokenValidator.verifyToken(tokenCacheEntry.getIdToken())) {
                    throw new AuthenticationException("web identity token could not be verified.");
                }
                return tokenCacheEntry;
            }
        } catch (URISyntaxException | ParseException | IOException ex) {
            throw new AuthenticationException("Failed to exchange code for token", ex);
        }
    }
}
