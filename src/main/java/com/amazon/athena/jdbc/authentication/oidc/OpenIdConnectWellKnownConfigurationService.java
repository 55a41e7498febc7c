package com.amazon.athena.jdbc.authentication.oidc;

import com.amazon.athena.jdbc.authentication.http.HttpClientFactory;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.WellKnownConfigurationCacheEntry;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;

/**
 * Resolves endpoints from the discovery document at one well-known URL. It uses the shared cache
 * so the document is normally fetched once rather than on every lookup.
 */
public class OpenIdConnectWellKnownConfigurationService implements OidcEndpointProvider {
    private static final AthenaLogger logger = AthenaLogger.of(OpenIdConnectWellKnownConfigurationService.class);

    private static final String AUTHORIZATION_CODE_ENDPOINT = "authorization_endpoint";
    private static final String TOKEN_EXCHANGE_ENDPOINT = "token_endpoint";
    private final Cache<WellKnownConfigurationCacheEntry> wellKnownConfigCache;
    private final HttpClientFactory httpClientFactory;
    private final String openIdConnectWellKnownConfigurationUrl;

    /**
     * Constructs an OpenIdConnectWellKnownConfigurationService instance.
     *
     * @param openIdConnectWellKnownConfigurationUrl  The Well known url for OIDC flow.
     * @param httpClientFactory Factory for the HTTP clients used to make requests.
     * @param wellKnownConfigCache Cache of discovered well-known configurations, keyed by URL.
     */
    public OpenIdConnectWellKnownConfigurationService(
            String openIdConnectWellKnownConfigurationUrl,
            HttpClientFactory httpClientFactory,
            Cache<WellKnownConfigurationCacheEntry> wellKnownConfigCache) {

        this.wellKnownConfigCache = wellKnownConfigCache;
        this.httpClientFactory = httpClientFactory;
        this.openIdConnectWellKnownConfigurationUrl = openIdConnectWellKnownConfigurationUrl;
    }

    /**
     * Returns the Authorization Code Endpoint from OpenID Connect Well-Known Configuration.
     *
     * @return The Authorization Code Endpoint URL as a String.
     */
    @Override
    public String getAuthorizationCodeEndpoint() {
        // Each getter does its own cache lookup, so a miss costs one HTTP round trip.
        WellKnownConfigurationCacheEntry cacheEntry = getWellKnownConfigurationCacheEntry();
        return cacheEntry.getAuthorizationEndpoint();
    }

    /**
     * Returns the Token Exchange Endpoint from OpenID Connect Well-Known Configuration.
     *
     * @return The Token Exchange Endpoint URL as a String.
     */
    @Override
    public String getTokenEndpoint() {
        WellKnownConfigurationCacheEntry cacheEntry = getWellKnownConfigurationCacheEntry();
        return cacheEntry.getTokenEndpoint();
    }

    /**
     * Retrieves the WellKnownConfigurationCacheEntry from the cache.
     * If the entry is not present, it discovers and stores the OpenID Connect configuration.
     *
     * @return The WellKnownConfigurationCacheEntry containing the OpenID Connect configuration.
     * @throws AuthenticationException if there is an error retrieving the configuration.
     */
    private WellKnownConfigurationCacheEntry getWellKnownConfigurationCacheEntry() {
        // The URL itself is the cache key, so services built with the same URL share one entry.
        WellKnownConfigurationCacheEntry cacheEntry = wellKnownConfigCache.get(openIdConnectWellKnownConfigurationUrl).orElse(null);

        // Lookup and store are separate calls. Concurrent callers that both miss will each fetch
        // the document, and the later store replaces the earlier one.
        if (cacheEntry == null) {
            cacheEntry = discoverOidcConfiguration();
            // Only a fully parsed entry reaches this point. A failed discovery throws first, so
            // nothing is cached and the next call retries.
            wellKnownConfigCache.store(openIdConnectWellKnownConfigurationUrl, cacheEntry);
        }
        return cacheEntry;
    }

    /**
     * Retrieves the OpenID Connect static endpoints from the well-known configuration URL.
     * This method sends a GET request to the well-known configuration URL, parses the JSON response,
     * and extracts the Authorization Code Endpoint and Token Exchange Endpoint.
     *
     * @return A WellKnownConfigurationCacheEntry containing the Authorization Code Endpoint and Token Exchange Endpoint.
     * @throws AuthenticationException if there is an error retrieving the endpoints.
     */
    private WellKnownConfigurationCacheEntry discoverOidcConfiguration() {
        // A new client is created and closed for every discovery request.
        try (CloseableHttpClient client = httpClientFactory.createClient()) {
            logger.info("Sending GET request to {}.", openIdConnectWellKnownConfigurationUrl);
            // Parsing as a URI first turns a malformed URL into a URISyntaxException, which is
            // reported as an AuthenticationException below.
            URI url = new URI(openIdConnectWellKnownConfigurationUrl);
            HttpGet request = new HttpGet(url.toString());

            try (CloseableHttpResponse response = client.execute(request)) {
                // Anything other than 200 fails, including redirects and 204. Only the reason
                // phrase is reported, not the body.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    String message = "Failed to retrieve application endpoints from discover application endpoints. "
                            + "Received error: "
                            + response.getStatusLine().getReasonPhrase();
                    throw new AuthenticationException(message);
                }
                String responseBody = EntityUtils.toString(response.getEntity());
                JsonNode openIdConnectStaticInformation = JsonNodeParser.create().parse(responseBody);
                // Both fields are required; if either is absent the whole discovery fails.
                String authorizationEndpoint = getIdentityProviderEndpointFromConfiguration(
                        openIdConnectStaticInformation, AUTHORIZATION_CODE_ENDPOINT);
                String tokenEndpoint = getIdentityProviderEndpointFromConfiguration(
                        openIdConnectStaticInformation, TOKEN_EXCHANGE_ENDPOINT);
                return WellKnownConfigurationCacheEntry
                        .builder()
                        .authorizationEndpoint(authorizationEndpoint)
                        .tokenEndpoint(tokenEndpoint)
                        .build();
            }
        } catch (URISyntaxException | IOException | UncheckedIOException | ParseException | AuthenticationException ex) {
            // This is also reached for the AuthenticationExceptions thrown above, so every failure
            // surfaces with the same prefix. The original exception is not kept as the cause.
            throw new AuthenticationException("Failed to discover well-known config due to: " + ex.getMessage());
        }
    }

    /**
     * Retrieves a specific endpoint from the OpenID Connect configuration JSON node.
     * This method extracts the value of the specified endpoint key from the provided JSON node,
     * which represents the OpenID Connect configuration.
     *
     * @param openIdConnectStaticInformation The JSON node containing the OpenID Connect configuration.
     * @param endpoint The key of the endpoint to retrieve from the configuration.
     * @return The value of the specified endpoint as a String.
     * @throws AuthenticationException if the specified endpoint is missing in the configuration.
     */
    private String getIdentityProviderEndpointFromConfiguration(
            JsonNode openIdConnectStaticInformation,
            String endpoint) {
        // The message is built on every call, even when the field is present.
        String exceptionMessage = String.format("Missing %s in well-known configuration", endpoint);
        return openIdConnectStaticInformation.field(endpoint)
                .map(JsonNode::text)
                .orElseThrow(() -> new AuthenticationException(exceptionMessage));
    }
}
