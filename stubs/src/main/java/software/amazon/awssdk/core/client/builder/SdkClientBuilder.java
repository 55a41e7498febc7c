// Stands in for the AWS SDK class of this name: the settings every client builder takes.
package software.amazon.awssdk.core.client.builder;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;

public interface SdkClientBuilder<B extends SdkClientBuilder<B, C>, C> {
  B region(Region region);

  B credentialsProvider(AwsCredentialsProvider credentialsProvider);

  B endpointOverride(URI endpointOverride);

  C build();
}
