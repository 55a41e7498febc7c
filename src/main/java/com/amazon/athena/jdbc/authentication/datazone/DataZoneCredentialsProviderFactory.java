/*
 * Defines the DataZone connection parameters and the helpers that DataZone credentials factories
 * share. Subclasses first check that required parameters are present and that the region is known.
 * They then build SDK clients for DataZone and SSO OIDC, plus a plain Apache HttpClient. Each
 * builder reads the proxy settings through ProxyHelper, so one proxy configuration applies to
 * every client. When no proxy is configured, the SDK or HttpClients defaults are used.
 */
package com.amazon.athena.jdbc.authentication.datazone;

import com.amazon.athena.jdbc.authentication.http.ProxyAwareHttpClientFactory;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.ProxyHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.datazone.DataZoneClient;
import software.amazon.awssdk.services.datazone.DataZoneClientBuilder;
import software.amazon.awssdk.services.ssooidc.SsoOidcClient;
import software.amazon.awssdk.services.ssooidc.SsoOidcClientBuilder;

public class DataZoneCredentialsProviderFactory {

    /**
     * Parameter keys are looked up by name in the connection's parameter map through findValue,
     * which yields an empty Optional when the key is absent.
     */
    public static final ConnectionParameter<String> DATAZONE_DOMAIN_ID_PARAMETER =
            ConnectionParameter.<String>builder().name("DataZoneDomainId").build();

    public static final ConnectionParameter<String> DATAZONE_ENVIRONMENT_ID_PARAMETER =
            ConnectionParameter.<String>builder().name("DataZoneEnvironmentId").build();

    public static final ConnectionParameter<String> DATAZONE_DOMAIN_REGION_PARAMETER =
            ConnectionParameter.<String>builder().name("DataZoneDomainRegion").build();

    public static final ConnectionParameter<String> DATAZONE_PROJECT_ID_PARAMETER =
            ConnectionParameter.<String>builder().name("DataZoneProjectId").build();

    public static final ConnectionParameter<String> DATAZONE_ENDPOINT_OVERRIDE_PARAMETER =
            ConnectionParameter.<String>builder().name("DataZoneEndpointOverride").build();

    protected void validateParameters(Map<ConnectionParameter<?>, String> inputParameters,
                                      List<ConnectionParameter<?>> requiredParameters,
                                      String credentialsProviderName) {
        // Every missing parameter is gathered before any exception is thrown, so one error reports
        // them all; for example, a missing DataZoneDomainId and DataZoneDomainRegion under
        // "DataZoneIam" produce two sentences joined by "; ".
        final String errorMessage = requiredParameters.stream()
                .filter(parameter -> ! parameter.findValue(inputParameters).isPresent())
                .map(missingParameter -> String.format(
                        "The %s parameter must be specified when using the %s credentials provider",
                        missingParameter.name(), credentialsProviderName))
                .collect(Collectors.joining("; "));
        // An empty joined string means no required parameter was missing.
        if (! errorMessage.isEmpty()) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    protected static void validateDomainRegion(String domainRegion) {
        // Region.of builds a Region from any string, so the value is also checked against the
        // SDK's list of known regions; an unknown identifier such as "us-east-x" is rejected here.
        if (!Region.regions().contains(Region.of(domainRegion))) {
            throw new IllegalArgumentException(String.format(
                    "Invalid DataZoneDomainRegion: \"%s\" (must be a valid AWS region identifier)", domainRegion));
        }
    }

    /**
     * Empty when no proxy is configured, which lets callers keep the SDK's default HTTP client.
     */
    protected static Optional<ApacheHttpClient.Builder> getProxyHttpClientBuilder(
            Map<ConnectionParameter<?>, String> parameters) {
        return ProxyHelper.getSyncProxyConfiguration(parameters)
                .map(proxy -> ApacheHttpClient.builder().proxyConfiguration(proxy));
    }

    protected static DataZoneClient buildDataZoneClient(
            String domainRegion,
            String endpoint,
            AwsCredentialsProvider credentialsProvider,
            Map<ConnectionParameter<?>, String> parameters) {

        final Optional<ApacheHttpClient.Builder> httpClientBuilder = getProxyHttpClientBuilder(parameters);
        // The endpoint must be a well-formed URI, because URI.create throws
        // IllegalArgumentException on a malformed string.
        final DataZoneClientBuilder builder = DataZoneClient.builder()
                .region(Region.of(domainRegion))
                .endpointOverride(URI.create(endpoint));
        // With a null provider the builder keeps its own default credential resolution.
        if (credentialsProvider != null) {
            builder.credentialsProvider(credentialsProvider);
        }
        httpClientBuilder.ifPresent(builder::httpClientBuilder);
        return builder.build();
    }

    /**
     * Supplies an Apache HttpClient for HTTP calls made outside the SDK clients; a malformed proxy
     * URI is reported as an IllegalArgumentException rather than a checked exception.
     */
    protected static HttpClient buildProxyAwareHttpClient(Map<ConnectionParameter<?>, String> parameters) {
        final ProxyConfiguration proxyConfig =
                ProxyHelper.getSyncProxyConfiguration(parameters).orElse(null);
        if (proxyConfig != null) {
            try {
                return new ProxyAwareHttpClientFactory(proxyConfig).createClient();
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid proxy URI: " + e.getMessage(), e);
            }
        }
        return HttpClients.createDefault();
    }

    protected static SsoOidcClient buildSsoOidcClient(String domainRegion, Map<ConnectionParameter<?>, String> parameters) {
        // Unlike the DataZone client, this client has no endpoint override; only the region and
        // the proxy settings apply.
        final SsoOidcClientBuilder builder = SsoOidcClient.builder().region(Region.of(domainRegion));
        getProxyHttpClientBuilder(parameters).ifPresent(builder::httpClientBuilder);
        return builder.build();
    }
}
