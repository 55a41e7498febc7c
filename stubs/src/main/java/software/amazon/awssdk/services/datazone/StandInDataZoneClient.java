// Stand-in: the in-process DataZone service behind DataZoneClient.
package software.amazon.awssdk.services.datazone;

import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.datazone.model.ConnectionCredentials;
import software.amazon.awssdk.services.datazone.model.ConnectionSummary;
import software.amazon.awssdk.services.datazone.model.ConnectionType;
import software.amazon.awssdk.services.datazone.model.GetConnectionRequest;
import software.amazon.awssdk.services.datazone.model.GetConnectionResponse;
import software.amazon.awssdk.services.datazone.model.GetEnvironmentCredentialsRequest;
import software.amazon.awssdk.services.datazone.model.GetEnvironmentCredentialsResponse;
import software.amazon.awssdk.services.datazone.model.ListConnectionsRequest;
import software.amazon.awssdk.services.datazone.model.ListConnectionsResponse;
import standin.Pages;
import standin.Settings;
import standin.TemporaryCredentials;

/**
 * Every call is signed. The Athena connections of a project are the rows
 * {@code project|connectionId|name} of the setting standin.datazone.connections
 * (STANDIN_DATAZONE_CONNECTIONS). Environment credentials are those of the role
 * "datazone-environment/<environment>", connection credentials those of "datazone-connection/<id>",
 * both for a session named after the domain.
 */
class StandInDataZoneClient implements DataZoneClient {
  private final DataZoneClientBuilder settings;

  StandInDataZoneClient(DataZoneClientBuilder settings) {
    this.settings = settings;
  }

  private void sign() {
    if (settings.resolveCredentials().accessKeyId() == null) {
      // Denial is an IllegalArgumentException here, where the SDK client throws DataZone's
      // AccessDeniedException.
      throw new IllegalArgumentException("AccessDenied: DataZone calls need signed credentials");
    }
  }

  @Override
  public GetEnvironmentCredentialsResponse getEnvironmentCredentials(GetEnvironmentCredentialsRequest request) {
    sign();
    TemporaryCredentials issued = TemporaryCredentials.issue(
        "datazone-environment/" + request.environmentIdentifier(), request.domainIdentifier(), null);
    return GetEnvironmentCredentialsResponse.builder().accessKeyId(issued.accessKeyId)
        .secretAccessKey(issued.secretAccessKey).sessionToken(issued.sessionToken).expiration(issued.expiration).build();
  }

  @Override
  public ListConnectionsResponse listConnections(ListConnectionsRequest request) {
    sign();
    // The request's domain and type are ignored, and each listed connection is given type ATHENA.
    List<ConnectionSummary> connections = Settings.rows("standin.datazone.connections",
        "STANDIN_DATAZONE_CONNECTIONS", request.projectIdentifier()).stream()
        .map(row -> ConnectionSummary.builder().connectionId(row[1]).name(row[2]).type(ConnectionType.ATHENA).build())
        .collect(Collectors.toList());
    return ListConnectionsResponse.builder().items(Pages.page(connections, request.nextToken()))
        .nextToken(Pages.next(connections, request.nextToken())).build();
  }

  @Override
  public GetConnectionResponse getConnection(GetConnectionRequest request) {
    sign();
    for (String entry : Settings.get("standin.datazone.connections", "STANDIN_DATAZONE_CONNECTIONS", "").split(";")) {
      String[] row = entry.trim().split("\\|");
      if (row.length == 3 && row[1].equals(request.identifier())) {
        TemporaryCredentials issued = TemporaryCredentials.issue(
            "datazone-connection/" + row[1], request.domainIdentifier(), null);
        return GetConnectionResponse.builder().connectionId(row[1]).name(row[2])
            .connectionCredentials(Boolean.TRUE.equals(request.withSecret()) ? ConnectionCredentials.builder()
                .accessKeyId(issued.accessKeyId).secretAccessKey(issued.secretAccessKey)
                .sessionToken(issued.sessionToken).expiration(issued.expiration).build() : null)
            .build();
      }
    }
    // A missing connection is an IllegalArgumentException, not the SDK's
    // ResourceNotFoundException.
    throw new IllegalArgumentException("ResourceNotFound: no connection " + request.identifier());
  }

  /**
   * Empty, unlike the SDK client, whose close releases its HTTP resources.
   */
  @Override
  public void close() {
  }
}
