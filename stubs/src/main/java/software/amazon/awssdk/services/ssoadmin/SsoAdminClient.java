// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssoadmin;

import software.amazon.awssdk.services.ssoadmin.model.ListTagsForResourceRequest;
import software.amazon.awssdk.services.ssoadmin.model.ListTagsForResourceResponse;
import software.amazon.awssdk.services.ssoadmin.paginators.ListTagsForResourceIterable;

public interface SsoAdminClient extends AutoCloseable {
  static SsoAdminClientBuilder builder() {
    return new SsoAdminClientBuilder();
  }

  ListTagsForResourceResponse listTagsForResource(ListTagsForResourceRequest request);

  default ListTagsForResourceIterable listTagsForResourcePaginator(ListTagsForResourceRequest request) {
    return new ListTagsForResourceIterable(this, request);
  }

  @Override
  void close();
}
