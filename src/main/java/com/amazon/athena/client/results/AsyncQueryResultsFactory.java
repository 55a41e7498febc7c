package com.amazon.athena.client.results;

import java.util.concurrent.CompletionStage;

import software.amazon.awssdk.services.athena.model.QueryExecution;

/**
 * Makes the results of a finished query available; a failed stage tells the caller to try
 * another way of fetching them.
 */
public interface AsyncQueryResultsFactory {
    /**
     * Only a QueryExecutionException in the failed stage makes QueryRunner try the next fetcher.
     */
    CompletionStage<AsyncQueryResults> create(QueryExecution queryExecution);
}
