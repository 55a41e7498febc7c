/*
 * Loads the metadata file that sits next to a query's S3 result object, whose key is the output
 * key with ".metadata" appended, and turns it into a GetQueryResultsResponse. Each fetchMetadata
 * call downloads the whole file and parses it when parseContents is set; otherwise the download
 * serves only as an access check and the future completes with null. The static factory pairs such
 * an access check with another fetcher and yields that fetcher's result unless the check failed
 * with something other than a 404.
 */
package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.client.error.QueryResultException;
import com.amazon.athena.client.results.AthenaMetadataParser;
import com.amazon.athena.client.results.S3UriHelper;
import com.amazon.athena.logging.AthenaLogger;

import java.text.ParseException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.utils.CompletableFutureUtils;
import software.amazon.awssdk.utils.Pair;

public class S3MetadataFetcher implements MetadataFetcher {
    private static final AthenaLogger logger = AthenaLogger.of(S3MetadataFetcher.class);

    private final S3AsyncClient s3Client;
    private final QueryExecution queryMetadata;
    /**
     * When false, the object is still downloaded but its bytes are discarded and the result is
     * null, so only reachability is tested.
     */
    private final boolean parseContents;
    private final AthenaMetadataParser metadataParser;

    public S3MetadataFetcher(S3AsyncClient s3Client, QueryExecution queryMetadata, boolean parseContents) {
        this.s3Client = s3Client;
        this.queryMetadata = queryMetadata;
        this.parseContents = parseContents;
        this.metadataParser = new AthenaMetadataParser();
    }

    /**
     * Both fetchMetadata calls happen here, at creation, rather than when the returned fetcher is
     * invoked. The returned lambda only chains onto these two futures, so calling it repeatedly
     * issues no new requests.
     */
    public static MetadataFetcher createAccessValidatingS3MetadataFetcher(S3AsyncClient s3Client,
                                                                          QueryExecution queryMetadata,
                                                                          MetadataFetcher wrappedFetcher) {
        // We don't need to parse the contents, we just want to make sure that the client can access the file.
        MetadataFetcher accessValidatingFetcher = new S3MetadataFetcher(s3Client, queryMetadata, false);
        CompletableFuture<GetQueryResultsResponse> accessCheck = accessValidatingFetcher.fetchMetadata();

        CompletableFuture<GetQueryResultsResponse> actualMetadata = wrappedFetcher.fetchMetadata();

        return () -> accessCheck
                .handle((result, error) -> { // Ignore the no such key error, but fail if we see others.
                    // A 404 only means the metadata object is absent, which this check does not
                    // count as an access failure; the wrapped fetcher's own future then decides
                    // the outcome. Any other error, such as a 403, fails the combined future and
                    // the wrapped result is not used.
                    if (error == null || isNoSuchKeyError(error)) {
                        return null;
                    }

                    // The lambda cannot throw checked exceptions, so non-runtime errors are
                    // wrapped. Runtime ones, including the CompletionException a failed download
                    // produces, are rethrown as they are.
                    if (error instanceof RuntimeException) {
                        throw (RuntimeException) error;
                    }
                    throw new CompletionException(error);
                })
                .thenCompose(ignored -> actualMetadata); // If access didnt fail, we made it here and can proceed.

    }

    /**
     * Walks the cause chain from the outer exception inward, so a 404 S3Exception nested under
     * wrapper exceptions still matches. The first S3Exception found decides: if it carries, say,
     * 403, the result is false even if a deeper cause has 404. A chain with no S3Exception gives
     * false.
     */
    private static boolean isNoSuchKeyError(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof S3Exception) {
                return ((S3Exception) t).statusCode() == 404;
            }
        }
        return false;
    }

    /**
     * Every call issues a fresh GET; nothing is cached between calls.
     */
    @Override
    public CompletableFuture<GetQueryResultsResponse> fetchMetadata() {
        // The actual data file lives in a bucket specified by the query location. The metadata file lives in the same
        // bucket but with the file name having ".metadata" appended - for example:
        //      data     "s3://<bucket>/<query-execution-id>.csv"
        //      metadata "s3://<bucket>/<query-execution-id>.csv.metadata"
        String outputLocation = queryMetadata.resultConfiguration().outputLocation();
        Optional<Pair<String, String>> bucketAndKey = S3UriHelper.toBucketAndKey(outputLocation);
        // An empty Optional means the output location could not be split into bucket and key. That
        // is reported as a failed future rather than thrown, so callers handle it the same way as
        // a failed download.
        if (bucketAndKey.isPresent()) {
            Pair<String, String> pair = bucketAndKey.get();
            String bucket = pair.left();
            String metadataKey = pair.right() + ".metadata";
            logger.debug("Query execution {} loading metadata from \"s3://{}/{}\"",
                         queryMetadata.queryExecutionId(),
                         bucket,
                         metadataKey);
            return loadResultMetadata(queryMetadata, bucket, metadataKey);
        } else {
            logger.warn("Query execution {} failed loading query result metadata, got an invalid output location: " +
                        "\"{}\"", queryMetadata.queryExecutionId(), outputLocation);

            return CompletableFutureUtils.failedFuture(new QueryResultException(queryMetadata,
                                                                                String.format("Invalid output " +
                                                                                              "location: " +
                                                                                              "\"%s\"",
                                                                                              outputLocation)));
        }
    }

    private CompletableFuture<GetQueryResultsResponse> loadResultMetadata(QueryExecution queryMetadata,
                                                                          String bucket,
                                                                          String metadataKey) {
        GetObjectRequest metadataRequest = GetObjectRequest.builder().bucket(bucket).key(metadataKey).build();

        // toBytes buffers the entire metadata object in memory before the next stage runs.
        return s3Client.getObject(metadataRequest, AsyncResponseTransformer.toBytes())
                .exceptionally(e -> {
                    // Runs only when the download fails and always rethrows, so the thenApply
                    // below is skipped. The caller then sees a QueryResultException built with the
                    // original error.
                    logger.warn(String.format("Query execution %s failed loading query result metadata from " +
                                              "\"s3://%s/%s\": %s",
                                              queryMetadata.queryExecutionId(),
                                              bucket,
                                              metadataKey, e.getMessage()), e);

                    throw new CompletionException(new QueryResultException(queryMetadata,
                                                                           String.format("Could not " +
                                                                                         "load query result metadata " +
                                                                                         "from " +
                                                                                         "\"s3://%s/%s\": %s",
                                                                                         bucket,
                                                                                         metadataKey,
                                                                                         e.getMessage()),
                                                                           e));
                })
                .thenApply(metadataResponse -> {
                    try {
                        logger.info("Query execution {} loaded query result metadata from \"s3://{}/{}\"",
                                    queryMetadata.queryExecutionId(),
                                    bucket,
                                    metadataKey);

                        // The null returned in the else branch is what the access-validating
                        // wrapper receives; its handle step ignores the value and looks only at
                        // whether this stage failed.
                        if (parseContents) {
                            GetQueryResultsResponse metadata = metadataParser.parse(metadataResponse.asByteBuffer());
                            logger.trace("Query execution {} loaded query result metadata: {}",
                                         queryMetadata.queryExecutionId(),
                                         metadata);

                            return metadata;
                        } else {
                            logger.trace("Query execution {} loaded query result metadata (parsing skipped, access " +
                                         "check only)", queryMetadata.queryExecutionId());
                            return null;
                        }
                    } catch (ParseException e) {
                        logger.warn("Query execution {} failed parsing metadata from \"s3://{}/{}\": {}",
                                    queryMetadata.queryExecutionId(),
                                    bucket,
                                    metadataKey,
                                    e.getMessage(),
                                    e);

                        // Parse failures are wrapped only in CompletionException, without a
                        // QueryResultException, unlike download failures above. Only
                        // ParseException is caught here, so other runtime exceptions from the
                        // parser propagate past this block.
                        throw new CompletionException(e);
                    }
                });
    }
}
