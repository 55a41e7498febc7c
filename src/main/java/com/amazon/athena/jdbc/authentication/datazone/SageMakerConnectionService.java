/*
 * Resolves temporary AWS session credentials for an Athena connection registered in a DataZone
 * project. resolveCredentials lists the project's Athena-type connections and picks one connection
 * id: the only one, or else the one whose name equals the requested workgroup. It then calls
 * GetConnection with secrets requested and turns the returned connection credentials into session
 * credentials that carry their expiration. The DataZone client is closed once that call finishes,
 * so an instance supports a single resolution and callers build a new one each time. Failing to
 * find a usable connection or credentials ends in an AuthenticationException whose message names
 * what was available.
 */
package com.amazon.athena.jdbc.authentication.datazone;

import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.services.datazone.DataZoneClient;
import software.amazon.awssdk.services.datazone.model.ConnectionCredentials;
import software.amazon.awssdk.services.datazone.model.ConnectionSummary;
import software.amazon.awssdk.services.datazone.model.ConnectionType;
import software.amazon.awssdk.services.datazone.model.GetConnectionRequest;
import software.amazon.awssdk.services.datazone.model.GetConnectionResponse;
import software.amazon.awssdk.services.datazone.model.ListConnectionsRequest;
import software.amazon.awssdk.services.datazone.paginators.ListConnectionsIterable;

public class SageMakerConnectionService {

  private static final AthenaLogger logger = AthenaLogger.of(SageMakerConnectionService.class);

  /**
   * Owned by this service and closed at the end of resolveCredentials, so it must not be shared
   * with code that keeps using it afterwards.
   */
  private final DataZoneClient dataZoneClient;

  public SageMakerConnectionService(DataZoneClient dataZoneClient) {
    this.dataZoneClient = dataZoneClient;
  }

  /**
   * Resolve compute credentials by listing Athena connections in the project, optionally selecting by workgroup, then
   * fetching credentials for the selected connection.
   *
   * @param domainId the DataZone domain ID
   * @param projectId the DataZone project ID
   * @param workgroup the optional Athena workgroup to match
   * @return the compute credentials from the Athena connection
   */
  public AwsSessionCredentials resolveCredentials(String domainId, String projectId, Optional<String> workgroup) {
    try {
      String connectionId = resolveConnectionId(domainId, projectId, workgroup);
      return getConnectionCredentials(domainId, connectionId);
    } finally {
      // Runs on success and on every exception, including an AuthenticationException from
      // connection selection; after this the instance cannot issue further DataZone calls.
      dataZoneClient.close();
    }
  }

  private String resolveConnectionId(String domainId, String projectId, Optional<String> workgroup) {
    logger.info(String.format("Listing connections for domain: %s, project: %s", domainId, projectId));
    ListConnectionsRequest listConnectionsRequest = ListConnectionsRequest.builder()
        .domainIdentifier(domainId)
        .projectIdentifier(projectId)
        .type(ConnectionType.ATHENA)
        .build();

    ListConnectionsIterable listConnectionsIterable = dataZoneClient.listConnectionsPaginator(listConnectionsRequest);

    // The paginator fetches pages as they are consumed, and collecting into a list drains every
    // page, so the count and the name listings below cover the whole project.
    List<ConnectionSummary> connections = listConnectionsIterable.items().stream()
        .collect(Collectors.toList());
    if (connections.isEmpty()) {
      throw new AuthenticationException(String.format(
          "No Athena connections found for domain: %s, project: %s", domainId, projectId));
    }

    logger.info(String.format("Found %d Athena connection(s) in project", connections.size()));

    // A single connection is chosen without consulting the workgroup, even when one was supplied
    // and differs from the connection's name.
    if (connections.size() == 1) {
      String connectionId = connections.get(0).connectionId();
      logger.info(String.format("Auto-selected single connection: %s", connectionId));
      return connectionId;
    }

    if (!workgroup.isPresent()) {
      throw new AuthenticationException(String.format(
          "Multiple Athena connections found (%s) for project: %s. "
          + "Specify the Workgroup parameter to select the correct connection.",
          truncatedConnectionNames(connections), projectId));
    }

    String targetWorkgroup = workgroup.get();
    // Matching compares the workgroup with the connection name using exact, case-sensitive
    // equality; when several names match, the first in listing order is used.
    List<ConnectionSummary> matchingConnections = connections.stream()
        .filter(conn -> targetWorkgroup.equals(conn.name()))
        .collect(Collectors.toList());

    if (matchingConnections.isEmpty()) {
      throw new AuthenticationException(String.format(
          "No Athena connection found matching workgroup: %s. Available connections: %s",
          targetWorkgroup, truncatedConnectionNames(connections)));
    }

    String connectionId = matchingConnections.get(0).connectionId();
    logger.info(String.format("Selected connection: %s matching workgroup: %s", connectionId, targetWorkgroup));
    return connectionId;
  }

  /**
   * Lists at most five names and appends ", ..." when more exist: seven connections a to g give
   * "[a, b, c, d, e], ...", while three give "[a, b, c]".
   */
  private String truncatedConnectionNames(List<ConnectionSummary> connections) {
    List<String> names = connections.stream()
        .map(ConnectionSummary::name)
        .limit(5)
        .collect(Collectors.toList());
    return connections.size() > 5 ? names + ", ..." : names.toString();
  }

  private AwsSessionCredentials getConnectionCredentials(String domainId, String connectionId) {
    logger.trace(String.format("Calling GetConnection for domain: %s, connection: %s", domainId, connectionId));
    // withSecret(true) requests the connection's secret credentials in the response; the null
    // check below rejects a response that still has none.
    GetConnectionRequest getConnectionRequest = GetConnectionRequest.builder()
        .domainIdentifier(domainId)
        .identifier(connectionId)
        .withSecret(true)
        .build();

    GetConnectionResponse getConnectionResponse = dataZoneClient.getConnection(getConnectionRequest);

    ConnectionCredentials credentials = getConnectionResponse.connectionCredentials();
    if (credentials == null) {
      throw new AuthenticationException(
          String.format("No credentials returned for connection: %s", connectionId));
    }

    logger.info("Retrieved SageMaker connection credentials");
    // The expiration is copied onto the session credentials so that holders such as the IDC
    // provider can judge when to fetch again.
    return AwsSessionCredentials.create(
        credentials.accessKeyId(),
        credentials.secretAccessKey(),
        credentials.sessionToken()
    ).toBuilder().expirationTime(credentials.expiration()).build();
  }
}
