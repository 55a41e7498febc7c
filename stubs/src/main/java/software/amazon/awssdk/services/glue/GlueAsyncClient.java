// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.glue;

import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.services.glue.model.GetCatalogsRequest;
import software.amazon.awssdk.services.glue.model.GetCatalogsResponse;

/**
 * No close(), unlike the SDK interface.
 */
public interface GlueAsyncClient {
  static GlueAsyncClientBuilder builder() {
    return new GlueAsyncClientBuilder();
  }

  CompletableFuture<GetCatalogsResponse> getCatalogs(GetCatalogsRequest request);
}
