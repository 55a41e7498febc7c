/*
 * Supplies a SAML assertion for role assumption by running an interactive OAuth authorization-code
 * exchange through the user's browser, or by reusing a cached assertion. getSamlAssertion checks
 * the cache first. On a miss, it starts a local callback server and opens the authorize page in
 * the browser. It then waits for the posted code and checks that the returned state matches, and
 * exchanges the code at the token endpoint for a SAML2 token. That response is passed through
 * AzureAdAuthUtils, and the result is cached under cacheKey. The superclass receives the role,
 * region, Lake Formation and client settings.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.authentication.http.RequestHandler;
import com.amazon.athena.jdbc.authentication.utils.AzureAdAuthUtils;
import com.amazon.athena.jdbc.authentication.utils.RandomString;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.NoOpCache;
import com.amazon.athena.jdbc.cache.SamlAssertionCacheEntry;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lakeformation.LakeFormationClientBuilder;
import software.amazon.awssdk.services.lakeformation.model.AssumeDecoratedRoleWithSamlRequest;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlRequest;

public class BrowserAzureCredentialsProvider extends SamlCredentialsProvider {

    private static final AthenaLogger logger = AthenaLogger.of(BrowserAzureCredentialsProvider.class);

    /**
     * Safety margin of 3 * 60 = 180 seconds that is handed to isExpired whenever a cached entry is
     * checked.
     */
    private static final Duration EXPIRATION_THRESHOLD = Duration.ofSeconds(3 * 60);

    /**
     * Length of the state value that RandomString generates when no state is injected.
     */
    private static final int DEFAULT_STATE_STRING_LENGTH = 10;

    private String tenantId;
    private String clientId;
    /**
     * Number of seconds fetchAuthorizationToken waits for the browser callback before giving up.
     */
    private int idpResponseTimeout;
    private final Desktop desktop;
    /**
     * Sent as the state parameter of the authorize request, then compared with the state in the
     * callback, so a response that was not produced by this request is rejected.
     */
    private final String randomState;
    /**
     * Local listener whose URL serves as redirect_uri in both the authorize request and the token
     * request.
     */
    private final BrowserAuthenticationServer server;
    /**
     * Called once per token exchange; fetchSamlResponse closes each client it obtains.
     */
    private final Supplier<CloseableHttpClient> httpClientFactory;
    private final String cacheKey;
    /**
     * Falls back to NoOpCache, so code that reads and writes the cache never needs a null check.
     */
    private final Cache<SamlAssertionCacheEntry> samlAssertionCache;
    /**
     * Seconds; besides going to the superclass, this also sets how long a freshly fetched
     * assertion stays in the cache.
     */
    private final int roleSessionDuration;

    /**
     * Takes every collaborator as an argument and substitutes a default for the desktop, server,
     * state, HTTP client factory, cache, cache key and session duration when any of them is null.
     */
    private BrowserAzureCredentialsProvider(String tenantId,
                                            String clientId,
                                            String preferredRole,
                                            Integer roleSessionDuration,
                                            Region region,
                                            Supplier<CloseableHttpClient> httpClientFactory,
                                            AssumeRoleWithSamlRequest.Builder assumeRoleRequestFactory,
                                            StsClientBuilder stsClientFactory,
                                            AssumeDecoratedRoleWithSamlRequest.Builder assumeDecoratedRoleRequestFactory,
                                            LakeFormationClientBuilder lfClientFactory,
                                            boolean lakeFormationEnabled,
                                            int idpResponseTimeout,
                                            Desktop desktop,
                                            BrowserAuthenticationServer server,
                                            String randomState,
                                            Cache<SamlAssertionCacheEntry> samlAssertionCache,
                                            String cacheKey,
                                            Map<ConnectionParameter<?>, String> parameters) {
        super(assumeRoleRequestFactory,
                assumeDecoratedRoleRequestFactory,
                stsClientFactory,
                lfClientFactory,
                null,
                null,
                preferredRole,
                roleSessionDuration,
                region,
                lakeFormationEnabled,
                parameters);

        this.tenantId = tenantId;
        this.clientId = clientId;
        this.idpResponseTimeout = idpResponseTimeout;
        this.desktop = desktop == null ? Desktop.getDesktop() : desktop;
        // Created with a port argument of 0; the address actually used is read back through
        // getServerUrl.
        this.server = server == null ? new BrowserAuthenticationServer(0, RequestHandler.ATHENA_PATH) : server;
        this.randomState = randomState == null ? RandomString.generateRandomString(DEFAULT_STATE_STRING_LENGTH) : randomState;
        // The default supplier builds a new client from the connection parameters each time it is
        // called.
        this.httpClientFactory = httpClientFactory == null ? () -> IdpCredentialsProvider.createHttpClient(parameters) : httpClientFactory;
        this.samlAssertionCache = samlAssertionCache != null ? samlAssertionCache : new NoOpCache<>();
        this.cacheKey = cacheKey != null ? cacheKey : "";
        // 3600 seconds is the fallback session length when no duration was supplied.
        this.roleSessionDuration = roleSessionDuration != null ? roleSessionDuration : 3600;
    }

    /**
     * Collects settings for the provider; the package-private setters allow the browser, server,
     * state, HTTP client and AWS SDK builders to be replaced.
     */
    public static class Builder {

        private String tenantId;
        private String clientId;
        private String preferredRole;
        private Integer roleSessionDuration;
        private Integer idpResponseTimeout;
        private Region region;
        private boolean lakeFormationEnabled;
        private Desktop desktop;
        private String randomState;
        private BrowserAuthenticationServer server;
        private Supplier<CloseableHttpClient> httpClientFactory;
        private AssumeRoleWithSamlRequest.Builder stsAssumeRoleFactory;
        private AssumeDecoratedRoleWithSamlRequest.Builder lfAssumeRoleFactory;
        private StsClientBuilder stsClientFactory;
        private LakeFormationClientBuilder lfClientFactory;
        private Map<ConnectionParameter<?>, String> parameters;
        private Cache<SamlAssertionCacheEntry> samlAssertionCache;
        private String cacheKey;

        public Builder tenantId(final String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder clientId(final String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder preferredRole(final String preferredRole) {
            this.preferredRole = preferredRole;
            return this;
        }

        public Builder roleSessionDuration(final Integer roleSessionDuration) {
            this.roleSessionDuration = roleSessionDuration;
            return this;
        }

        public Builder idpResponseTimeout(final Integer idpResponseTimeout) {
            this.idpResponseTimeout = idpResponseTimeout;
            return this;
        }

        public Builder region(final Region region) {
            this.region = region;
            return this;
        }

        public Builder lakeFormationEnabled(final boolean lakeFormationEnabled) {
            this.lakeFormationEnabled = lakeFormationEnabled;
            return this;
        }

        public Builder connectionParameters(final Map<ConnectionParameter<?>, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        Builder httpClientFactory(final Supplier<CloseableHttpClient> factory) {
            this.httpClientFactory = factory;
            return this;
        }

        Builder assumeRoleWithSamlRequestFactory(final AssumeRoleWithSamlRequest.Builder factory) {
            this.stsAssumeRoleFactory = factory;
            return this;
        }

        Builder assumeDecoratedRoleWithSamlRequestFactory(final AssumeDecoratedRoleWithSamlRequest.Builder factory) {
            this.lfAssumeRoleFactory = factory;
            return this;
        }

        Builder stsClientBuilder(final StsClientBuilder factory) {
            this.stsClientFactory = factory;
            return this;
        }

        Builder lakeFormationClientBuilder(final LakeFormationClientBuilder factory) {
            this.lfClientFactory = factory;
            return this;
        }

        Builder browser(final Desktop desktop) {
            this.desktop = desktop;
            return this;
        }

        Builder randomState(final String randomState) {
            this.randomState = randomState;
            return this;
        }

        Builder server(final BrowserAuthenticationServer server) {
            this.server = server;
            return this;
        }

        public Builder samlAssertionCache(Cache<SamlAssertionCacheEntry> samlAssertionCache) {
            this.samlAssertionCache = samlAssertionCache;
            return this;
        }

        public Builder cacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
            return this;
        }

        /**
         * Copies the current field values into a new provider; the fields are not reset, so a
         * value set before one build carries into the next unless it is overwritten.
         */
        public BrowserAzureCredentialsProvider build() {
            return new BrowserAzureCredentialsProvider(
                    this.tenantId,
                    this.clientId,
                    this.preferredRole,
                    this.roleSessionDuration,
                    this.region,
                    this.httpClientFactory,
                    this.stsAssumeRoleFactory,
                    this.stsClientFactory,
                    this.lfAssumeRoleFactory,
                    this.lfClientFactory,
                    this.lakeFormationEnabled,
                    this.idpResponseTimeout,
                    this.desktop,
                    this.server,
                    this.randomState,
                    this.samlAssertionCache,
                    this.cacheKey,
                    this.parameters);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the cached assertion when one exists and passes isExpired with the 180-second
     * margin; otherwise runs the full browser flow and stores the new assertion before returning
     * it.
     */
    @Override
    protected String getSamlAssertion() {
        Optional<SamlAssertionCacheEntry> optionalEntry = samlAssertionCache.get(cacheKey);
        SamlAssertionCacheEntry entry = optionalEntry.orElse(null);
        if (entry != null && !entry.isExpired(EXPIRATION_THRESHOLD)) {
            logger.info("Returning cached SAML assertion.");
            return entry.getSamlAssertion();
        }

        logger.info("Cached SAML assertion not found or expired, initiating browser flow.");
        String assertion = fetchSamlAssertionFromBrowser();
        // The expiry is derived from the role session length, not from the assertion itself; with
        // the default 3600, an assertion fetched now is stored as expiring 3600 seconds later.
        Instant expiration = Instant.now().plusSeconds(roleSessionDuration);
        samlAssertionCache.store(cacheKey, SamlAssertionCacheEntry.builder()
                .samlAssertion(assertion)
                .expiration(expiration)
                .build());

        return assertion;
    }

    /**
     * Runs the three steps in order: get the authorization code, trade it for the token response,
     * then have AzureAdAuthUtils extract the assertion and wrap and encode it.
     */
    private String fetchSamlAssertionFromBrowser() {
        String token = fetchAuthorizationToken();
        String content = fetchSamlResponse(token);
        String samlAssertion = AzureAdAuthUtils.extractAzureAdSamlAssertion(content);
        return AzureAdAuthUtils.wrapAndEncodeAssertion(samlAssertion);
    }

    /**
     * Blocks until the browser posts back to the local server or the timeout passes, then returns
     * the authorization code. Every failure is turned into an AuthenticationException, and the
     * server is shut down on every path.
     */
    private String fetchAuthorizationToken() {
        // Listening starts before the browser opens, so a fast callback cannot arrive before
        // anything is waiting for it.
        Future<List<NameValuePair>> future = server.listenForResponse();
        String redirectUri = server.getServerUrl();
        try {
            URI requestUri = createCodeRequestUri(randomState, redirectUri);
            logger.info(String.format("Open URI: %s", requestUri.toString()));
            desktop.browse(requestUri);

            // With the factory's default of 120, this waits at most 120 seconds for the callback's
            // name-value pairs.
            List<NameValuePair> response = future.get(idpResponseTimeout, TimeUnit.SECONDS);
            final String receivedState = findValueInNameValuePairs("state", response)
                    .orElseThrow(() -> new AuthenticationException("State is not found in the response."));

            if (!randomState.equals(receivedState)) {
                throw new AuthenticationException("State mismatch in OAuth callback response");
            }

            // An empty code is treated the same as a missing one.
            return findValueInNameValuePairs("code", response)
                    .filter(value -> !value.isEmpty())
                    .orElseThrow(() -> new AuthenticationException("Authorization code is not found or empty."));
        } catch (TimeoutException ex) {
            // Cancelling the future stops the listener from waiting any longer after the caller
            // has given up.
            future.cancel(true);
            throw new AuthenticationException("Couldn't fetch code within timeout window.");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            logger.debug("Main thread got interrupted: {}", ex.getMessage());
            throw new AuthenticationException("Main thread got interrupted.", ex);
        } catch (ExecutionException ex) {
            logger.debug("Server thread throw an exception: {}", ex.getMessage());
            throw new AuthenticationException(ex.getMessage());
        } catch (URISyntaxException | IOException ex) {
            logger.debug("Server thread throw an exception: {}", ex.getMessage());
            throw new AuthenticationException(ex.getMessage());
        } finally {
            logger.trace("Shutdown listening server.");
            // Placed in finally so the port is released after success, timeout and every other
            // exception.
            server.shutdownServer();
        }
    }

    /**
     * Posts the code to the token endpoint. The client and the response are closed by
     * try-with-resources, and any non-200 body goes to AzureAdAuthUtils for error handling.
     */
    private String fetchSamlResponse(String token) {
        HttpPost post = createAuthorizationRequest(token);

        try (
                // NOCHECKSTYLE
                CloseableHttpClient httpClient = this.httpClientFactory.get();
                // NOCHECKSTYLE
                CloseableHttpResponse response = httpClient.execute(post)
        ) {
            // The body is read before the status check so that the error helper can inspect its
            // text.
            String content = extractResponseBody(response);

            if (response.getStatusLine().getStatusCode() != 200) {
                AzureAdAuthUtils.throwOnBadAzureAdSamlResponse(content);
            }
            return content;
        } catch (IOException ex) {
            throw new AuthenticationException("Unable to obtain a SAML assertion from Azure AD.", ex);
        }
    }

    /**
     * Builds the form-encoded token request. It asks for a SAML2 token type instead of an access
     * token and uses clientId as both resource and client_id.
     */
    private HttpPost createAuthorizationRequest(final String authorizationCode) {
        String tokenRequestUrl = createTokenRequestUri();
        HttpPost post = new HttpPost(tokenRequestUrl);

        // Build the request parameters
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("code", authorizationCode));
        parameters.add(new BasicNameValuePair("requested_token_type", "urn:ietf:params:oauth:token-type:saml2"));
        parameters.add(new BasicNameValuePair("grant_type", "authorization_code"));
        parameters.add(new BasicNameValuePair("scope", "openid"));
        parameters.add(new BasicNameValuePair("resource", clientId));
        parameters.add(new BasicNameValuePair("client_id", clientId));

        // redirect_uri has to match the one sent in the authorize request, so it is read from the
        // same server.
        final String redirectUri = server.getServerUrl();
        parameters.add(new BasicNameValuePair("redirect_uri", redirectUri));

        post.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
        post.addHeader("Accept", ContentType.APPLICATION_JSON.toString());
        post.setEntity(new UrlEncodedFormEntity(parameters, StandardCharsets.UTF_8));

        return post;
    }

    /**
     * Reads the entire entity as a string and turns read failures into AuthenticationException.
     */
    private static String extractResponseBody(CloseableHttpResponse response) {
        try {
            return EntityUtils.toString(response.getEntity());
        } catch (IOException ex) {
            throw new AuthenticationException("An error occurred while processing the response from Azure AD", ex);
        }
    }

    /**
     * Places the tenant in the path; for a tenant "abc" the path becomes /abc/oauth2/token.
     */
    private String createTokenRequestUri() {
        URIBuilder builder = new URIBuilder()
                .setScheme("https")
                .setHost("login.microsoftonline.com")
                .setPath("/" + tenantId + "/oauth2/token");
        return builder.toString();
    }

    /**
     * Builds the browser URL. Because response_mode is form_post, the code and the state come back
     * as form fields posted to redirectUri, and the local server collects those fields as
     * name-value pairs.
     */
    private URI createCodeRequestUri(String state, String redirectUri) throws URISyntaxException {
        URIBuilder builder = new URIBuilder()
                .setScheme("https")
                .setHost("login.microsoftonline.com")
                .setPath("/" + tenantId + "/oauth2/authorize")
                .addParameter("scope", "openid")
                .addParameter("response_type", "code")
                .addParameter("response_mode", "form_post")
                .addParameter("client_id", clientId)
                .addParameter("redirect_uri", redirectUri)
                .addParameter("state", state);
        return builder.build();
    }
}
