package com.amazon.athena.jdbc.support;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import software.amazon.awssdk.utils.Pair;

/**
 * An iterator over the items of a paged listing: a page is loaded when the buffered one is read;
 * an empty next token marks the last page. A failed page is an {@link UncheckedSQLException} whose
 * SQLException has the service's exception as its cause.
 */
public abstract class PaginatingIteratorBase<T> implements Iterator<T> {
  private final Duration requestTimeout;
  private Optional<String> nextToken = Optional.empty();
  /** The buffered page; null before the first load. */
  protected List<T> currentPage;
  /** The index of the last item returned from currentPage. */
  protected int currentIndex = -1;
  /** The buffered page is the last one. */
  protected boolean exhausted;

  protected PaginatingIteratorBase(Duration requestTimeout) {
    this.requestTimeout = requestTimeout;
  }

  /** Requests the page that the token names; an empty token requests the first page. */
  protected abstract CompletableFuture<Pair<List<T>, Optional<String>>> loadNextPage(Optional<String> nextToken);

  /** Loads the next page into currentPage; after the last page, a new listing starts at its first page. */
  protected void loadNextPage() {
    Pair<List<T>, Optional<String>> page;
    try {
      // Once the last page is buffered, the token is set aside, so another load starts the listing
      // again from its first page.
      page = loadNextPage(exhausted ? Optional.empty() : nextToken)
          .get(requestTimeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      // The service's exception becomes the SQLException's cause, as the class comment promises.
      Throwable cause = e.getCause();
      throw new UncheckedSQLException(new SQLException(cause.getMessage(), cause));
    } catch (TimeoutException e) {
      // Only this wait is bounded; the pending future is not cancelled here.
      throw new UncheckedSQLException(new SQLException("No page within " + requestTimeout, e));
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up still see the interrupt.
      Thread.currentThread().interrupt();
      throw new UncheckedSQLException(new SQLException("Interrupted while loading a page", e));
    }
    currentPage = page.left();
    // The next read takes index 0 of the new page.
    currentIndex = -1;
    nextToken = page.right();
    exhausted = nextToken.isEmpty();
  }

  @Override
  public boolean hasNext() {
    // Loops because a page can come back empty while a token remains; such pages are skipped. A
    // null currentPage means nothing is loaded yet, whatever exhausted holds.
    while (currentPage == null || currentIndex + 1 >= currentPage.size()) {
      // Stops only after a page is loaded, so a new iterator always requests its first page.
      if (currentPage != null && exhausted) {
        return false;
      }
      loadNextPage();
    }
    return true;
  }

  @Override
  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return currentPage.get(++currentIndex);
  }
}
