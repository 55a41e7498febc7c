// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssoadmin.paginators;

import software.amazon.awssdk.services.ssoadmin.SsoAdminClient;
import software.amazon.awssdk.services.ssoadmin.model.ListTagsForResourceRequest;
import software.amazon.awssdk.services.ssoadmin.model.ListTagsForResourceResponse;
import standin.Pages;

public class ListTagsForResourceIterable extends Pages<ListTagsForResourceResponse> {
  public ListTagsForResourceIterable(SsoAdminClient client, ListTagsForResourceRequest request) {
    super(token -> client.listTagsForResource(request.toBuilder().nextToken(token).build()),
        ListTagsForResourceResponse::nextToken);
  }
}
