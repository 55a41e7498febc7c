// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena;

import software.amazon.awssdk.services.athena.model.ListTagsForResourceRequest;
import software.amazon.awssdk.services.athena.model.ListTagsForResourceResponse;
import software.amazon.awssdk.services.athena.paginators.ListTagsForResourceIterable;

/**
 * Declares only ListTagsForResource; the SDK interface has every Athena operation.
 */
public interface AthenaClient extends AutoCloseable {
  static AthenaClientBuilder builder() {
    return new AthenaClientBuilder();
  }

  ListTagsForResourceResponse listTagsForResource(ListTagsForResourceRequest request);

  default ListTagsForResourceIterable listTagsForResourcePaginator(ListTagsForResourceRequest request) {
    return new ListTagsForResourceIterable(this, request);
  }

  @Override
  void close();
}
