package com.amazon.athena.jdbc.authentication.oidc;

import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.authentication.http.HttpClientFactory;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;

/**
 * Fixed sequence for one browser-based authorization code login. Subclasses supply the authorize
 * URL, the redirect URI and the handling of the redirect parameters; T is whatever that handling
 * returns.
 */
abstract class OpenIdConnectTemplate<T> {
    private static final AthenaLogger logger = AthenaLogger.of(OpenIdConnectTemplate.class);
    private final int localServerPort;
    private final int localServerTimeout;
    private final Desktop desktop;
    private final BrowserAuthenticationServer server;
    protected final String scope;
    protected final String redirectUri;
    protected final JwtTokenValidator jwtTokenValidator;
    protected final HttpClientFactory httpClientFactory;
    protected final OidcEndpointProvider oidcEndpointProvider;

    /**
     * Constructs an OpenIdConnectTemplate instance.
     *
     * @param scope                                  The scope for the authorization request.
     * @param localServerPort                        The port used for the local authentication server.
     * @param localServerTimeout                     The timeout for the local server
     * @param desktop                                The Desktop object for opening the default browser.
     * @param server                                 The authentication server instance.
     * @param oidcEndpointProvider                   The OIDC Endpoint Provider instance.
     * @param jwtTokenValidator                      The JWT Token Validator instance.
     * @param httpClientFactory                      The HTTP Client Factory instance.
     */
    protected OpenIdConnectTemplate(String scope,
                                    int localServerPort,
                                    int localServerTimeout,
                                    Desktop desktop,
                                    BrowserAuthenticationServer server,
                                    HttpClientFactory httpClientFactory,
                                    OidcEndpointProvider oidcEndpointProvider,
                                    JwtTokenValidator jwtTokenValidator) {
        this.localServerPort = localServerPort;
        this.localServerTimeout = localServerTimeout;
        this.desktop = desktop;
        this.server = server;
        this.scope = scope;
        this.oidcEndpointProvider = oidcEndpointProvider;
        this.httpClientFactory = httpClientFactory;
        this.jwtTokenValidator = jwtTokenValidator;
        // This abstract call runs before the subclass constructor body, so subclass fields are
        // still unset here. Implementations must derive the URI from the port argument alone.
        this.redirectUri = buildRedirectUri(localServerPort);
    }

    /**
     * Fetches the token using the authorization code flow.
     * This method starts the local server, opens the browser at the authorization
     * endpoint, waits for the identity provider's response and hands it to
     * the subclass for processing.
     *
     * @return The token fetched via the authorization flow.
     */
    public final T fetchToken() {
        try {
            logger.info("Starting local server to fetch authorization code from external identity provider");
            // The listener starts before the browser opens so that a fast redirect from the
            // identity provider is not missed.
            Future<List<NameValuePair>> responseFuture = server.listenForResponse();

            String authUrl = buildAuthorizationEndpointUrl();
            URI uri = new URI(authUrl);

            openBrowser(uri);

            // localServerTimeout is in seconds; a value of 120 waits up to two minutes for the
            // redirect before a TimeoutException.
            List<NameValuePair> response = responseFuture.get(localServerTimeout, TimeUnit.SECONDS);
            return processAuthResponse(response);
        } catch (TimeoutException ex) {
            throw new AuthenticationException("Authentication timed out: " + ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            // Restore the interrupt flag so callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new AuthenticationException("Authentication interrupted: " + ex.getMessage(), ex);
        } catch (ExecutionException ex) {
            throw new AuthenticationException("Authentication failed: " + ex.getMessage(), ex);
        } catch (AuthenticationException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AuthenticationException("Unexpected error: " + ex.getMessage(), ex);
        } finally {
            // Runs on every path, success included, so the local server is shut down after each
            // attempt.
            server.shutdownServer();
        }
    }

    /**
     * Build the authorize endpoint to start authorization flow.
     * NOTE - Its upto the child classes to tell us how to process the code.
     *
     * @return The url for browser to perform authentication with OIDC provider.
     */
    protected abstract String buildAuthorizationEndpointUrl();

    /**
     * Process the response from IDP. Its upto the child classes to implement the logic.
     * @param responseFromIdentityProvider The request as received by redirect server.
     * @return JWT token cache entry.
     */
    protected abstract T processAuthResponse(List<NameValuePair> responseFromIdentityProvider);

    protected abstract String buildRedirectUri(int localServerPort);

    /**
     * Opens the specified URL in the default browser.
     *
     * @param url The URL to open in the browser.
     */
    private void openBrowser(URI url) {
        try {
            desktop.browse(url);
        } catch (IOException ex) {
            // Only the message is kept; the IOException is not attached as the cause.
            throw new AuthenticationException(ex.getMessage());
        }
    }
}
