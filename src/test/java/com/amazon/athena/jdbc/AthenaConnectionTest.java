/*
 * Drives AthenaConnection end to end: each test opens a connection from
 * QueryRunnerTest.configuration settings, runs SQL through a Statement, and checks typed reads,
 * paging, error mapping, cancellation and timeout. The paging test also feeds AthenaResultSet
 * straight from a hand-built AsyncQueryResults publisher. That publisher counts how many rows the
 * result set requests per page and shows whether closing cancels the subscription. The failure
 * test closes its connection early on purpose, to check that the statement closes with it.
 */
package com.amazon.athena.jdbc;

import static com.amazon.athena.client.QueryRunnerTest.configuration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.athena.client.results.AsyncQueryResults;
import com.amazon.athena.jdbc.results.AthenaResultSet;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

class AthenaConnectionTest {
  /**
   * Sums over ten billion generated rows, so the query is still running when the cancel or the
   * one-second timeout in the cancel test arrives.
   */
  private static final String LONG_QUERY = "SELECT SUM(\"X\" * 2) FROM SYSTEM_RANGE(1, 10000000000)";

  /**
   * Builds the connection from a semicolon-separated settings string, and the tests use whatever
   * testConnection() hands back as the connection.
   */
  private static AthenaConnection connect(String settings) throws SQLException {
    return new AthenaConnection(configuration(settings)).testConnection();
  }

  @Test
  void readsTypedValuesNullsAndMetadataOfAQuery() throws SQLException {
    // The GetQueryResults fetcher is chosen by name, so the typed conversions below are checked
    // through that fetcher.
    try (AthenaConnection connection = connect("FetchSize=2;ResultFetcher=GetQueryResults");
         Statement statement = connection.createStatement()) {
      // DDL reports an update count of 0, and the two-row insert below reports 2.
      assertEquals(0, statement.executeUpdate("CREATE TABLE typed (id BIGINT NOT NULL, name VARCHAR(10), "
          + "price DECIMAL(5,2), ok BOOLEAN, d DATE, ts TIMESTAMP, r DOUBLE)"));
      assertEquals(2, statement.executeUpdate("INSERT INTO typed VALUES (7, 'seven', 7.25, TRUE, DATE '2024-03-01', "
          + "TIMESTAMP '2024-03-01 10:11:12.5', 0.5), (8, NULL, NULL, NULL, NULL, NULL, NULL)"));

      ResultSet rs = statement.executeQuery("SELECT * FROM typed ORDER BY id");
      ResultSetMetaData md = rs.getMetaData();
      // The metadata is read before any row: the label is the lowercase column name, DECIMAL maps
      // to Types.DECIMAL, the type name stays lowercase, and NOT NULL on id makes column 1
      // columnNoNulls.
      assertEquals(7, md.getColumnCount());
      assertEquals("name", md.getColumnLabel(2));
      assertEquals(Types.DECIMAL, md.getColumnType(3));
      assertEquals("timestamp", md.getColumnTypeName(6));
      assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));

      assertTrue(rs.next());
      assertEquals(7L, rs.getLong("id"));
      // getObject on a BIGINT column yields a Long, so it equals 7L.
      assertEquals(7L, rs.getObject(1));
      assertEquals("seven", rs.getString(2));
      assertEquals(new BigDecimal("7.25"), rs.getBigDecimal("price"));
      assertTrue(rs.getBoolean(4));
      assertEquals(Date.valueOf("2024-03-01"), rs.getDate(5));
      assertEquals(Timestamp.valueOf("2024-03-01 10:11:12.5"), rs.getTimestamp("ts"));
      assertEquals(0.5, rs.getDouble(7));
      // Reading 'seven' as an int fails with an SQLException whose message quotes the value it
      // could not convert.
      SQLException conversion = assertThrows(SQLException.class, () -> rs.getInt(2));
      assertTrue(conversion.getMessage().contains("'seven'"), conversion.getMessage());

      assertTrue(rs.next());
      assertNull(rs.getString(2));
      assertTrue(rs.wasNull());
      // SQL NULL reads as the primitive default (0, false) and sets wasNull, which is checked
      // after each getter because it only reflects the last read.
      assertEquals(0, rs.getInt(3));
      assertTrue(rs.wasNull());
      assertFalse(rs.getBoolean(4));
      assertNull(rs.getTimestamp(6));
      assertFalse(rs.next());
    }
  }

  @Test
  void readsMoreRowsThanTheFetchSizeInOrderRequestingAPageAtATime() throws SQLException {
    try (AthenaConnection connection = connect("FetchSize=3;OutputLocation=s3://results/jdbc");
         Statement statement = connection.createStatement()) {
      // setMaxRows(9) caps the ten generated rows at nine. With FetchSize=3 those rows span more
      // than one page and must still arrive in ORDER BY order.
      statement.setMaxRows(9);
      ResultSet rs = statement.executeQuery("SELECT \"X\" FROM SYSTEM_RANGE(1, 10) ORDER BY 1");
      List<Long> values = new ArrayList<>();
      while (rs.next()) {
        values.add(rs.getLong(1));
      }
      assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L), values);
    }

    // One integer column is the only metadata AthenaResultSet gets for the rows the publisher
    // below emits.
    ResultSetMetadata metadata = ResultSetMetadata.builder()
        .columnInfo(ColumnInfo.builder().name("n").type("integer").build()).build();
    List<Long> requests = new ArrayList<>();
    boolean[] cancelled = {false};
    // A synchronous publisher: each request(n) records n and at once emits n single-column rows
    // numbered from 0, so the requests list shows exactly how the result set pages.
    AsyncQueryResults results = new AsyncQueryResults() {
      @Override
      public void subscribe(Subscriber<? super String[]> subscriber) {
        subscriber.onSubscribe(new Subscription() {
          @Override
          public void request(long n) {
            requests.add(n);
            for (int i = 0; i < n; i++) {
              subscriber.onNext(new String[] {String.valueOf(i)});
            }
          }

          @Override
          public void cancel() {
            cancelled[0] = true;
          }
        });
      }

      @Override
      public QueryExecution queryExecution() {
        return null;
      }

      @Override
      public ResultSetMetadata resultSetMetadata() {
        return metadata;
      }

      @Override
      public long updateCount() {
        return 0;
      }
    };
    // The third argument, 2, is the page size that the recorded requests are checked against.
    ResultSet rs = new AthenaResultSet(results, null, 2, 0);
    for (int i = 0; i < 5; i++) {
      assertTrue(rs.next());
    }
    // Five rows in pages of 2: rows 1-2 come from the first request, rows 3-4 from the second, and
    // row 5 needs a third, giving exactly three requests of 2.
    assertEquals(List.of(2L, 2L, 2L), requests);
    rs.close();
    // Closing before the publisher is drained must cancel the subscription.
    assertTrue(cancelled[0]);
  }

  @Test
  void failuresAreSqlExceptions() throws SQLException {
    try (AthenaConnection connection = connect("")) {
      Statement statement = connection.createStatement();
      // A statement that returns no rows fails executeQuery, and a query that returns rows fails
      // executeUpdate.
      assertThrows(SQLException.class, () -> statement.executeQuery("CREATE TABLE no_rows (id INT)"));
      assertThrows(SQLException.class, () -> statement.executeUpdate("SELECT 1"));
      // Closing the connection inside the try also closes its statement, and the later close from
      // try-with-resources must not throw.
      connection.close();
      assertTrue(statement.isClosed());
      assertThrows(SQLException.class, () -> statement.execute("SELECT 1"));
      // isValid(0) reports false once the connection is closed, rather than throwing.
      assertFalse(connection.isValid(0));
    }
  }

  @Test
  void cancelAndTimeoutStopTheQuery() throws Exception {
    try (AthenaConnection connection = connect("")) {
      Statement statement = connection.createStatement();
      // The query runs on another thread because executeQuery blocks until the query ends. The
      // checked SQLException is wrapped so that join can rethrow it.
      CompletableFuture<ResultSet> running = CompletableFuture.supplyAsync(() -> {
        try {
          return statement.executeQuery(LONG_QUERY);
        } catch (SQLException e) {
          throw new CompletionException(e);
        }
      });
      // The pause gives the query time to start before cancel is sent.
      Thread.sleep(300);
      statement.cancel();
      // join wraps the failure in CompletionException, and its cause is the SQLException that
      // carries the cancellation reason.
      Throwable cancelled = assertThrows(CompletionException.class, running::join).getCause();
      assertTrue(cancelled.getMessage().contains("cancelled: Query cancelled by user"), cancelled.getMessage());

      // A one-second timeout on the same statement ends the long query with SQLTimeoutException, a
      // subtype callers can tell apart from other failures.
      statement.setQueryTimeout(1);
      assertThrows(SQLTimeoutException.class, () -> statement.executeQuery(LONG_QUERY));
    }
  }
}
