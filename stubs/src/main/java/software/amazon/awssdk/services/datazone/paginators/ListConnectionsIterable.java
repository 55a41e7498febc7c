// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.datazone.paginators;

import software.amazon.awssdk.core.pagination.sync.SdkIterable;
import software.amazon.awssdk.services.datazone.DataZoneClient;
import software.amazon.awssdk.services.datazone.model.ConnectionSummary;
import software.amazon.awssdk.services.datazone.model.ListConnectionsRequest;
import software.amazon.awssdk.services.datazone.model.ListConnectionsResponse;
import standin.Pages;

public class ListConnectionsIterable extends Pages<ListConnectionsResponse> {
  public ListConnectionsIterable(DataZoneClient client, ListConnectionsRequest request) {
    super(token -> client.listConnections(request.toBuilder().nextToken(token).build()),
        ListConnectionsResponse::nextToken);
  }

  /** The connections of all pages. */
  public SdkIterable<ConnectionSummary> items() {
    return () -> stream().flatMap(page -> page.items().stream()).iterator();
  }
}
