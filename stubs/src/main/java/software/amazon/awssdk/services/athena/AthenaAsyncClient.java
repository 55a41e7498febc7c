// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena;

import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.services.athena.model.GetQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.GetQueryExecutionResponse;
import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ListDataCatalogsRequest;
import software.amazon.awssdk.services.athena.model.ListDataCatalogsResponse;
import software.amazon.awssdk.services.athena.model.ListDatabasesRequest;
import software.amazon.awssdk.services.athena.model.ListDatabasesResponse;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionResponse;
import software.amazon.awssdk.services.athena.model.StopQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.StopQueryExecutionResponse;

/**
 * Unlike the SDK interface, this one is not AutoCloseable, has no close() method and declares only
 * six Athena operations.
 */
public interface AthenaAsyncClient {
  static AthenaAsyncClientBuilder builder() {
    return new AthenaAsyncClientBuilder();
  }

  CompletableFuture<StartQueryExecutionResponse> startQueryExecution(StartQueryExecutionRequest request);

  CompletableFuture<GetQueryExecutionResponse> getQueryExecution(GetQueryExecutionRequest request);

  CompletableFuture<GetQueryResultsResponse> getQueryResults(GetQueryResultsRequest request);

  CompletableFuture<StopQueryExecutionResponse> stopQueryExecution(StopQueryExecutionRequest request);

  CompletableFuture<ListDataCatalogsResponse> listDataCatalogs(ListDataCatalogsRequest request);

  CompletableFuture<ListDatabasesResponse> listDatabases(ListDatabasesRequest request);
}
