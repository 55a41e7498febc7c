/*
 * Supplies AWS session credentials for a DataZone environment. Each resolveCredentials call sends
 * one GetEnvironmentCredentials request through the supplied DataZoneClient. It returns the access
 * key, secret key and session token from the response without caching them.
 */
package com.amazon.athena.jdbc.authentication.datazone;

import com.amazon.athena.logging.AthenaLogger;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.services.datazone.DataZoneClient;
import software.amazon.awssdk.services.datazone.model.GetEnvironmentCredentialsRequest;
import software.amazon.awssdk.services.datazone.model.GetEnvironmentCredentialsResponse;

/**
 * Retrieves AWS session credentials by calling DataZone GetEnvironmentCredentials
 * with the given Domain ID and Environment ID.
 */
public class DataZoneIamCredentialsProvider implements AwsCredentialsProvider {

    private static final AthenaLogger logger = AthenaLogger.of(DataZoneIamCredentialsProvider.class);

    private final String domainId;
    private final String environmentId;
    /**
     * Owned by the caller, who decides how this client signs its own requests; this class only
     * uses it.
     */
    private final DataZoneClient dataZoneClient;

    public DataZoneIamCredentialsProvider(String domainId, String environmentId, DataZoneClient dataZoneClient) {
        this.domainId = domainId;
        this.environmentId = environmentId;
        this.dataZoneClient = dataZoneClient;
    }

    @Override
    public AwsCredentials resolveCredentials() {
        // A new request is built on every call, so repeated resolutions each reach DataZone once.
        final GetEnvironmentCredentialsRequest getEnvironmentCredentialsRequest =
                GetEnvironmentCredentialsRequest.builder()
                        .domainIdentifier(domainId)
                        .environmentIdentifier(environmentId)
                        .build();
        // The request carries only the domain and environment identifiers.
        logger.trace(String.format("Calling GetEnvironmentCredentials with request: %s",
                getEnvironmentCredentialsRequest.toString()));
        final GetEnvironmentCredentialsResponse getEnvironmentCredentialsResponse =
                dataZoneClient.getEnvironmentCredentials(getEnvironmentCredentialsRequest);
        logger.info("Retrieved DataZone Environment Credentials");

        // The token is included so that callers sign with temporary session credentials rather
        // than long-term keys.
        return AwsSessionCredentials.create(
                getEnvironmentCredentialsResponse.accessKeyId(),
                getEnvironmentCredentialsResponse.secretAccessKey(),
                getEnvironmentCredentialsResponse.sessionToken());
    }
}
