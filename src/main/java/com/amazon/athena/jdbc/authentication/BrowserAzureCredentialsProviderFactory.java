/*
 * Turns connection parameters into a BrowserAzureCredentialsProvider registered under the name
 * "BrowserAzureAD". create checks that the tenant and client IDs are present, clamps the IdP
 * timeout, and chooses between the shared SAML cache and a no-op cache based on the caching flag.
 * It builds a per-tenant, per-client, per-session-name cache key and fills one reused builder
 * before building. connectionParameters lists the parameters this factory reads.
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
 * Factory for the Browser Azure AD credentials provider.
 */
public class BrowserAzureCredentialsProviderFactory implements CredentialsProviderFactory {

    /**
     * A single builder is shared by every create call, and each call overwrites its settings
     * before build.
     */
    private final BrowserAzureCredentialsProvider.Builder credentialsProviderBuilder;
    /**
     * Obtained once from the CacheManager; it is handed to providers only when token caching is
     * enabled.
     */
    private final Cache<SamlAssertionCacheEntry> samlAssertionCache;

    public BrowserAzureCredentialsProviderFactory(CacheManager cacheManager) {
        this.credentialsProviderBuilder = BrowserAzureCredentialsProvider.builder();
        this.samlAssertionCache = cacheManager.getCache(SamlAssertionCacheEntry.class);
    }

    // NOCHECKSTYLE
    BrowserAzureCredentialsProviderFactory(BrowserAzureCredentialsProvider.Builder credentialsProviderBuilder, Cache<SamlAssertionCacheEntry> samlAssertionCache) {
        // Accepts a ready builder and cache directly, so callers can supply both in place of the
        // CacheManager lookup.
        this.credentialsProviderBuilder = credentialsProviderBuilder;
        this.samlAssertionCache = samlAssertionCache;
    }

    @Override
    public String name() {
        return "BrowserAzureAD";
    }

    /**
     * Validates the parameters, resolves defaults, and builds a new provider through the shared
     * builder.
     */
    @Override
    public AwsCredentialsProvider create(final Map<ConnectionParameter<?>, String> parameters) {
        final List<ConnectionParameter<?>> required = new ArrayList<>();
        required.add(AzureAdCredentialsProviderFactory.AZURE_AD_TENANT_ID);
        required.add(AzureAdCredentialsProviderFactory.AZURE_AD_CLIENT_ID);
        // Throws when either ID is missing, so the later get() calls on tenantId and clientId have
        // a value.
        ConnectionParameters.checkIfPresentAndThrow(required, parameters);

        final Optional<String> clientId = AzureAdCredentialsProviderFactory.AZURE_AD_CLIENT_ID.findValue(parameters);
        final Optional<String> tenantId = AzureAdCredentialsProviderFactory.AZURE_AD_TENANT_ID.findValue(parameters);
        final Optional<String> preferredRole = ConnectionParameters.PREFERRED_ROLE_PARAMETER.findValue(parameters);
        final Optional<Integer> roleSessionDuration = ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER.findValue(parameters);

        // Example values: 30 becomes 60, an absent value becomes 120, and 300 stays 300.
        final Optional<Integer> idpResponseTimeout = ConnectionParameters.IDP_RESPONSE_TIMEOUT.findValue(parameters);
        // Defaults to 120 seconds and is never less than 60 seconds
        final Integer responseTimeout = Math.max(60, idpResponseTimeout.orElse(120));

        final Optional<Region> region = ConnectionParameters.REGION_PARAMETER.findValue(parameters);
        final Optional<Boolean> lakeFormationEnabled = ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER.findValue(parameters);
        final Optional<String> roleSessionName = ConnectionParameters.JWT_ROLE_SESSION_NAME_PARAMETER.findValue(parameters);
        // Caching is off unless the flag is set.
        final boolean enableTokenCache = ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER.findValue(parameters).orElse(false);

        // With caching disabled, each provider gets its own NoOpCache, and nothing is shared
        // between connections.
        final Cache<SamlAssertionCacheEntry> effectiveCache = enableTokenCache ? samlAssertionCache : new NoOpCache<>();
        // For tenant "t1", client "c1" and no session name, the key is "BrowserAzureAD_t1_c1_".
        final String cacheKey = constructCacheKey(tenantId.get(), clientId.get(), roleSessionName.orElse(""));

        // Every setter runs on each call, and absent optional values are set to null, so nothing
        // from an earlier create call carries over into this provider.
        return this.credentialsProviderBuilder
                .tenantId(tenantId.get())
                .clientId(clientId.get())
                .preferredRole(preferredRole.orElse(null))
                .roleSessionDuration(roleSessionDuration.orElse(null))
                .region(region.get())
                .lakeFormationEnabled(lakeFormationEnabled.get())
                .idpResponseTimeout(responseTimeout)
                .samlAssertionCache(effectiveCache)
                .cacheKey(cacheKey)
                .connectionParameters(parameters)
                .build();
    }

    /**
     * Joins the three parts with underscores after a fixed prefix.
     */
    private String constructCacheKey(String tenantId, String clientId, String roleSessionName) {
        return String.format("BrowserAzureAD_%s_%s_%s", tenantId, clientId, roleSessionName);
    }

    /**
     * Includes the two required IDs as well as the optional settings that create reads.
     */
    @Override
    public Collection<ConnectionParameter<?>> connectionParameters() {
        return Arrays.asList(
                ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER,
                ConnectionParameters.IDP_RESPONSE_TIMEOUT,
                ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER,
                ConnectionParameters.PREFERRED_ROLE_PARAMETER,
                ConnectionParameters.REGION_PARAMETER,
                ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER,
                ConnectionParameters.JWT_ROLE_SESSION_NAME_PARAMETER,
                AzureAdCredentialsProviderFactory.AZURE_AD_CLIENT_ID,
                AzureAdCredentialsProviderFactory.AZURE_AD_TENANT_ID);
    }
}
