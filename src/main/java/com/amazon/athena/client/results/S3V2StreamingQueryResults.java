/*
 * Streams an Athena query's result object from S3 as rows of strings to a Reactive Streams
 * subscriber. Each subscribe call builds a wrapper that downloads the object with the async S3
 * client, feeds each byte chunk through a result-rows parser and forwards the parsed rows,
 * dropping a leading header row unless the format is plain text. The wrapper sits between the S3
 * publisher and the caller's subscriber. It tracks how many bytes were parsed and how many rows
 * are still owed. On a read timeout it starts a ranged download from that byte offset, keeping the
 * same parser. A missing object for statements that produce no output completes the stream empty.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.error.QueryResultException;
import com.amazon.athena.client.results.parsing.ResultRowsParser;
import com.amazon.athena.jdbc.support.UncheckedParseException;
import com.amazon.athena.logging.AthenaLogger;

import io.netty.handler.timeout.ReadTimeoutException;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.async.ResponsePublisher;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.StatementType;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.utils.Pair;
import software.amazon.awssdk.utils.internal.async.EmptySubscription;

class S3V2StreamingQueryResults implements AsyncQueryResults {
    private static final AthenaLogger logger = AthenaLogger.of(S3V2StreamingQueryResults.class);

    private final S3AsyncClient s3Client;
    private final QueryExecution queryExecution;
    private final String queryExecutionId; // Convenience, ID is used multiple times.
    private final ResultSetMetadata resultSetMetadata;
    private final Long updateCount;

    private final ResultParserFactory resultParserFactory;
    private final String bucket;
    private final String key;

    S3V2StreamingQueryResults(
            S3AsyncClient s3Client,
            QueryExecution queryExecution,
            ResultSetMetadata resultSetMetadata,
            Long updateCount,
            ResultParserFactory resultParserFactory) {
        this.s3Client = s3Client;
        this.queryExecution = queryExecution;
        this.queryExecutionId = queryExecution().queryExecutionId();
        this.resultSetMetadata = resultSetMetadata;
        // A missing update count is stored as 0, so updateCount() can unbox it without a null
        // check.
        this.updateCount = updateCount == null ? 0 : updateCount;
        this.resultParserFactory = resultParserFactory;

        // The output location is split into bucket and key once here, and every download, restarts
        // included, reuses them. A location the helper cannot split fails construction rather than
        // the first subscribe.
        final Optional<Pair<String, String>> bucketAndKey = S3UriHelper.toBucketAndKey(queryExecution.resultConfiguration().outputLocation());
        if (bucketAndKey.isPresent()) {
            final Pair<String, String> pair = bucketAndKey.get();
            this.bucket = pair.left();
            this.key = pair.right();
        } else {
            throw new IllegalArgumentException(String.format("Invalid output location: \"%s\"",
                queryExecution().resultConfiguration().outputLocation()));
        }
    }

    @Override
    public QueryExecution queryExecution() {
        return queryExecution;
    }

    @Override
    public ResultSetMetadata resultSetMetadata() {
        return resultSetMetadata;
    }

    @Override
    public long updateCount() {
        return updateCount;
    }

    /**
     * Acts both as subscriber to the S3 row stream and as the subscription handed to the caller.
     * The caller's requests and cancels therefore pass through it, and it can swap the upstream
     * subscription on restart while the caller keeps the same one.
     */
    private class AutoRestartingHeaderSkippingSubscriber implements Subscriber<String[]>, Subscription {

        private final Subscriber<? super String[]> actualSubscriber;
        /**
         * The parser may hold a partly parsed row between chunks; keeping one instance across
         * restarts lets parsing continue from the byte where the last download stopped.
         */
        private final ResultRowsParser parser;

        private Subscription currentSubscription; // Only one subscription is active at a time.
        /**
         * False while the next row from upstream is still the header that must be dropped.
         */
        private boolean hasSkippedHeaders;

        // Byte offset into the S3 object up to which the content has been handed to the parser.
        // A restarted download requests the object from this offset on.
        private long restartOffset;

        // Number of requested rows not yet delivered. It is kept across restarts, so that pending
        // requests (or Long.MAX_VALUE after an overflow) are requested from the new subscription.
        private long requestCountBalance;

        /**
         * Reused for every chunk: cleared, filled by the parser, and returned as the iterable that
         * flatMapIterable emits.
         */
        private final List<String[]> tempRowBuffer;

        /**
         * Set when a read timeout hits with no rows outstanding; the next request() then starts a
         * new download instead of asking the timed-out subscription.
         */
        private boolean needsRestart;

        private AutoRestartingHeaderSkippingSubscriber(Subscriber<? super String[]> actualSubscriber) {
            this.actualSubscriber = actualSubscriber;
            // The column count comes from the result set metadata, so the parser knows how many
            // fields make one row.
            this.parser = resultParserFactory.createS3ResultRowsParser(queryExecution(), resultSetMetadata().columnInfo().size());
            this.tempRowBuffer = new ArrayList<>();

            // Plain-text results carry no header row, so skipping is marked done up front; other
            // formats drop their first row in onNext.
            this.hasSkippedHeaders = ResultFormatHelper.isPlainTextResult(queryExecution);

            this.restartOffset = 0;
            this.currentSubscription = null;
            this.requestCountBalance = 0;
            this.needsRestart = false;
        }

        /**
         * Issues a GetObject for the whole object, or from restartOffset on when resuming; the
         * response arrives asynchronously in onGetObjectResponse.
         */
        private void start() {
            logger.debug("Query execution {} requesting \"s3://{}/{}\" from offset {}",
                    queryExecutionId, bucket, key, restartOffset);

            final GetObjectRequest.Builder requestBuilder = GetObjectRequest.builder().bucket(bucket).key(key);
            // With an offset of 1024 the range becomes "bytes=1024-", asking for every byte from
            // 1024 to the end of the object.
            if (restartOffset > 0) {
                requestBuilder.range(String.format("bytes=%d-", restartOffset));
            }

            // Cleared here so that later request() calls go to the current subscription instead of
            // starting another download.
            needsRestart = false;

            s3Client.getObject(requestBuilder.build(), AsyncResponseTransformer.toPublisher())
                .whenComplete(this::onGetObjectResponse);
        }

        private void onGetObjectResponse(ResponsePublisher<GetObjectResponse> response, Throwable error) {
            if (error == null) {
                // Each chunk is parsed into rows, and this wrapper subscribes to the flattened row
                // stream, which leads into onSubscribe.
                response.flatMapIterable(this::onResponseBytes).subscribe(this);
            } else if (isExpectedMissingQueryResults(error)) {
                logger.debug("Query execution {} output location \"s3://{}/{}\" does not exist (this is expected for statements without query results, like CTAS, UNLOAD, UPDATE, etc.)",
                        queryExecutionId, bucket, key);
                // The caller needs an onSubscribe before any terminal signal, so an empty
                // subscription is given first.
                actualSubscriber.onSubscribe(new EmptySubscription(actualSubscriber));
                actualSubscriber.onComplete();
            } else {
                logger.warn("Query execution {} failed loading \"s3://{}/{}\": {}",
                        queryExecutionId, bucket, key, error.getMessage(), error);
                actualSubscriber.onSubscribe(new EmptySubscription(actualSubscriber));
                actualSubscriber.onError(new QueryResultException(queryExecution,
                        String.format("Could not load query results: %s", error.getMessage()), error));
            }
        }

        /**
         * Parses one chunk and advances restartOffset by the bytes the parser consumed. A
         * ParseException is wrapped unchecked because the flatMapIterable mapper cannot throw
         * checked exceptions; onError unwraps it again.
         */
        private Iterable<String[]> onResponseBytes(ByteBuffer chunk) {
            try {
                tempRowBuffer.clear();
                parser.parse(chunk, tempRowBuffer::add);
                // Example: for a chunk read from position 0 to 8192, the offset grows by 8192, so
                // a restart would request "bytes=8192-".
                restartOffset += chunk.position();
                return tempRowBuffer;
            } catch (ParseException pe) {
                logger.warn("Query execution {} failed processing results: {}", queryExecutionId, pe.getMessage(), pe);
                throw new UncheckedParseException(pe);
            }
        }

        @Override
        public void onSubscribe(Subscription actualSubscription) {
            // A subscription already being set means this call comes from a restarted download.
            final boolean isRestart = currentSubscription != null;
            this.currentSubscription = actualSubscription;
            if (isRestart) {
                // Example: with 10 rows requested and 4 delivered, the balance is 6, and 6 is
                // requested from the new subscription.
                currentSubscription.request(requestCountBalance < 0 ? Long.MAX_VALUE : requestCountBalance);
            } else {
                // Only the first upstream subscription reaches the caller, and only as this
                // wrapper.
                this.actualSubscriber.onSubscribe(this);
            }
        }

        @Override
        public void onNext(String[] row) {
            if (hasSkippedHeaders) {
                // The balance drops only for rows handed to the caller; the dropped header's slot
                // is refilled by request(1) instead.
                requestCountBalance--;
                actualSubscriber.onNext(row);
            } else {
                // The first row is the header row: drop it and request a replacement.
                hasSkippedHeaders = true;
                currentSubscription.request(1);
            }
        }

        @Override
        public void onError(Throwable error) {
            if (error instanceof ReadTimeoutException) {
                // On a read timeout the download is restarted from restartOffset: right away if rows are
                // still requested (a negative balance is unbounded), otherwise as soon as more rows are requested.
                if (requestCountBalance != 0) {
                    logger.warn("Query execution {} timed out reading results, will restart at {}", queryExecutionId,
                            restartOffset);
                    start();
                } else {
                    needsRestart = true;
                    logger.warn(
                            "Query execution {} timed out reading results, will restart at {} when more items are requested",
                            queryExecutionId, restartOffset);
                }
            } else {
                Throwable actualError = error;
                // Parse failures from onResponseBytes arrive wrapped, so the cause is reported and
                // the caller sees the original ParseException.
                if (error instanceof UncheckedParseException) {
                    actualError = actualError.getCause();
                }
                final String message = String.format("Could not process query results: %s", actualError.getMessage());
                actualSubscriber.onError(new QueryResultException(queryExecution, message, actualError));
            }
        }

        /**
         * A 404 counts as empty results only for DDL statements and the listed DML sub-statement
         * types; any other 404 is reported as a load failure.
         */
        private boolean isExpectedMissingQueryResults(Throwable responseError) {
            return responseError instanceof S3Exception
                    && ((S3Exception) responseError).statusCode() == 404
                    && isStatementWithoutQueryResults(queryExecution);
        }

        private static final Set<String> DML_SUBSTATEMENT_TYPES_WITHOUT_OUTPUT_OBJECTS =
                new HashSet<>(Arrays.asList("DELETE", "INSERT", "MERGE", "UNLOAD", "UPDATE", "VACUUM_TABLE"));

        private boolean isStatementWithoutQueryResults(QueryExecution queryExecution) {
            return queryExecution.statementType() == StatementType.DDL ||
                    queryExecution.statementType() == StatementType.DML
                            && DML_SUBSTATEMENT_TYPES_WITHOUT_OUTPUT_OBJECTS.contains(queryExecution.substatementType());
        }

        @Override
        public void onComplete() {
            try {
                tempRowBuffer.clear();
                // Rows the parser still holds are sent straight to the caller before completion,
                // with no header skipping or balance accounting. A ParseException here goes
                // through onError and reaches the caller as a QueryResultException.
                parser.finish(actualSubscriber::onNext);
                actualSubscriber.onComplete();
                logger.info("Query execution {} finished reading results", queryExecution.queryExecutionId());
            } catch (ParseException e) {
                onError(e);
            }
        }

        @Override
        public void request(long itemCount) {
            // Adding past Long.MAX_VALUE wraps the balance negative, which onSubscribe and onError
            // treat as an unbounded request.
            requestCountBalance += itemCount;
            if (needsRestart) {
                start();
            } else {
                currentSubscription.request(itemCount);
            }
        }

        @Override
        public void cancel() {
            currentSubscription.cancel();
        }
    }

    @Override
    public void subscribe(Subscriber<? super String[]> subscriber) {
        // Every subscriber gets its own wrapper, parser and download of the object.
        new AutoRestartingHeaderSkippingSubscriber(subscriber).start();
    }
}
