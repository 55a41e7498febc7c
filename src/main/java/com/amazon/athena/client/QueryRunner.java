package com.amazon.athena.client;

import com.amazon.athena.client.error.QueryExecutionException;
import com.amazon.athena.client.results.AsyncQueryResults;
import com.amazon.athena.client.results.AsyncQueryResultsFactory;
import com.amazon.athena.client.results.GetQueryResultsQueryResultsFactory;
import com.amazon.athena.client.results.GetQueryResultsStreamQueryResultsFactory;
import com.amazon.athena.client.results.ResultParserFactory;
import com.amazon.athena.client.results.S3StreamingQueryResultsFactory;
import com.amazon.athena.jdbc.configuration.ConnectionConfiguration;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.EncryptionConfiguration;
import software.amazon.awssdk.services.athena.model.EncryptionOption;
import software.amazon.awssdk.services.athena.model.GetQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.QueryExecutionContext;
import software.amazon.awssdk.services.athena.model.ResultConfiguration;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.StopQueryExecutionRequest;

/**
 * Runs queries with the settings of one connection: starts a query, waits until it ends, stops it,
 * and makes its results available through the fetcher the ResultFetcher parameter names. Failed
 * Athena calls surface as unchecked exceptions (a CompletionException wraps the call's own).
 */
public class QueryRunner {
    /** The fetchers in fall-back order; "auto" is the first. */
    private static final List<String> FETCHERS = List.of("S3", "GetQueryResultsStream", "GetQueryResults");
    /**
     * Shared by every runner. Page requests of the GetQueryResultsStream fetcher block a thread of
     * this pool while they run.
     */
    private static final Executor EXECUTOR = ForkJoinPool.commonPool();
    /**
     * Upper bound of the status poll interval. The wait doubles from 5 ms: 5, 10, 20, ..., 640,
     * then 1000 ms.
     */
    private static final long MAX_POLL_INTERVAL_MILLIS = 1000;

    private final ConnectionConfiguration configuration;

    public QueryRunner(ConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    private AthenaAsyncClient athena() {
        return configuration.getAthenaSdkClient();
    }

    /**
     * Bounds every Athena call by ApiRequestTimeout. A timeout or a failed call reaches the caller
     * as a CompletionException around the cause.
     */
    private <T> T join(CompletableFuture<T> call) {
        return call.orTimeout(configuration.getApiRequestTimeout().toMillis(), TimeUnit.MILLISECONDS).join();
    }

    /** Starts the query text as given in the catalog and database; returns the query execution id. */
    public String start(String queryText, String catalog, String database) {
        final StartQueryExecutionRequest.Builder request = StartQueryExecutionRequest.builder()
                .queryString(queryText)
                .queryExecutionContext(QueryExecutionContext.builder().catalog(catalog).database(database).build())
                .workGroup(configuration.getWorkGroup());
        // With neither an output location nor an encryption option, no result configuration is
        // sent. An option name that is not an EncryptionOption constant makes valueOf throw
        // IllegalArgumentException.
        if (configuration.getOutputLocation().isPresent() || configuration.getOutputEncryptionOption().isPresent()) {
            request.resultConfiguration(ResultConfiguration.builder()
                    .outputLocation(configuration.getOutputLocation().orElse(null))
                    .encryptionConfiguration(configuration.getOutputEncryptionOption()
                            .map(option -> EncryptionConfiguration.builder()
                                    .encryptionOption(EncryptionOption.valueOf(option))
                                    .kmsKey(configuration.getOutputEncryptionKmsKey().orElse(null))
                                    .build())
                            .orElse(null))
                    .build());
        }
        return join(athena().startQueryExecution(request.build())).queryExecutionId();
    }

    /**
     * Polls until the query has ended.
     *
     * @param timeout null to wait as long as it runs; when it passes, the query is stopped
     * @throws QueryExecutionException the query failed or was cancelled; the message carries the reason
     */
    public QueryExecution await(String queryExecutionId, Duration timeout) throws InterruptedException, TimeoutException {
        // The deadline is tested by difference below, which stays correct when nanoTime values
        // wrap.
        final long deadline = timeout == null ? Long.MAX_VALUE : System.nanoTime() + timeout.toNanos();
        long pollInterval = 5;
        while (true) {
            final QueryExecution queryExecution = join(athena().getQueryExecution(
                    GetQueryExecutionRequest.builder().queryExecutionId(queryExecutionId).build())).queryExecution();
            // Any other state keeps polling until the deadline.
            switch (queryExecution.status().state()) {
                case SUCCEEDED:
                    return queryExecution;
                case FAILED:
                case CANCELLED:
                    // E.g. "Query abc failed: <reason>"; the state name is lower-cased with the
                    // root locale.
                    throw new QueryExecutionException(queryExecution, String.format("Query %s %s: %s", queryExecutionId,
                            queryExecution.status().state().name().toLowerCase(Locale.ROOT),
                            queryExecution.status().stateChangeReason()));
                default:
            }
            // The status is read before this check, so a query that succeeds at the deadline still
            // returns. If stop fails, its error is thrown instead of the TimeoutException; the
            // message truncates to whole seconds.
            if (System.nanoTime() - deadline > 0) {
                stop(queryExecutionId);
                throw new TimeoutException(String.format("Query %s did not end within %d seconds, it was stopped",
                        queryExecutionId, timeout.getSeconds()));
            }
            // An interrupt ends the wait with InterruptedException and leaves the query running.
            Thread.sleep(pollInterval);
            pollInterval = Math.min(pollInterval * 2, MAX_POLL_INTERVAL_MILLIS);
        }
    }

    public void stop(String queryExecutionId) {
        join(athena().stopQueryExecution(StopQueryExecutionRequest.builder().queryExecutionId(queryExecutionId).build()));
    }

    /**
     * The results of a finished query, paged by fetchSize rows, through the configured fetcher; when a
     * fetcher refuses (a QueryExecutionException, e.g. S3 streaming without an output location), the
     * next one takes over.
     */
    public CompletionStage<AsyncQueryResults> results(QueryExecution queryExecution, int fetchSize) {
        final int first = firstFetcher(configuration.getResultFetcher());
        CompletionStage<AsyncQueryResults> results = factory(first, fetchSize).create(queryExecution);
        // A later fetcher is tried only when every one before it failed with a
        // QueryExecutionException. Naming GetQueryResults leaves no fall-back.
        for (int i = first + 1; i < FETCHERS.size(); i++) {
            final AsyncQueryResultsFactory next = factory(i, fetchSize);
            // handle yields a stage of a stage, which thenCompose flattens. Any other error passes
            // on and skips the remaining fetchers.
            results = results.handle((created, error) -> error == null ? CompletableFuture.completedFuture(created)
                    : unwrap(error) instanceof QueryExecutionException ? next.create(queryExecution)
                    : CompletableFuture.<AsyncQueryResults>failedFuture(error))
                    .thenCompose(stage -> stage);
        }
        return results;
    }

    /**
     * The position in the fall-back order of the fetcher that a ResultFetcher value names.
     *
     * @throws IllegalArgumentException the value names no fetcher
     */
    public static int firstFetcher(String name) {
        // Matching ignores case, and "auto" starts with S3 streaming. A null name throws
        // NullPointerException.
        int first = name.equalsIgnoreCase("auto") ? 0 : -1;
        for (int i = 0; i < FETCHERS.size() && first < 0; i++) {
            first = FETCHERS.get(i).equalsIgnoreCase(name) ? i : -1;
        }
        if (first < 0) {
            throw new IllegalArgumentException(String.format("Invalid value for ResultFetcher: \"%s\", expected auto, %s",
                    name, String.join(", ", FETCHERS)));
        }
        return first;
    }

    /**
     * Indexes follow FETCHERS; any index of 2 or more builds the GetQueryResults fetcher.
     */
    private AsyncQueryResultsFactory factory(int index, int fetchSize) {
        switch (index) {
            case 0:
                return new S3StreamingQueryResultsFactory(athena(), configuration.getS3SdkClient(), EXECUTOR,
                        new ResultParserFactory(fetchSize), false);
            case 1:
                return new GetQueryResultsStreamQueryResultsFactory(configuration.getAthenaStreamingSdkClient(), EXECUTOR,
                        fetchSize);
            default:
                return new GetQueryResultsQueryResultsFactory(athena(), fetchSize);
        }
    }

    /** The failure of a call, without the CompletionException that joining wraps it in. */
    public static Throwable unwrap(Throwable error) {
        // Strips one level only, and keeps a CompletionException that has no cause.
        return error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
    }
}
