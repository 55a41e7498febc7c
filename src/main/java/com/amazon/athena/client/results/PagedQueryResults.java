/*
 * Pages through results by token and turns them into a Reactive Streams publisher. create fetches
 * the first page and keeps it. Each subscribe gets its own PageSubscription, which starts from
 * that first page's rows and token, so every subscriber reads the later pages again on its own. A
 * subscription counts demand and hands out rows synchronously in drain. When a page runs out while
 * demand is left, drain starts one asynchronous fetch, and onPage installs the new page and drains
 * again. Fields are guarded by the subscription's monitor, while subscriber callbacks run outside
 * it.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.error.QueryResultException;

import java.util.Iterator;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.StatementType;

/**
 * Results read from an Athena API one page at a time, by page token; the metadata and update count
 * come from the first page, and the header row a SELECT has on its first page is skipped. A page is
 * fetched only when rows are requested and the previous page is used up.
 */
class PagedQueryResults implements AsyncQueryResults {
    private final QueryExecution queryExecution;
    private final ResultPage firstPage;
    private final Function<String, CompletionStage<ResultPage>> pageFetcher;

    private PagedQueryResults(QueryExecution queryExecution, ResultPage firstPage,
                              Function<String, CompletionStage<ResultPage>> pageFetcher) {
        this.queryExecution = queryExecution;
        this.firstPage = firstPage;
        this.pageFetcher = pageFetcher;
    }

    /** Fetches the first page (token null); the fetcher completes with the page of a token. */
    static CompletionStage<AsyncQueryResults> create(QueryExecution queryExecution,
                                                     Function<String, CompletionStage<ResultPage>> pageFetcher) {
        // A failed first page fails the returned stage before any subscriber exists.
        return pageFetcher.apply(null).thenApply(page -> new PagedQueryResults(queryExecution, page, pageFetcher));
    }

    @Override
    public QueryExecution queryExecution() {
        return queryExecution;
    }

    @Override
    public ResultSetMetadata resultSetMetadata() {
        return firstPage.getResultSetMetadata();
    }

    @Override
    public long updateCount() {
        // An absent update count is reported as 0.
        return firstPage.getUpdateCount() == null ? 0 : firstPage.getUpdateCount();
    }

    @Override
    public void subscribe(Subscriber<? super String[]> subscriber) {
        final PageSubscription subscription = new PageSubscription(subscriber);
        // Nothing is delivered until the subscriber calls request.
        subscriber.onSubscribe(subscription);
    }

    private final class PageSubscription implements Subscription {
        private final Subscriber<? super String[]> subscriber;
        private Iterator<String[]> rows;
        private String nextToken;
        private long demand;
        private boolean fetching;
        private boolean emitting;
        private boolean done;

        private PageSubscription(Subscriber<? super String[]> subscriber) {
            this.subscriber = subscriber;
            this.rows = firstPage.getRows().iterator();
            this.nextToken = firstPage.getNextToken();
            // Only a DML SELECT gets its first row dropped, and only from the first page; pages
            // installed by onPage are delivered whole.
            final boolean hasHeaderRow = queryExecution.statementType() == StatementType.DML
                    && "SELECT".equals(queryExecution.substatementType());
            if (hasHeaderRow && rows.hasNext()) {
                rows.next();
            }
        }

        @Override
        public void request(long count) {
            // A non-positive count ends the subscription with onError instead of throwing back to
            // the caller.
            if (count <= 0) {
                fail(new IllegalArgumentException("Requested " + count + " rows, the count must be positive"));
                return;
            }
            synchronized (this) {
                // A sum past Long.MAX_VALUE wraps negative and is capped. For example, demand
                // Long.MAX_VALUE - 1 plus 5 becomes Long.MAX_VALUE.
                demand = demand + count < 0 ? Long.MAX_VALUE : demand + count;
            }
            drain();
        }

        @Override
        public synchronized void cancel() {
            // Only sets the flag. A fetch already in flight still completes, but its drain sees
            // done and delivers nothing.
            done = true;
        }

        /** Delivers rows while they are requested and at hand; starts the next page's fetch when needed. */
        private void drain() {
            synchronized (this) {
                // A nested call from onNext, or a call from another thread, returns at once. The
                // running loop re-reads demand under the lock on every pass, so it picks up the
                // added count.
                if (emitting) {
                    return;
                }
                emitting = true;
            }
            while (true) {
                String[] row = null;
                final String token;
                synchronized (this) {
                    // Pauses when the subscription is finished, a page is in flight, or nothing is
                    // requested. Clearing emitting lets a later request or onPage resume the loop.
                    if (done || fetching || demand == 0) {
                        emitting = false;
                        return;
                    }
                    if (rows.hasNext()) {
                        row = rows.next();
                        demand--;
                        token = null;
                    } else if (nextToken == null) {
                        done = true;
                        emitting = false;
                        token = null;
                    } else {
                        // emitting is cleared before the fetch starts, because whenComplete may
                        // call onPage on this same thread when the stage has already completed,
                        // and that call must be able to enter drain.
                        fetching = true;
                        emitting = false;
                        token = nextToken;
                    }
                }
                // Subscriber calls happen outside the lock, so request or cancel from other
                // threads is not held up while the subscriber runs.
                if (row != null) {
                    subscriber.onNext(row);
                } else if (token == null) {
                    subscriber.onComplete();
                    return;
                } else {
                    pageFetcher.apply(token).whenComplete(this::onPage);
                    return;
                }
            }
        }

        private void onPage(ResultPage page, Throwable error) {
            if (error != null) {
                // Unwraps the CompletionException that supplyAsync and similar stages add. A
                // QueryResultException passes through unchanged, and any other failure is wrapped
                // in one with its message.
                final Throwable cause = error instanceof CompletionException && error.getCause() != null
                        ? error.getCause() : error;
                fail(cause instanceof QueryResultException ? cause : new QueryResultException(queryExecution,
                        String.format("Could not load query results: %s", cause.getMessage()), cause));
                return;
            }
            synchronized (this) {
                rows = page.getRows().iterator();
                nextToken = page.getNextToken();
                fetching = false;
            }
            drain();
        }

        private void fail(Throwable error) {
            synchronized (this) {
                // Ensures onError fires at most once, and never after onComplete or cancel.
                if (done) {
                    return;
                }
                done = true;
            }
            subscriber.onError(error);
        }
    }
}
