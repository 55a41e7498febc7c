/*
 * Feeds the GetQueryResultsStream API into PagedQueryResults. The streaming client call returns an
 * input stream directly rather than a future, so each page's request and parsing run together
 * inside supplyAsync on the given executor. A parser built once with the fetch size and a metadata
 * parser turns each stream into a ResultPage. A ParseException becomes a QueryResultException that
 * carries the query execution, so a failed page surfaces through the returned stage.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.error.QueryResultException;
import com.amazon.athena.client.results.parsing.GetQueryResultsStreamResponseParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamMetadataParser;

import java.text.ParseException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athenastreaming.AthenaStreamingClient;
import software.amazon.awssdk.services.athenastreaming.model.GetQueryResultsStreamRequest;
import software.amazon.awssdk.services.athenastreaming.model.GetQueryResultsStreamResponse;

/**
 * Builds results read page by page through the GetQueryResultsStream API, fetchSize rows per page;
 * each page is requested and parsed on the executor.
 */
public class GetQueryResultsStreamQueryResultsFactory implements AsyncQueryResultsFactory {
    private final AthenaStreamingClient streamingClient;
    private final Executor executor;
    private final int fetchSize;
    private final GetQueryResultsStreamResponseParser parser;

    public GetQueryResultsStreamQueryResultsFactory(AthenaStreamingClient streamingClient, Executor executor,
                                                    int fetchSize) {
        this.streamingClient = streamingClient;
        this.executor = executor;
        this.fetchSize = fetchSize;
        this.parser = new GetQueryResultsStreamResponseParser(fetchSize, new GetQueryResultsStreamMetadataParser());
    }

    @Override
    public CompletionStage<AsyncQueryResults> create(QueryExecution queryExecution) {
        // The token is null for the first page. The call blocks the executor thread until the
        // response stream is open.
        return PagedQueryResults.create(queryExecution, token -> CompletableFuture.supplyAsync(() -> {
            final ResponseInputStream<GetQueryResultsStreamResponse> page = streamingClient.getQueryResultsStream(
                    GetQueryResultsStreamRequest.builder()
                            .queryExecutionId(queryExecution.queryExecutionId())
                            .maxResults(fetchSize)
                            .nextToken(token)
                            .build());
            // ParseException is checked and cannot leave the supplier, so it is rethrown
            // unchecked. supplyAsync then completes the stage exceptionally with it inside a
            // CompletionException, which PagedQueryResults.onPage unwraps and passes on unchanged.
            try {
                return parser.parse(page);
            } catch (ParseException e) {
                throw new QueryResultException(queryExecution, e.getMessage(), e);
            }
        }, executor));
    }
}
