/*
 * Supplies AWS credentials to the SDK by handing each resolution to a connection service for a
 * fixed domain, project and optional workgroup.
 */
package com.amazon.athena.jdbc.authentication.datazone;

import com.amazon.athena.logging.AthenaLogger;

import java.util.Optional;
import java.util.function.Supplier;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public class SageMakerIamCredentialsProvider implements AwsCredentialsProvider {

  private static final AthenaLogger logger = AthenaLogger.of(SageMakerIamCredentialsProvider.class);

  private final String domainId;
  private final String projectId;
  private final Optional<String> workgroup;
  private final Supplier<SageMakerConnectionService> connectionServiceSupplier;

  SageMakerIamCredentialsProvider(
      String domainId,
      String projectId,
      Optional<String> workgroup,
      Supplier<SageMakerConnectionService> connectionServiceSupplier) {
    this.domainId = domainId;
    this.projectId = projectId;
    this.workgroup = workgroup;
    this.connectionServiceSupplier = connectionServiceSupplier;
  }

  @Override
  public AwsCredentials resolveCredentials() {
    logger.info(String.format("Resolving SageMaker IAM credentials for domain: %s, project: %s", domainId, projectId));
    // Nothing is cached: every call takes a new service from the supplier, which fits the service
    // closing its client after one use, and repeats the full list-and-fetch round trip.
    return connectionServiceSupplier.get().resolveCredentials(domainId, projectId, workgroup);
  }
}
