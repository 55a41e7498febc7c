package com.amazon.athena.client.results;

import java.util.List;

import lombok.Value;

import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * One page of results: the columns, the update count, the rows, and the token of the next page
 * (null on the last page).
 */
@Value
public class ResultPage {
    ResultSetMetadata resultSetMetadata;
    Long updateCount;
    List<String[]> rows;
    /**
     * Null on the last page. The stream completes once its rows run out.
     */
    String nextToken;
}
