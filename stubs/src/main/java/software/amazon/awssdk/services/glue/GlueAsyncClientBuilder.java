// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.glue;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

/**
 * This is a class here. In the SDK the builder is an interface.
 */
public class GlueAsyncClientBuilder extends StandInClientBuilder<GlueAsyncClientBuilder, GlueAsyncClient> {
  GlueAsyncClientBuilder() {
  }

  @Override
  public GlueAsyncClient build() {
    return new StandInGlueAsyncClient(this);
  }
}
