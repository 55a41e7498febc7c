package com.amazon.athena.client.results.parsing.metadata;

import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;

/**
 * Loads the result set metadata and update count of a query, as a GetQueryResultsResponse
 * without rows.
 */
@FunctionalInterface
public interface MetadataFetcher {
    CompletableFuture<GetQueryResultsResponse> fetchMetadata();
}
