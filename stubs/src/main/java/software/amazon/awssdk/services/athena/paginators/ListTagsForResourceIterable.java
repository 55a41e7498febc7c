// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena.paginators;

import software.amazon.awssdk.services.athena.AthenaClient;
import software.amazon.awssdk.services.athena.model.ListTagsForResourceRequest;
import software.amazon.awssdk.services.athena.model.ListTagsForResourceResponse;
import standin.Pages;

/**
 * Lacks the SDK's tags() view over all pages.
 */
public class ListTagsForResourceIterable extends Pages<ListTagsForResourceResponse> {
  public ListTagsForResourceIterable(AthenaClient client, ListTagsForResourceRequest request) {
    super(token -> client.listTagsForResource(request.toBuilder().nextToken(token).build()),
        ListTagsForResourceResponse::nextToken);
  }
}
