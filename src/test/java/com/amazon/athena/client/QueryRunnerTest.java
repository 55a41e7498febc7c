/*
 * Runs SQL through QueryRunner and checks the results that come back through each result fetcher.
 * Before each test the standin.s3.root property is pointed at a JUnit temp directory, and it is
 * cleared afterwards. Result objects therefore land as files under root, where output() can find
 * them and Files can inspect them. configuration() builds a ConnectionConfiguration from a URL
 * with static credentials plus caller settings. run() starts a query, waits for it to finish and
 * opens its results with a given fetch size, so each test drives create, insert and select
 * statements in order.
 */
package com.amazon.athena.client;

import static com.amazon.athena.client.results.S3StreamingQueryResultsTest.collect;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.athena.client.error.QueryExecutionException;
import com.amazon.athena.client.results.AsyncQueryResults;
import com.amazon.athena.jdbc.authentication.CredentialsProviderRegistry;
import com.amazon.athena.jdbc.authentication.StaticCredentialsProviderFactory;
import com.amazon.athena.jdbc.configuration.ConnectionConfiguration;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.configuration.UrlParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.StatementType;

/** Runs queries on the Athena stand-in and reads their results through each fetcher. */
public class QueryRunnerTest {
  /**
   * JUnit gives each test a fresh directory, so tables and result files from one test are not seen
   * by another.
   */
  @TempDir
  Path root;

  @BeforeEach
  void pointStandInAtRoot() {
    System.setProperty("standin.s3.root", root.toString());
  }

  @AfterEach
  void clearSettings() {
    // Cleared after each test so the setting does not reach other test classes running in the same
    // JVM.
    System.clearProperty("standin.s3.root");
  }

  /** A configuration with static credentials and "Key=Value;..." settings. */
  public static ConnectionConfiguration configuration(String settings) {
    StaticCredentialsProviderFactory factory = new StaticCredentialsProviderFactory();
    // The parser gets the driver's own parameters plus those the static credentials factory
    // defines, so the factory's keys in the URL are known too.
    List<ConnectionParameter<?>> known = new ArrayList<>(ConnectionParameters.connectionParameters());
    known.addAll(factory.connectionParameters());
    CredentialsProviderRegistry registry = new CredentialsProviderRegistry();
    // ConnectionConfiguration.from receives this registry, which holds only the static factory.
    registry.register(factory);
    // The settings string is appended after the fixed Region and credential keys, so callers pass
    // only extra entries such as OutputLocation or ResultFetcher.
    return ConnectionConfiguration.from(new UrlParser("jdbc:athena", List.of(), known).parseUrl(
        "jdbc:athena://;Region=us-east-1;CredentialsProvider=Static;User=key;Password=secret;" + settings, Map.of())
        .get(), registry);
  }

  private static AsyncQueryResults run(QueryRunner runner, String sql, int fetchSize) throws Exception {
    // Every query runs against catalog AwsDataCatalog and database default; a failed execution
    // surfaces as QueryExecutionException from this call chain, as failuresCarryTheirReasons
    // shows.
    QueryExecution execution = runner.await(runner.start(sql, "AwsDataCatalog", "default"), null);
    // join blocks until the results are open; the select test passes a fetch size of 2 so its five
    // rows do not fit in one fetch.
    return runner.results(execution, fetchSize).toCompletableFuture().join();
  }

  /** Collects the rows, requesting them one at a time. */
  private Path output(QueryExecution execution) {
    return root.resolve(execution.resultConfiguration().outputLocation().substring("s3://".length()));
  }

  @Test
  void selectReadsTheSameRowsThroughEachFetcherAcrossPages() throws Exception {
    // This runner has no ResultFetcher setting and only creates and fills the table; the loop
    // below reads it back with each fetcher.
    QueryRunner setup = new QueryRunner(configuration("OutputLocation=s3://results/q"));
    run(setup, "CREATE TABLE fetched (id INT, name VARCHAR(20), price DECIMAL(6,2), ok BOOLEAN, d DATE, "
        + "ts TIMESTAMP, ratio DOUBLE)", 10);
    // The rows cover a value with embedded quotes and a comma, a row that is NULL apart from id,
    // an empty string, a tab, and doubles that print in exponent form.
    run(setup, "INSERT INTO fetched VALUES (1, 'a \"quoted\", value', 1.50, TRUE, DATE '2024-01-31', "
        + "TIMESTAMP '2024-01-31 12:34:56.789', 0.25), (2, NULL, NULL, FALSE, NULL, NULL, NULL), "
        + "(3, '', 3.00, NULL, DATE '2024-02-01', TIMESTAMP '2024-02-01 00:00:00', -1.5), "
        + "(4, 'd', 4.00, TRUE, NULL, NULL, 1e10), (5, 'e\tf', 5.00, FALSE, NULL, NULL, 2)", 10);
    // Every fetcher must give these exact strings. NULL is null rather than an empty string, and
    // booleans are lower case. Timestamps are padded to three fraction digits, as the second one
    // shows. Doubles follow Double.toString, so 1e10 becomes 1.0E10 and 2 becomes 2.0.
    List<String[]> expected = List.of(
        new String[] {"1", "a \"quoted\", value", "1.50", "true", "2024-01-31", "2024-01-31 12:34:56.789", "0.25"},
        new String[] {"2", null, null, "false", null, null, null},
        new String[] {"3", "", "3.00", null, "2024-02-01", "2024-02-01 00:00:00.000", "-1.5"},
        new String[] {"4", "d", "4.00", "true", null, null, "1.0E10"},
        new String[] {"5", "e\tf", "5.00", "false", null, null, "2.0"});
    // A fresh runner per fetcher, with the fetcher name as the assertion message so a failure
    // shows which one broke.
    for (String fetcher : List.of("S3", "GetQueryResultsStream", "GetQueryResults")) {
      QueryRunner runner = new QueryRunner(configuration("OutputLocation=s3://results/q;ResultFetcher=" + fetcher));
      AsyncQueryResults results = run(runner, "SELECT * FROM fetched ORDER BY id", 2);
      // Types come back as lower-case names whatever the DDL spelling: INT becomes integer and
      // VARCHAR(20) becomes varchar.
      assertEquals(List.of("integer", "varchar", "decimal", "boolean", "date", "timestamp", "double"),
          results.resultSetMetadata().columnInfo().stream().map(ColumnInfo::type).collect(Collectors.toList()), fetcher);
      assertEquals("id", results.resultSetMetadata().columnInfo().get(0).label());
      List<String[]> rows = collect(results);
      assertEquals(expected.size(), rows.size(), fetcher);
      for (int i = 0; i < rows.size(); i++) {
        assertArrayEquals(expected.get(i), rows.get(i), fetcher + " row " + i);
      }
      // Whichever fetcher read the rows, the query's result object on disk is CSV with a quoted
      // header line.
      assertTrue(Files.readString(output(results.queryExecution())).startsWith("\"id\",\"name\""));
    }
  }

  @Test
  void showInsertAndCreateTableGiveTheirResults() throws Exception {
    QueryRunner runner = new QueryRunner(configuration("OutputLocation=s3://results/statements/"));
    // A DDL statement reports update count 0 and leaves only the .metadata object beside its
    // output location, not a result object.
    AsyncQueryResults created = run(runner, "CREATE TABLE shown (id INT)", 3);
    assertEquals(StatementType.DDL, created.queryExecution().statementType());
    assertEquals(0, created.updateCount());
    assertFalse(Files.exists(output(created.queryExecution())));
    assertTrue(Files.exists(Path.of(output(created.queryExecution()) + ".metadata")));

    // Inserting two rows gives update count 2 and an empty row stream.
    AsyncQueryResults inserted = run(runner, "INSERT INTO shown VALUES (1), (2)", 3);
    assertEquals("INSERT", inserted.queryExecution().substatementType());
    assertEquals(2, inserted.updateCount());
    assertEquals(List.of(), collect(inserted));

    // SHOW writes a .txt result; the test looks for a row holding the new table's name first and
    // its database second.
    AsyncQueryResults shown = run(runner, "SHOW TABLES FROM \"default\"", 3);
    assertEquals(StatementType.UTILITY, shown.queryExecution().statementType());
    assertTrue(shown.queryExecution().resultConfiguration().outputLocation().endsWith(".txt"));
    assertTrue(collect(shown).stream().anyMatch(row -> row[0].equals("shown") && row[1].equals("default")));
  }

  @Test
  void failuresCarryTheirReasons() {
    QueryRunner runner = new QueryRunner(configuration("OutputLocation=s3://results/failed"));
    // Each lambda covers both start and await, so the exception may come from either call. An
    // unknown database and an unknown catalog both end in QueryExecutionException, and the catalog
    // message names the missing catalog.
    assertThrows(QueryExecutionException.class, () -> runner.await(runner.start("SELECT 1", "AwsDataCatalog", "nope"), null));
    assertTrue(assertThrows(QueryExecutionException.class, () -> runner.await(runner.start("SELECT 1", "other", "default"),
        null)).getMessage().contains("Catalog 'other' does not exist"));
  }
}
