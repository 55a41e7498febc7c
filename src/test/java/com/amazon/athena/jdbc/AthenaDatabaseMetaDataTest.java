/*
 * Checks how AthenaDatabaseMetaData lists catalogs and schemas from Athena and Glue services,
 * whose settings come from system properties. Page sizes of 1 make every listing span several
 * pages. Catalogs come from Athena first and Glue after, and schemas are gathered catalog by
 * catalog. The last test swaps the clients for Mockito mocks to check how one failing catalog is
 * handled. System properties are shared JVM state, so each test sets them before it runs and
 * clears them after, including the Glue failure switch that one test turns on.
 */
package com.amazon.athena.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.amazon.athena.client.QueryRunner;
import com.amazon.athena.client.QueryRunnerTest;
import com.amazon.athena.jdbc.configuration.ConnectionConfiguration;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.DataCatalogSummary;
import software.amazon.awssdk.services.athena.model.InvalidRequestException;
import software.amazon.awssdk.services.athena.model.ListDataCatalogsResponse;
import software.amazon.awssdk.services.athena.model.ListDatabasesRequest;
import software.amazon.awssdk.services.athena.model.MetadataException;
import software.amazon.awssdk.services.glue.GlueAsyncClient;
import software.amazon.awssdk.services.glue.model.GetCatalogsResponse;

/** DatabaseMetaData over the Athena and Glue stand-ins, listing one item per page. */
class AthenaDatabaseMetaDataTest {
  /**
   * The Glue catalog list holds one name with a numeric account prefix, one plain name, and one
   * name containing a slash, which stays whole in rows() output.
   */
  private static final Map<String, String> SETTINGS = Map.of("standin.athena.catalogs", "metalake",
      "standin.athena.listPageSize", "1", "standin.glue.pageSize", "1",
      "standin.glue.catalogs", "123456789012:shared,plain,lake/nested");
  /**
   * The schemas of the metalake catalog as rows() renders them, schema then catalog, in the order
   * expected.
   */
  private static final List<String> METALAKE = List.of("default/metalake", "information_schema/metalake",
      "meta_a/metalake", "meta_b/metalake", "public/metalake");

  /**
   * Built with no connection; the listing calls made here work from the configuration alone.
   */
  private final DatabaseMetaData metaData = new AthenaDatabaseMetaData(null, QueryRunnerTest.configuration(""));

  @BeforeAll
  static void createSchemas() throws Exception {
    // Set here as well as in settings() because BeforeAll runs before any BeforeEach, and the
    // schemas must be created in the metalake catalog.
    System.setProperty("standin.athena.catalogs", "metalake");
    QueryRunner runner = new QueryRunner(QueryRunnerTest.configuration(""));
    for (String schema : List.of("meta_a", "meta_b")) {
      // IF NOT EXISTS lets the setup run again when the schemas already exist, and await blocks
      // until each statement finishes.
      runner.await(runner.start("CREATE SCHEMA IF NOT EXISTS " + schema, "metalake", "default"), null);
    }
  }

  @BeforeEach
  void settings() {
    SETTINGS.forEach(System::setProperty);
  }

  @AfterEach
  void clearSettings() {
    SETTINGS.keySet().forEach(System::clearProperty);
    System.clearProperty("standin.glue.failure");
  }

  /** The rows, each one's columns joined with "/". */
  private static List<String> rows(ResultSet resultSet) throws SQLException {
    List<String> rows = new ArrayList<>();
    int columns = resultSet.getMetaData().getColumnCount();
    while (resultSet.next()) {
      // Starting from column 1 means only the later columns get a leading slash, so a schema row
      // becomes meta_a/metalake.
      StringBuilder row = new StringBuilder(resultSet.getString(1));
      for (int i = 2; i <= columns; i++) {
        row.append('/').append(resultSet.getString(i));
      }
      rows.add(row.toString());
    }
    return rows;
  }

  @Test
  void catalogsComeFromAthenaThenGlueWithoutAccountPrefixAndGlueDenialIsTolerated() throws SQLException {
    // AwsDataCatalog comes first, then Athena's catalogs, then Glue's, with the 123456789012:
    // prefix dropped from shared.
    assertEquals(List.of("AwsDataCatalog", "metalake", "shared", "plain", "lake/nested"), rows(metaData.getCatalogs()));
    // An AccessDenied failure from Glue drops only Glue's catalogs, and the call still succeeds
    // with Athena's.
    System.setProperty("standin.glue.failure", "AccessDenied");
    assertEquals(List.of("AwsDataCatalog", "metalake"), rows(metaData.getCatalogs()));
  }

  @Test
  void schemasOfAllCatalogsOfOneCatalogAndByPattern() throws SQLException {
    List<String> all = rows(metaData.getSchemas());
    assertTrue(all.contains("default/AwsDataCatalog"));
    // The Glue catalogs, which the Athena stand-in does not hold, are skipped.
    assertEquals(METALAKE, all.subList(all.size() - METALAKE.size(), all.size()));
    // Naming a catalog limits the list to that catalog's schemas.
    assertEquals(METALAKE, rows(metaData.getSchemas("metalake", null)));
    // Patterns match regardless of case, and the backslash escapes the underscore, so META\_%
    // matches meta_a and meta_b but no other schema.
    assertEquals(List.of("meta_a/metalake", "meta_b/metalake"), rows(metaData.getSchemas(null, "META\\_%")));
    // An unescaped _ matches any one character, so p_b% matches public.
    assertEquals(List.of("public/metalake"), rows(metaData.getSchemas("metalake", "p_b%")));
    // An empty catalog name matches no catalog and yields no rows.
    assertFalse(metaData.getSchemas("", null).next());
  }

  @Test
  void failingCatalogIsSkippedAndOtherErrorsAreRaised() {
    ConnectionConfiguration configuration = mock(ConnectionConfiguration.class);
    AthenaAsyncClient athena = mock(AthenaAsyncClient.class);
    GlueAsyncClient glue = mock(GlueAsyncClient.class);
    when(configuration.getAthenaSdkClient()).thenReturn(athena);
    when(configuration.getGlueSdkClient()).thenReturn(glue);
    when(configuration.getApiRequestTimeout()).thenReturn(Duration.ofSeconds(5));
    // Athena lists two catalogs and Glue none, so only the listDatabases answers decide the
    // outcome.
    when(athena.listDataCatalogs(any())).thenReturn(CompletableFuture.completedFuture(ListDataCatalogsResponse.builder()
        .dataCatalogsSummary(List.of(DataCatalogSummary.builder().catalogName("gone").build(),
            DataCatalogSummary.builder().catalogName("broken").build())).build()));
    when(glue.getCatalogs(any())).thenReturn(CompletableFuture.completedFuture(GetCatalogsResponse.builder().build()));
    // The gone catalog fails with MetadataException, which is skipped, and broken fails with
    // InvalidRequestException, which must surface.
    when(athena.listDatabases(any())).thenAnswer(call -> CompletableFuture.failedFuture(
        ((ListDatabasesRequest) call.getArgument(0)).catalogName().equals("gone")
            ? MetadataException.builder().message("gone").build()
            : InvalidRequestException.builder().message("broken").build()));
    SQLException error = assertThrows(SQLException.class,
        () -> rows(new AthenaDatabaseMetaData(null, configuration).getSchemas()));
    // The SDK exception is kept as the cause of the SQLException.
    assertInstanceOf(InvalidRequestException.class, error.getCause());
  }
}
