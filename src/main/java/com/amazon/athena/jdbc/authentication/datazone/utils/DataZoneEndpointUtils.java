/*
 * Builds and checks DataZone service endpoints. One method turns a region name into an HTTPS URL
 * using the SDK's endpoint metadata. The other rejects an override string that cannot be parsed as
 * a URI or whose scheme is not HTTPS.
 */
package com.amazon.athena.jdbc.authentication.datazone.utils;

import java.net.URI;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.ServiceMetadata;

public final class DataZoneEndpointUtils {

    private static final String SERVICE_ID = "datazone";
    private static final String HTTPS_SCHEME = "https";

    /**
     * Returns the HTTPS endpoint of the DataZone service for the specified region.
     * @param region the region to route requests through
     * @return region-specific datazone HTTPS endpoint
     */
    public static String getDataZoneEndpoint(final String region) {
        // The SDK's service metadata resolves the region to an endpoint without a scheme, and its
        // text is used as the host part of the returned URL.
        String host = ServiceMetadata.of(SERVICE_ID)
                .endpointFor(Region.of(region)).toString();

        return HTTPS_SCHEME + "://" + host;
    }

    public static void validateEndpointOverride(final String endpoint) {
        final URI uri;
        try {
            uri = URI.create(endpoint);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Invalid value for DataZoneEndpointOverride: \"%s\""
                            + " (not a valid URI)",
                    endpoint));
        }

        if (!HTTPS_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException(String.format("Invalid value for DataZoneEndpointOverride: \"%s\""
                            + " (only HTTPS endpoints are permitted)",
                    endpoint));
        }
    }
}
