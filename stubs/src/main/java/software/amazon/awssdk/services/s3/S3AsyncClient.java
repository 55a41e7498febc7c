// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.s3;

import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

/**
 * Declares only getObject; the SDK interface also extends SdkClient.
 */
public interface S3AsyncClient {
  static S3AsyncClientBuilder builder() {
    return new S3AsyncClientBuilder();
  }

  <T> CompletableFuture<T> getObject(GetObjectRequest request,
                                     AsyncResponseTransformer<GetObjectResponse, T> transformer);
}
