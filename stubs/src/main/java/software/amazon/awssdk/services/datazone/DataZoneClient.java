// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.datazone;

import software.amazon.awssdk.services.datazone.model.GetConnectionRequest;
import software.amazon.awssdk.services.datazone.model.GetConnectionResponse;
import software.amazon.awssdk.services.datazone.model.GetEnvironmentCredentialsRequest;
import software.amazon.awssdk.services.datazone.model.GetEnvironmentCredentialsResponse;
import software.amazon.awssdk.services.datazone.model.ListConnectionsRequest;
import software.amazon.awssdk.services.datazone.model.ListConnectionsResponse;
import software.amazon.awssdk.services.datazone.paginators.ListConnectionsIterable;

/**
 * Declares only a few of the SDK client's operations; the real interface also extends SdkClient.
 */
public interface DataZoneClient extends AutoCloseable {
  static DataZoneClientBuilder builder() {
    return new DataZoneClientBuilder();
  }

  GetEnvironmentCredentialsResponse getEnvironmentCredentials(GetEnvironmentCredentialsRequest request);

  ListConnectionsResponse listConnections(ListConnectionsRequest request);

  default ListConnectionsIterable listConnectionsPaginator(ListConnectionsRequest request) {
    return new ListConnectionsIterable(this, request);
  }

  GetConnectionResponse getConnection(GetConnectionRequest request);

  @Override
  void close();
}
