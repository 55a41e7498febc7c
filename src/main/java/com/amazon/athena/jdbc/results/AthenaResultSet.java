package com.amazon.athena.jdbc.results;

import com.amazon.athena.client.results.AsyncQueryResults;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * The rows of a query, requested from its results a fetch size at a time as they are read; at most
 * maxRows of them (0: all). Closing it cancels the subscription.
 */
public class AthenaResultSet extends AthenaResultSetBase implements Subscriber<String[]> {
  private static final Object END = new Object();

  private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
  private final CompletableFuture<Subscription> subscription = new CompletableFuture<>();
  private final long maxRows;
  private long rowsRead;
  private long outstanding;
  private boolean ended;
  private String[] current;

  public AthenaResultSet(AsyncQueryResults results, Statement statement, int fetchSize, long maxRows)
      throws SQLException {
    super(results.resultSetMetadata(), statement);
    setFetchSize(fetchSize);
    this.maxRows = maxRows;
    results.subscribe(this);
  }

  @Override
  protected boolean advance() throws SQLException {
    if (!ended && maxRows > 0 && rowsRead >= maxRows) {
      end();
    }
    if (ended) {
      return false;
    }
    try {
      if (outstanding == 0) {
        outstanding = Math.max(1, getFetchSize());
        subscription.join().request(outstanding);
      }
      Object item = received.take();
      if (item == END) {
        ended = true;
        return false;
      }
      if (item instanceof Throwable) {
        ended = true;
        throw new SQLException("Could not read the query results: " + ((Throwable) item).getMessage(), (Throwable) item);
      }
      outstanding--;
      rowsRead++;
      current = (String[]) item;
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new SQLException("Interrupted while waiting for rows", e);
    }
  }

  @Override
  protected String currentValue(int columnIndex) {
    return columnIndex <= current.length ? current[columnIndex - 1] : null;
  }

  private void end() {
    ended = true;
    subscription.thenAccept(Subscription::cancel);
  }

  @Override
  public void close() throws SQLException {
    if (!ended) {
      end();
    }
    super.close();
  }

  @Override
  public void onSubscribe(Subscription subscription) {
    this.subscription.complete(subscription);
  }

  @Override
  public void onNext(String[] row) {
    received.add(row);
  }

  @Override
  public void onError(Throwable error) {
    received.add(error);
  }

  @Override
  public void onComplete() {
    received.add(END);
  }
}
