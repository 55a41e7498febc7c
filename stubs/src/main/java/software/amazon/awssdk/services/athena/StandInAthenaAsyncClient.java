// Stand-in for the Athena service: the in-process client that AthenaAsyncClient.builder() builds.
package software.amazon.awssdk.services.athena;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.athena.model.DataCatalogSummary;
import software.amazon.awssdk.services.athena.model.Database;
import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.GetQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.GetQueryExecutionResponse;
import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ListDataCatalogsRequest;
import software.amazon.awssdk.services.athena.model.ListDataCatalogsResponse;
import software.amazon.awssdk.services.athena.model.ListDatabasesRequest;
import software.amazon.awssdk.services.athena.model.ListDatabasesResponse;
import software.amazon.awssdk.services.athena.model.MetadataException;
import software.amazon.awssdk.services.athena.model.ResultSet;
import software.amazon.awssdk.services.athena.model.Row;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionResponse;
import software.amazon.awssdk.services.athena.model.StopQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.StopQueryExecutionResponse;
import standin.Pages;
import standin.Settings;
import standin.athena.AthenaEngine;

/** Hands every call to the {@link AthenaEngine}, after resolving the credentials. */
class StandInAthenaAsyncClient implements AthenaAsyncClient {
  private final AthenaAsyncClientBuilder builder;

  StandInAthenaAsyncClient(AthenaAsyncClientBuilder builder) {
    this.builder = builder;
  }

  /**
   * Resolves the credentials and runs the work on the calling thread, so the returned future is
   * already complete; the SDK's async client returns at once and completes the future later on its
   * own threads. Any RuntimeException, from the credentials or the work, completes the future
   * exceptionally instead of being thrown.
   */
  private <T> CompletableFuture<T> call(Supplier<T> work) {
    CompletableFuture<T> result = new CompletableFuture<>();
    try {
      builder.resolveCredentials();
      result.complete(work.get());
    } catch (RuntimeException e) {
      result.completeExceptionally(e);
    }
    return result;
  }

  @Override
  public CompletableFuture<StartQueryExecutionResponse> startQueryExecution(StartQueryExecutionRequest request) {
    return call(() -> StartQueryExecutionResponse.builder()
        .queryExecutionId(AthenaEngine.get().start(request)).build());
  }

  @Override
  public CompletableFuture<GetQueryExecutionResponse> getQueryExecution(GetQueryExecutionRequest request) {
    return call(() -> GetQueryExecutionResponse.builder()
        .queryExecution(AthenaEngine.get().queryExecution(request.queryExecutionId())).build());
  }

  @Override
  public CompletableFuture<GetQueryResultsResponse> getQueryResults(GetQueryResultsRequest request) {
    return call(() -> {
      AthenaEngine.Page page = AthenaEngine.get().page(request.queryExecutionId(), request.nextToken(),
          request.maxResults());
      List<Row> rows = new ArrayList<>();
      for (String[] values : page.rows()) {
        List<Datum> data = new ArrayList<>();
        for (String value : values) {
          data.add(Datum.builder().varCharValue(value).build());
        }
        rows.add(Row.builder().data(data).build());
      }
      return GetQueryResultsResponse.builder()
          .resultSet(ResultSet.builder().resultSetMetadata(page.metadata()).rows(rows).build())
          .updateCount(page.updateCount())
          .nextToken(page.nextToken())
          .build();
    });
  }

  @Override
  public CompletableFuture<StopQueryExecutionResponse> stopQueryExecution(StopQueryExecutionRequest request) {
    return call(() -> {
      AthenaEngine.get().stop(request.queryExecutionId());
      return StopQueryExecutionResponse.builder().build();
    });
  }

  /** Listings come in pages of {@code standin.athena.listPageSize} / {@code STANDIN_ATHENA_LIST_PAGE_SIZE} items (default 50). */
  private static int listPageSize() {
    return Integer.parseInt(Settings.get("standin.athena.listPageSize", "STANDIN_ATHENA_LIST_PAGE_SIZE", "50"));
  }

  @Override
  public CompletableFuture<ListDataCatalogsResponse> listDataCatalogs(ListDataCatalogsRequest request) {
    return call(() -> {
      List<String> catalogs = AthenaEngine.get().catalogNames();
      return ListDataCatalogsResponse.builder()
          .dataCatalogsSummary(Pages.page(catalogs, request.nextToken(), listPageSize()).stream()
              .map(name -> DataCatalogSummary.builder().catalogName(name).build()).collect(Collectors.toList()))
          .nextToken(Pages.next(catalogs, request.nextToken(), listPageSize()))
          .build();
    });
  }

  /** The schemas of a catalog the engine holds; any other catalog fails with MetadataException. */
  @Override
  public CompletableFuture<ListDatabasesResponse> listDatabases(ListDatabasesRequest request) {
    return call(() -> {
      List<String> schemas = AthenaEngine.get().schemaNames(request.catalogName())
          .orElseThrow(() -> MetadataException.builder()
              .message(String.format("Catalog '%s' does not exist", request.catalogName())).build());
      return ListDatabasesResponse.builder()
          .databaseList(Pages.page(schemas, request.nextToken(), listPageSize()).stream()
              .map(name -> Database.builder().name(name).build()).collect(Collectors.toList()))
          .nextToken(Pages.next(schemas, request.nextToken(), listPageSize()))
          .build();
    });
  }
}
