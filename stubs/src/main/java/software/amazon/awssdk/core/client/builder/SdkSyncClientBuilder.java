// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.core.client.builder;

import software.amazon.awssdk.http.apache.ApacheHttpClient;

public interface SdkSyncClientBuilder<B extends SdkSyncClientBuilder<B, C>, C> extends SdkClientBuilder<B, C> {
  /**
   * Takes only the Apache builder; the SDK takes any SdkHttpClient.Builder.
   */
  B httpClientBuilder(ApacheHttpClient.Builder httpClientBuilder);
}
