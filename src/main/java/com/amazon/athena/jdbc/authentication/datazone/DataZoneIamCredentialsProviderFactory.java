/*
 * Creates the credentials provider named "DataZoneIam" from connection parameters. A project ID
 * selects the SageMaker path; otherwise an environment ID selects direct DataZone environment
 * credentials. Both paths validate the parameters, check the region and resolve the endpoint. They
 * also pick the credentials that sign DataZone calls: explicit User/Password keys, or the SDK
 * default chain. DataZone clients come from a function that fixes region, endpoint and proxy, so
 * only the signing credentials vary between uses.
 */
package com.amazon.athena.jdbc.authentication.datazone;

import com.amazon.athena.jdbc.authentication.CredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.datazone.utils.DataZoneEndpointUtils;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.datazone.DataZoneClient;

/**
 * Creates an {@link AwsCredentialsProvider} that obtains its credentials using a SageMaker project ID
 * or DataZone environment ID.
 *
 * When {@code DataZoneProjectId} is given, a {@link SageMakerIamCredentialsProvider} backed by a
 * {@link SageMakerConnectionService} is used.
 *
 * Otherwise, when {@code DataZoneEnvironmentId} is given, a {@link DataZoneIamCredentialsProvider} is used to
 * call DataZone APIs to retrieve temporary credentials.
 */
public class DataZoneIamCredentialsProviderFactory extends DataZoneCredentialsProviderFactory implements CredentialsProviderFactory {

    /**
     * Required when the environment-ID path is chosen.
     */
    private static final List<ConnectionParameter<?>> V1_REQUIRED_PARAMETERS = Arrays.asList(
            DATAZONE_DOMAIN_ID_PARAMETER,
            DATAZONE_ENVIRONMENT_ID_PARAMETER,
            DATAZONE_DOMAIN_REGION_PARAMETER);

    /**
     * Required when the project-ID path is chosen; the environment ID is not needed here.
     */
    private static final List<ConnectionParameter<?>> V2_REQUIRED_PARAMETERS = Arrays.asList(
            DATAZONE_DOMAIN_ID_PARAMETER,
            DATAZONE_PROJECT_ID_PARAMETER,
            DATAZONE_DOMAIN_REGION_PARAMETER);

    @Override
    public String name() {
        return "DataZoneIam";
    }

    @Override
    public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
        final Optional<String> projectId = DATAZONE_PROJECT_ID_PARAMETER.findValue(parameters);
        final Optional<String> environmentId = DATAZONE_ENVIRONMENT_ID_PARAMETER.findValue(parameters);

        // The project ID takes precedence: when both IDs are given, the SageMaker path runs and
        // the environment ID is ignored.
        if (projectId.isPresent()) {
            return createV2Provider(parameters);
        } else if (environmentId.isPresent()) {
            return createV1Provider(parameters);
        }
        throw new IllegalArgumentException(
                "Either DataZoneProjectId or DataZoneEnvironmentId must be specified when using the " + name()
                        + " credentials provider");
    }

    private AwsCredentialsProvider createV1Provider(Map<ConnectionParameter<?>, String> parameters) {
        // Validation runs before the get() calls below, so those values are known to be present.
        validateParameters(parameters, V1_REQUIRED_PARAMETERS, name());
        validatePartialCredentials(parameters);

        final String domainId = DATAZONE_DOMAIN_ID_PARAMETER.findValue(parameters).get();
        final String environmentId = DATAZONE_ENVIRONMENT_ID_PARAMETER.findValue(parameters).get();
        final String domainRegion = DATAZONE_DOMAIN_REGION_PARAMETER.findValue(parameters).get();

        // The region is checked before it is used to derive the default endpoint.
        validateDomainRegion(domainRegion);

        final String endpoint = resolveEndpoint(parameters, domainRegion);
        final AwsCredentialsProvider signingCredentials = resolveSigningCredentials(parameters);
        // The client is built immediately and signs with either the explicit keys or the default
        // chain.
        final DataZoneClient dataZoneClient =
                buildDataZoneClientFactory(domainRegion, endpoint, parameters).apply(signingCredentials);
        return new DataZoneIamCredentialsProvider(domainId, environmentId, dataZoneClient);
    }

    private AwsCredentialsProvider createV2Provider(Map<ConnectionParameter<?>, String> parameters) {
        validateParameters(parameters, V2_REQUIRED_PARAMETERS, name());
        validatePartialCredentials(parameters);

        final String domainId = DATAZONE_DOMAIN_ID_PARAMETER.findValue(parameters).get();
        final String projectId = DATAZONE_PROJECT_ID_PARAMETER.findValue(parameters).get();
        final String domainRegion = DATAZONE_DOMAIN_REGION_PARAMETER.findValue(parameters).get();

        validateDomainRegion(domainRegion);

        final String endpoint = resolveEndpoint(parameters, domainRegion);
        // The workgroup is optional and is passed on as an Optional.
        final Optional<String> workgroup = ConnectionParameters.WORK_GROUP_PARAMETER.findValue(parameters);
        final AwsCredentialsProvider signingCredentials = resolveSigningCredentials(parameters);
        final Function<AwsCredentialsProvider, DataZoneClient> clientFactory =
                buildDataZoneClientFactory(domainRegion, endpoint, parameters);

        // No DataZoneClient is built here; client creation is deferred into the supplier handed to
        // the provider.
        return new SageMakerIamCredentialsProvider(domainId, projectId, workgroup, () -> {
            DataZoneClient client = clientFactory.apply(signingCredentials);
            return new SageMakerConnectionService(client);
        });
    }

    /**
     * Captures region, endpoint and connection parameters, so each call to the returned function
     * only has to supply a credentials provider.
     */
    Function<AwsCredentialsProvider, DataZoneClient> buildDataZoneClientFactory(
            String domainRegion,
            String endpoint,
            Map<ConnectionParameter<?>, String> parameters) {
        return credentialsProvider -> buildDataZoneClient(domainRegion, endpoint, credentialsProvider, parameters);
    }

    private String resolveEndpoint(Map<ConnectionParameter<?>, String> parameters, String domainRegion) {
        // An explicit override is validated and used as given; otherwise the endpoint is derived
        // from the domain region.
        return DATAZONE_ENDPOINT_OVERRIDE_PARAMETER.findValue(parameters)
                .map(endpointOverride -> {
                    DataZoneEndpointUtils.validateEndpointOverride(endpointOverride);
                    return endpointOverride;
                })
                .orElseGet(() -> DataZoneEndpointUtils.getDataZoneEndpoint(domainRegion));
    }

    private AwsCredentialsProvider resolveSigningCredentials(Map<ConnectionParameter<?>, String> parameters) {
        final Optional<String> user = ConnectionParameters.USER_PARAMETER.findValue(parameters);
        final Optional<String> password = ConnectionParameters.PASSWORD_PARAMETER.findValue(parameters);
        // User and Password are used as access key ID and secret key. The validation above means
        // only both or neither can reach this point.
        return user.isPresent() && password.isPresent()
                ? StaticCredentialsProvider.create(AwsBasicCredentials.create(user.get(), password.get()))
                : DefaultCredentialsProvider.create();
    }

    private void validatePartialCredentials(Map<ConnectionParameter<?>, String> inputParameters) {
        final boolean userPresent = ConnectionParameters.USER_PARAMETER.findValue(inputParameters).isPresent();
        final boolean passwordPresent = ConnectionParameters.PASSWORD_PARAMETER.findValue(inputParameters).isPresent();
        // A lone User or Password is rejected rather than silently falling back to the default
        // credential chain.
        if (userPresent && ! passwordPresent) {
            throw new IllegalArgumentException("User parameter provided without Password parameter");
        } else if (!userPresent && passwordPresent) {
            throw new IllegalArgumentException("Password parameter provided without User parameter");
        }
    }

    @Override
    public Collection<ConnectionParameter<?>> connectionParameters() {
        // Lists every parameter this factory reads, including the optional endpoint override,
        // credentials and workgroup.
        return Arrays.asList(
                DATAZONE_DOMAIN_ID_PARAMETER,
                DATAZONE_ENVIRONMENT_ID_PARAMETER,
                DATAZONE_PROJECT_ID_PARAMETER,
                DATAZONE_DOMAIN_REGION_PARAMETER,
                DATAZONE_ENDPOINT_OVERRIDE_PARAMETER,
                ConnectionParameters.USER_PARAMETER,
                ConnectionParameters.PASSWORD_PARAMETER,
                ConnectionParameters.WORK_GROUP_PARAMETER);
    }

    @Override
    protected void validateParameters(Map<ConnectionParameter<?>, String> inputParameters, List<ConnectionParameter<?>> requiredParameters, String credentialsProviderName) {
        // Keeps the base behaviour, in which all missing parameters are reported in a single
        // exception.
        super.validateParameters(inputParameters, requiredParameters, credentialsProviderName);
    }
}
