/*
 * Turns a query's execution record into asynchronous results that stream rows from the S3 output
 * location. create first rejects two kinds of record, returning a failed future rather than
 * throwing: those with no output location and those that used client-side KMS encryption, since
 * both rule out reading the result object directly. Otherwise it starts the metadata fetch from
 * the parser factory's fetcher. When that response arrives, it builds S3V2StreamingQueryResults
 * from the response's result set metadata and update count, sharing this factory's S3 client and
 * parser factory.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.error.QueryExecutionException;
import com.amazon.athena.client.results.parsing.metadata.MetadataFetcher;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.EncryptionOption;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.utils.CompletableFutureUtils;

@SuppressWarnings("WeakerAccess")
public class S3StreamingQueryResultsFactory implements AsyncQueryResultsFactory {
    private final AthenaAsyncClient athenaClient;
    private final S3AsyncClient s3Client;
    private final int fetchSize;
    private final ResultParserFactory resultParserFactory;
    /**
     * Passed through to the parser factory when the metadata fetcher is chosen; this class itself
     * does not branch on it.
     */
    private final boolean alwaysValidateMetadataAccess;
    private final Executor executor;

    public S3StreamingQueryResultsFactory(AthenaAsyncClient athenaClient,
                                          S3AsyncClient s3Client,
                                          Executor executor,
                                          ResultParserFactory resultParserFactory,
                                          boolean alwaysValidateMetadataAccess) {
        this.athenaClient = athenaClient;
        this.s3Client = s3Client;
        this.executor = executor;
        this.fetchSize = resultParserFactory.getFetchSize();
        this.resultParserFactory = resultParserFactory;
        this.alwaysValidateMetadataAccess = alwaysValidateMetadataAccess;
    }

    @Override
    public CompletionStage<AsyncQueryResults> create(QueryExecution queryMetadata) {
        // Both a missing result configuration and a configuration without an output location end
        // here. The error is carried in the returned stage, so callers see it the same way as a
        // later metadata failure, and no S3 or Athena request is made.
        if (queryMetadata.resultConfiguration() == null ||
            queryMetadata.resultConfiguration().outputLocation() == null) {
            return CompletableFutureUtils.failedFuture(new QueryExecutionException(queryMetadata,
                                                                                   "Cannot stream results from S3 because no output location was found - if you " +
                                                                                   "are using a workgroup with managed storage configured, use the " +
                                                                                   "GetQueryResultsStream or GetQueryResults fetcher"));
        }
        // Only CSE_KMS is refused; any other encryption option, or no encryption configuration at
        // all, falls through to streaming.
        if (queryMetadata.resultConfiguration() != null &&
            queryMetadata.resultConfiguration().encryptionConfiguration() != null &&
            queryMetadata.resultConfiguration().encryptionConfiguration().encryptionOption().equals(EncryptionOption.CSE_KMS)) {
            return CompletableFutureUtils.failedFuture(new QueryExecutionException(queryMetadata,
                                                                                   "Cannot stream results from S3 because the CSE KMS encryption option was used " +
                                                                                   "- use the GetQueryResultsStream or GetQueryResults fetcher"));
        }

        // Always fetch the metadata and check for success.
        MetadataFetcher metadataFetcher = resultParserFactory.getS3MetadataFetcher(athenaClient,
                                                                                   s3Client,
                                                                                   queryMetadata,
                                                                                   alwaysValidateMetadataAccess);
        CompletableFuture<GetQueryResultsResponse> pendingResponseMetadata = metadataFetcher.fetchMetadata();

        // Only the column metadata and update count of the metadata response are kept; rows are
        // read later by the streaming results from S3, not taken from this response. If the
        // metadata future fails, the lambda never runs and the returned stage completes with that
        // failure.
        return pendingResponseMetadata
                .thenApply(responseMetadata -> new S3V2StreamingQueryResults(s3Client,
                                                                           queryMetadata,
                                                                           responseMetadata.resultSet()
                                                                                           .resultSetMetadata(),
                                                                           responseMetadata.updateCount(),
                                                                           resultParserFactory));
    }
}
