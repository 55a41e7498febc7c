/*
 * Gets a SAML assertion for the superclass by opening the login URL in the desktop browser and
 * waiting on a local server for a response that carries a SAMLResponse parameter. getSamlAssertion
 * first looks in an assertion cache under a fixed key. On a miss it runs
 * fetchSamlAssertionFromBrowser and then authenticate, and stores the new assertion with an expiry
 * of now plus the role session duration. The nested Builder collects the settings, and the
 * constructor fills in defaults for any collaborator left null. Each browser flow starts listening
 * before it opens the browser, and it shuts the server down when it ends.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.authentication.http.RequestHandler;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.NoOpCache;
import com.amazon.athena.jdbc.cache.SamlAssertionCacheEntry;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.jdbc.support.EndpointHelper;
import com.amazon.athena.logging.AthenaLogger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lakeformation.LakeFormationClientBuilder;
import software.amazon.awssdk.services.lakeformation.model.AssumeDecoratedRoleWithSamlRequest;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlRequest;

/**
 * BrowserSamlCredentialsProvider authenticates using a SAML assertion obtained from a
 * web browser-based login flow.
 * It is used to obtain AWS credentials by interacting with the user's default web browser,
 * primarily for SAML-based authentication with AWS STS (Security Token Service).
 */
public class BrowserSamlCredentialsProvider extends SamlCredentialsProvider {
    private static final AthenaLogger logger = AthenaLogger.of(BrowserSamlCredentialsProvider.class);

    /**
     * Margin passed to isExpired when checking a cached assertion, so an entry that fails the
     * check with this 180-second margin is not returned.
     */
    private static final Duration EXPIRATION_THRESHOLD = Duration.ofSeconds(180);

    /**
     * Name looked up in the pairs the local server returns; an absent or empty value fails
     * authentication.
     */
    private static final String SAML_RESPONSE_PARAM_NAME = "SAMLResponse";
    /**
     * Page opened in the browser; EndpointHelper.validateSsoURL checks it at the start of every
     * browser flow.
     */
    private String loginUrl;

    /**
     * Seconds to wait for the browser response; the factory in this package never passes less than
     * 60.
     */
    private final int idpResponseTimeout;
    private final Desktop desktop;
    private final BrowserAuthenticationServer server;
    /**
     * The constructor turns a null key into an empty string, so every provider built without a key
     * shares one cache entry.
     */
    private final String cacheKey;
    private final Cache<SamlAssertionCacheEntry> samlAssertionCache;
    /**
     * Used here only to set the lifetime of the cached assertion, since no expiry is read from the
     * assertion itself.
     */
    private final int roleSessionDuration;

    /**
     * idpResponseTimeout and listenPort are primitive int while the Builder holds them as Integer,
     * so build throws NullPointerException from unboxing if either was never set. A null desktop,
     * server or cache is replaced here by the platform desktop, a new server on listenPort at the
     * Athena path, or a NoOpCache.
     */
    private BrowserSamlCredentialsProvider(
            String loginUrl,
            String preferredRole,
            Integer roleSessionDuration,
            Region region,
            AssumeRoleWithSamlRequest.Builder assumeRoleRequestFactory,
            StsClientBuilder stsClientFactory,
            AssumeDecoratedRoleWithSamlRequest.Builder assumeDecoratedRoleRequestFactory,
            LakeFormationClientBuilder lfClientFactory,
            boolean lakeFormationEnabled,
            int idpResponseTimeout,
            int listenPort,
            Desktop desktop,
            BrowserAuthenticationServer server,
            Cache<SamlAssertionCacheEntry> samlAssertionCache,
            String cacheKey,
            Map<ConnectionParameter<?>, String> parameters) {
        // The SAML assertion is obtained through the browser flow in getSamlAssertion()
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

        this.loginUrl = loginUrl;
        this.idpResponseTimeout = idpResponseTimeout;
        this.desktop = (desktop == null) ? Desktop.getDesktop() : desktop;
        this.server = (server == null) ? new BrowserAuthenticationServer(listenPort, RequestHandler.ATHENA_PATH) : server;
        this.samlAssertionCache = (samlAssertionCache != null) ? samlAssertionCache : new NoOpCache<>();
        this.cacheKey = (cacheKey != null) ? cacheKey : "";
        this.roleSessionDuration = (roleSessionDuration != null) ? roleSessionDuration : 3600; // Default to 1 hour
    }

    /**
     * Setters return this for chaining. The package-private ones let code in this package inject
     * the server, browser and SDK builders in place of the defaults. Each build call creates a new
     * provider from the current field values, so one builder can be reused.
     */
    public static class Builder {
        private String loginUrl;
        private String preferredRole;
        private Integer roleSessionDuration;
        private Integer idpResponseTimeout;
        private Integer listenPort;
        private Desktop desktop;
        private Region region;
        private BrowserAuthenticationServer server;
        private boolean lakeFormationEnabled;
        private AssumeRoleWithSamlRequest.Builder stsAssumeRoleFactory;
        private AssumeDecoratedRoleWithSamlRequest.Builder lfAssumeRoleFactory;
        private StsClientBuilder stsClientFactory;
        private LakeFormationClientBuilder lfClientFactory;
        private Map<ConnectionParameter<?>, String> parameters;
        private Cache<SamlAssertionCacheEntry> samlAssertionCache;
        private String cacheKey;

        public Builder preferredRole(String preferredRole) {
            this.preferredRole = preferredRole;
            return this;
        }

        public Builder roleSessionDuration(Integer roleSessionDuration) {
            this.roleSessionDuration = roleSessionDuration;
            return this;
        }

        public Builder loginUrl(String loginUrl) {
            this.loginUrl = loginUrl;
            return this;
        }

        public Builder idpResponseTimeout(Integer idpResponseTimeout) {
            this.idpResponseTimeout = idpResponseTimeout;
            return this;
        }

        public Builder listenPort(Integer listenPort) {
            this.listenPort = listenPort;
            return this;
        }

        public Builder region(Region region) {
            this.region = region;
            return this;
        }

        public Builder lakeFormationEnabled(boolean lakeFormationEnabled) {
            this.lakeFormationEnabled = lakeFormationEnabled;
            return this;
        }

        public Builder connectionParameters(Map<ConnectionParameter<?>, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        Builder assumeRoleWithSamlRequestFactory(AssumeRoleWithSamlRequest.Builder factory) {
            this.stsAssumeRoleFactory = factory;
            return this;
        }

        Builder assumeDecoratedRoleWithSamlRequestFactory(AssumeDecoratedRoleWithSamlRequest.Builder factory) {
            this.lfAssumeRoleFactory = factory;
            return this;
        }

        Builder stsClientBuilder(StsClientBuilder factory) {
            this.stsClientFactory = factory;
            return this;
        }

        Builder lakeFormationClientBuilder(LakeFormationClientBuilder factory) {
            this.lfClientFactory = factory;
            return this;
        }

        Builder server(BrowserAuthenticationServer server) {
            this.server = server;
            return this;
        }

        Builder browser(Desktop desktop) {
            this.desktop = desktop;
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
         * Any field still null is passed through, and the constructor supplies defaults for
         * desktop, server, cache, key and session duration.
         */
        public BrowserSamlCredentialsProvider build() {
            return new BrowserSamlCredentialsProvider(loginUrl,
                    preferredRole,
                    roleSessionDuration,
                    region,
                    stsAssumeRoleFactory,
                    stsClientFactory,
                    lfAssumeRoleFactory,
                    lfClientFactory,
                    lakeFormationEnabled,
                    idpResponseTimeout,
                    listenPort,
                    desktop,
                    server,
                    samlAssertionCache,
                    cacheKey,
                    parameters);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected String getSamlAssertion() {
        // The cache is checked before any server or browser work, so a usable entry avoids opening
        // a port at all.
        SamlAssertionCacheEntry cached = samlAssertionCache.get(cacheKey).orElse(null);
        if (cached != null && !cached.isExpired(EXPIRATION_THRESHOLD)) {
            logger.info("Returning cached SAML assertion.");
            return cached.getSamlAssertion();
        }
        logger.info("Cached SAML assertion not found or expired, initiating browser flow.");
        // Either returns a non-empty assertion or throws, so a failed flow never writes to the
        // cache.
        String assertion = fetchSamlAssertionFromBrowser();
        // Store new assertion in cache
        Instant expiration = Instant.now().plusSeconds(roleSessionDuration);
        samlAssertionCache.store(cacheKey,
                SamlAssertionCacheEntry.builder()
                        .samlAssertion(assertion)
                        .expiration(expiration)
                        .build());
        return assertion;
    }

    /**
     * Validation runs before authenticate, so a rejected URL fails before the server starts
     * listening. An IOException from either step becomes an AuthenticationException that keeps the
     * cause; runtime exceptions pass through unchanged.
     */
    private String fetchSamlAssertionFromBrowser() {
        try {
            EndpointHelper.validateSsoURL(loginUrl);
            // Start the authentication flow.
            return authenticate();
        } catch (IOException ex) {
            throw new AuthenticationException(ex.getMessage(), ex);
        }
    }

    private String authenticate() throws IOException {
        // Listening starts before the browser opens, so a fast redirect from the identity provider
        // cannot arrive before the server is ready.
        final Future<List<NameValuePair>> responseFuture = server.listenForResponse();

        try {
            // URI.create throws IllegalArgumentException for a malformed URL; it is not caught
            // here, but the finally block still shuts the server down.
            final URI url = URI.create(loginUrl);
            desktop.browse(url);

            // Blocks the calling thread for at most idpResponseTimeout seconds.
            final List<NameValuePair> response = responseFuture.get(idpResponseTimeout, TimeUnit.SECONDS);
            // Get the SAML response from the parsed query parameters
            Optional<String> receivedSaml = findValueInNameValuePairs(SAML_RESPONSE_PARAM_NAME, response);

            // A present but empty value is treated the same as a missing one.
            if (receivedSaml.isPresent() && !receivedSaml.get().isEmpty()) {
                return receivedSaml.get();
            } else {
                throw new AuthenticationException("SAML assertion is not found or empty.");
            }
        } catch (TimeoutException ex) {
            // cancel(true) may interrupt the server task so it stops waiting for a browser
            // response that is no longer needed.
            responseFuture.cancel(true);
            throw new AuthenticationException("Couldn't fetch code within timeout window.");
        } catch (InterruptedException ex) {
            // Restore interrupted state
            Thread.currentThread().interrupt();
            logger.debug("Main thread got interrupted: {}", ex.getMessage());
            throw new AuthenticationException("Main thread got interrupted.", ex);
        } catch (ExecutionException ex) {
            logger.debug("Server thread throw an exception: {}", ex.getMessage());
            // Only the message of the server-side exception is kept; the cause is not attached.
            throw new AuthenticationException(ex.getMessage());
        } finally {
            logger.trace("Shutdown listening server.");
            // Runs on success and on every failure, so each flow releases the listen port. A later
            // cache miss calls listenForResponse on this same server instance again.
            server.shutdownServer();
        }
    }
}
