package com.amazon.athena.client.results;

import org.reactivestreams.Publisher;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * The results of a finished query: its columns, its update count, and its rows, published as
 * String arrays (null for a missing value).
 */
public interface AsyncQueryResults extends Publisher<String[]> {
    QueryExecution queryExecution();

    ResultSetMetadata resultSetMetadata();

    /**
     * The count a statement reported. Paged results give 0 when the first page carries none.
     */
    long updateCount();
}
