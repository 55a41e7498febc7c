package com.amazon.athena.client.results.parsing.metadata;

import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Reads the columns of a result from a GetQueryResults page.
 */
public class GetQueryResultsMetadataParser {
    public ResultSetMetadata getMetadata(GetQueryResultsResponse response) {
        return response.resultSet().resultSetMetadata();
    }
}
