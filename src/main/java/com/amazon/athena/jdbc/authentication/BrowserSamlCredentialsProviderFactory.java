/*
 * Turns connection parameters into a BrowserSamlCredentialsProvider. create requires the SSO login
 * URL, reads the optional settings with defaults, and picks either the shared assertion cache or a
 * fresh NoOpCache based on the token-caching flag. It also derives a cache key from the login URL
 * and role session name. One builder instance is held for the factory's lifetime, so every create
 * call sets the same fields again before build.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.CacheManager;
import com.amazon.athena.jdbc.cache.NoOpCache;
import com.amazon.athena.jdbc.cache.SamlAssertionCacheEntry;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;

/**
 * A factory class responsible for creating instances of {@link AwsCredentialsProvider} specifically for
 * authentication using SAML assertions obtained from a web browser-based login flow.
 * It implements the {@link CredentialsProviderFactory} interface, which defines methods for
 * generating credentials providers based on user-provided connection parameters.
 */
public class BrowserSamlCredentialsProviderFactory implements CredentialsProviderFactory {

    private final BrowserSamlCredentialsProvider.Builder credentialsProviderBuilder;
    /**
     * Fetched once from the CacheManager and shared by every provider this factory builds with
     * caching enabled, so providers with equal keys see each other's assertions.
     */
    private final Cache<SamlAssertionCacheEntry> samlAssertionCache;

    public BrowserSamlCredentialsProviderFactory(final CacheManager cacheManager) {
        credentialsProviderBuilder = BrowserSamlCredentialsProvider.builder();
        this.samlAssertionCache = cacheManager.getCache(SamlAssertionCacheEntry.class);
    }

    /**
     * Lets code in this package supply a prepared builder and cache in place of the ones taken
     * from CacheManager.
     */
    BrowserSamlCredentialsProviderFactory(
            BrowserSamlCredentialsProvider.Builder credentialsProviderBuilder,
            Cache<SamlAssertionCacheEntry> samlAssertionCache) {
        this.credentialsProviderBuilder = credentialsProviderBuilder;
        this.samlAssertionCache = samlAssertionCache;
    }

    @Override
    public String name() {
        return "BrowserSaml";
    }

    @Override
    public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
        final List<ConnectionParameter<?>> required = new ArrayList<>();
        required.add(ConnectionParameters.SSO_LOGIN_URL);
        // The unchecked ssoLogin.get() calls below rely on this check having passed.
        ConnectionParameters.checkIfPresentAndThrow(required, parameters);

        final Optional<String> ssoLogin = ConnectionParameters.SSO_LOGIN_URL.findValue(parameters);
        final Optional<String> preferredRole = ConnectionParameters.PREFERRED_ROLE_PARAMETER.findValue(parameters);
        final Optional<Integer> roleSessionDuration =
                ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER.findValue(parameters);
        final Optional<Integer> idpResponseTimeout = ConnectionParameters.IDP_RESPONSE_TIMEOUT.findValue(parameters);
        // Example: absent gives 120 seconds, 30 is raised to 60, and 300 stays 300.
        final Integer responseTimeout = Math.max(60, idpResponseTimeout.orElse(120));
        final Optional<Integer> listenPort = ConnectionParameters.LISTEN_PORT.findValue(parameters);
        // Port 7890 is used when no listen port is given.
        final Integer listenPortNumber = listenPort.orElse(7890);
        final Optional<Region> region = ConnectionParameters.REGION_PARAMETER.findValue(parameters);
        final Optional<Boolean> lakeFormationEnabled =
                ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER.findValue(parameters);
        final Optional<String> roleSessionName =
                ConnectionParameters.JWT_ROLE_SESSION_NAME_PARAMETER.findValue(parameters);

        final boolean enableTokenCache =
                ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER.findValue(parameters).orElse(false);
        // Caching is off unless the flag is set; each provider then gets its own NoOpCache instead
        // of the shared cache.
        final Cache<SamlAssertionCacheEntry> effectiveCache =
                enableTokenCache ? samlAssertionCache : new NoOpCache<>();
        // Example: login URL L with session name S gives key BrowserSaml_L_S, and without a
        // session name gives BrowserSaml_L_.
        final String cacheKey = constructCacheKey(ssoLogin.get(), roleSessionName.orElse(""));

        return credentialsProviderBuilder
                .loginUrl(ssoLogin.get())
                .preferredRole(preferredRole.orElse(null))
                .roleSessionDuration(roleSessionDuration.orElse(null))
                .region(region.get())
                .lakeFormationEnabled(lakeFormationEnabled.get())
                .idpResponseTimeout(responseTimeout)
                .listenPort(listenPortNumber)
                .samlAssertionCache(effectiveCache)
                .cacheKey(cacheKey)
                .connectionParameters(parameters)
                .build();
    }

    private String constructCacheKey(String loginUrl, String roleSessionName) {
        return String.format("BrowserSaml_%s_%s", loginUrl, roleSessionName);
    }

    @Override
    public Collection<ConnectionParameter<?>> connectionParameters() {
        // Of these parameters, only SSO_LOGIN_URL is required by create.
        return Arrays.asList(
                ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER,
                ConnectionParameters.IDP_RESPONSE_TIMEOUT,
                ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER,
                ConnectionParameters.LISTEN_PORT,
                ConnectionParameters.PREFERRED_ROLE_PARAMETER,
                ConnectionParameters.REGION_PARAMETER,
                ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER,
                ConnectionParameters.JWT_ROLE_SESSION_NAME_PARAMETER,
                ConnectionParameters.SSO_LOGIN_URL);
    }

}
