package com.amazon.athena.client.results;

import com.amazon.athena.client.results.parsing.AthenaCsvParser;
import com.amazon.athena.client.results.parsing.AthenaTabSeparatedParser;
import com.amazon.athena.client.results.parsing.ResultRowsParser;
import com.amazon.athena.client.results.parsing.metadata.MetadataFetcher;
import com.amazon.athena.client.results.parsing.metadata.S3MetadataFetcher;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * Creates the parsers and metadata fetchers of query results, and holds the fetch size they page
 * with.
 */
public class ResultParserFactory {
    /**
     * Every parser and result set built from this factory pages with this size.
     */
    private final int fetchSize;

    public ResultParserFactory(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    /**
     * Loads the ".metadata" object beside the result; with validateAccess, a parallel read of the
     * same object must also not fail other than with "not found".
     */
    public MetadataFetcher getS3MetadataFetcher(AthenaAsyncClient athenaClient,
                                                S3AsyncClient s3Client,
                                                QueryExecution queryExecution,
                                                boolean validateAccess) {
        // The plain fetcher is built first; with validateAccess it is wrapped, not replaced.
        final MetadataFetcher fetcher = new S3MetadataFetcher(s3Client, queryExecution, true);
        return validateAccess
                ? S3MetadataFetcher.createAccessValidatingS3MetadataFetcher(s3Client, queryExecution, fetcher)
                : fetcher;
    }

    /** A new parser per call, since parsers keep state across chunks. */
    public ResultRowsParser createS3ResultRowsParser(QueryExecution queryExecution, int columnCount) {
        // Chosen by the output file's suffix: ".txt" gives the tab separated parser, anything else
        // the CSV one. columnCount comes from the metadata.
        return ResultFormatHelper.isPlainTextResult(queryExecution)
                ? new AthenaTabSeparatedParser(columnCount)
                : new AthenaCsvParser(columnCount);
    }
}
