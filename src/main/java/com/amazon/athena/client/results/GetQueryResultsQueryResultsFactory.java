/*
 * Feeds the GetQueryResults API into PagedQueryResults. The page function sends one request per
 * page token, with maxResults set to fetchSize. It turns each response into a ResultPage by
 * reading the column metadata from it and parsing each row into a String array sized to the column
 * count. A single parser instance serves all pages of all queries created by this factory.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.results.parsing.GetQueryResultsParser;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsMetadataParser;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Builds results read page by page through the GetQueryResults API, fetchSize rows per page.
 */
public class GetQueryResultsQueryResultsFactory implements AsyncQueryResultsFactory {
    private final AthenaAsyncClient athenaClient;
    private final int fetchSize;
    private final GetQueryResultsParser parser = new GetQueryResultsParser(new GetQueryResultsMetadataParser());

    public GetQueryResultsQueryResultsFactory(AthenaAsyncClient athenaClient, int fetchSize) {
        this.athenaClient = athenaClient;
        this.fetchSize = fetchSize;
    }

    @Override
    public CompletionStage<AsyncQueryResults> create(QueryExecution queryExecution) {
        // PagedQueryResults calls this with a null token for the first page and afterwards with
        // each page's nextToken.
        return PagedQueryResults.create(queryExecution, token -> athenaClient.getQueryResults(GetQueryResultsRequest.builder()
                        .queryExecutionId(queryExecution.queryExecutionId())
                        .maxResults(fetchSize)
                        .nextToken(token)
                        .build())
                .thenApply(response -> {
                    // Metadata is read from every page, and each row is parsed against that page's
                    // column count.
                    final ResultSetMetadata metadata = parser.getMetadataParser().getMetadata(response);
                    final List<String[]> rows = response.resultSet().rows().stream()
                            .map(row -> parser.parse(row, metadata.columnInfo().size()))
                            .collect(Collectors.toList());
                    // A null nextToken marks the last page and ends paging. The update count
                    // passes through unchanged and may be null.
                    return new ResultPage(metadata, response.updateCount(), rows, response.nextToken());
                }));
    }
}
