// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.s3;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

public class S3AsyncClientBuilder extends StandInClientBuilder<S3AsyncClientBuilder, S3AsyncClient> {
  S3AsyncClientBuilder() {
  }

  @Override
  public S3AsyncClient build() {
    return new StandInS3AsyncClient(this);
  }
}
