/*
 * Tests the S3 streaming results path end to end. Objects are written as files under a JUnit temp
 * directory that the standin.s3 properties point at. S3StreamingQueryResultsFactory then builds
 * AsyncQueryResults for a QueryExecution, and rows are pulled through a Reactive Streams
 * subscriber with chosen demand. Each data object has a .metadata companion written with
 * AthenaMetadataParser, holding column info and an optional update count. A chunk size of 7 is
 * set, so bodies arrive in several pieces and values and row ends fall across chunk boundaries.
 * collect() is public and reused by other result tests.
 */
package com.amazon.athena.client.results;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.amazon.athena.client.error.QueryExecutionException;
import com.amazon.athena.client.error.QueryResultException;
import com.amazon.athena.client.results.parsing.AthenaCsvParser;
import com.amazon.athena.client.results.parsing.metadata.MetadataFetcher;

import io.netty.handler.timeout.ReadTimeoutException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.EncryptionConfiguration;
import software.amazon.awssdk.services.athena.model.EncryptionOption;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultConfiguration;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.StatementType;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.utils.CompletableFutureUtils;

public class S3StreamingQueryResultsTest {
    /**
     * A fresh directory per test, so each test's bucket starts empty.
     */
    @TempDir
    Path root;

    /**
     * Shared by most tests; restartsAfterReadTimeoutFromParsedOffset wraps it so .metadata reads
     * and retried ranges still reach the same files.
     */
    private final S3AsyncClient s3 = S3AsyncClient.builder()
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret"))).build();

    @BeforeEach
    void pointStandInAtRoot() {
        System.setProperty("standin.s3.root", root.toString());
        // With 7-byte chunks, the quoted values in q1 and the multibyte UTF-8 text are split
        // across reads. That text is 2 bytes for é and 6 for the two CJK characters.
        System.setProperty("standin.s3.chunkSize", "7");
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("standin.s3.root");
        // Both properties are cleared so other test classes in the JVM see neither.
        System.clearProperty("standin.s3.chunkSize");
    }

    @Test
    void streamsCsvWithHeaderAndQuotedValuesSplitAcrossChunks() throws Exception {
        putMetadata("q1.csv", null, "id", "name", "note");
        // Every field is quoted except empty ones. An empty field between commas, or after a
        // trailing comma, is null. A doubled quote inside a quoted value is one literal quote.
        put("q1.csv", "\"id\",\"name\",\"note\"\n\"1\",\"a \"\"quoted\"\", value\",\"é日本\"\n\"2\",,\"x\"\n\"3\",\"b\",\n");

        AsyncQueryResults results = create(s3, query("q1", "s3://bucket/q1.csv", StatementType.DML, "SELECT"));

        assertEquals(Arrays.asList("id", "name", "note"), columnNames(results.resultSetMetadata()));
        // The metadata was written with a null update count, and a SELECT then reports 0.
        assertEquals(0, results.updateCount());
        assertRows(collect(results),
                new String[] {"1", "a \"quoted\", value", "é日本"},
                new String[] {"2", null, "x"},
                new String[] {"3", "b", null});
    }

    @Test
    void streamsPlainTextResultWithoutHeader() throws Exception {
        putMetadata("q2.txt", null, "a", "b");
        // The .txt form has no header and separates fields with tabs; an empty field is null and
        // the last line has no newline yet still yields a row.
        put("q2.txt", "db1\tx\nü日本語\t\nlast\tz");

        AsyncQueryResults results = create(s3, query("q2", "s3://bucket/q2.txt", StatementType.UTILITY, "SHOW"));

        assertRows(collect(results),
                new String[] {"db1", "x"},
                new String[] {"ü日本語", null},
                new String[] {"last", "z"});
    }

    @Test
    void restartsAfterReadTimeoutFromParsedOffset() throws Exception {
        putMetadata("q3.csv", null, "v");
        put("q3.csv", "\"v\"\n\"first row\"\n\"second row\"\n\"third row\"\n");
        List<String> ranges = new ArrayList<>();
        // .metadata reads pass straight through. Each data read records its Range header, and only
        // the first data read is cut short.
        S3AsyncClient timingOutOnce = new S3AsyncClient() {
            @Override
            public <T> CompletableFuture<T> getObject(GetObjectRequest request,
                                                      AsyncResponseTransformer<GetObjectResponse, T> transformer) {
                if (request.key().endsWith(".metadata")) {
                    return s3.getObject(request, transformer);
                }
                ranges.add(request.range());
                // first is captured per request, so only the body of the first recorded data
                // request times out.
                boolean first = ranges.size() == 1;
                return s3.getObject(request, (response, body) ->
                        transformer.transform(response, first ? timingOutAfter(body, 3) : body));
            }
        };

        QueryExecution query = query("q3", "s3://bucket/q3.csv", StatementType.DML, "SELECT");
        // The header line "v" is skipped, leaving three one-column rows.
        String[][] rows = {{"first row"}, {"second row"}, {"third row"}};

        assertRows(collect(create(timingOutOnce, query)), rows);
        // The first body stops after three 7-byte chunks, which is 21 bytes and partway through
        // the second row. The first request had no range, and the retry asks for bytes=21-, so
        // parsing resumes at the byte where the received data ended.
        assertEquals(Arrays.asList(null, "bytes=21-"), ranges);

        // Requests that add up past Long.MAX_VALUE are unbounded, so the download restarts at once.
        ranges.clear();
        // Requests Long.MAX_VALUE on subscribe and again after each row.
        Collector unbounded = new Collector(Long.MAX_VALUE, Long.MAX_VALUE);
        create(timingOutOnce, query).subscribe(unbounded);
        assertRows(unbounded.done.get(10, TimeUnit.SECONDS), rows);
        assertEquals(Arrays.asList(null, "bytes=21-"), ranges);

        // One subscriber times out with no rows requested while another reads the same results.
        ranges.clear();
        AsyncQueryResults shared = create(timingOutOnce, query);
        // Asks for one row on subscribe and nothing after each row, so demand stays at zero until
        // the test adds more.
        Collector paused = new Collector(1, 0);
        shared.subscribe(paused);
        assertRows(paused.rows, rows[0]);
        // collect on the same AsyncQueryResults is a second subscriber with its own download, and
        // it still gets all three rows while paused is stalled.
        assertRows(collect(shared), rows);
        // Only once demand returns does paused's download restart from its offset, which is why
        // its bytes=21- request is recorded after the second subscriber's unranged read.
        paused.subscription.request(2);
        assertRows(paused.done.get(10, TimeUnit.SECONDS), rows);
        // Two unranged reads, one per subscriber, then a single ranged retry for the one that was
        // cut after 21 bytes.
        assertEquals(Arrays.asList(null, null, "bytes=21-"), ranges);
    }

    @Test
    void missingObjectIsNoRowsForStatementsWithoutOutputButAnErrorForSelect() throws Exception {
        putMetadata("ddl.txt", null);
        putMetadata("insert.csv", 5L, "rows");
        putMetadata("select.csv", null, "c");

        // A DDL statement with no data object and no update count gives an empty stream.
        assertEquals(0, collect(create(s3, query("ddl", "s3://bucket/ddl.txt", StatementType.DDL, "CREATE_TABLE"))).size());
        // The update count of 5 comes from the .metadata alone; for an INSERT the missing data
        // object means no rows, not an error.
        AsyncQueryResults insert = create(s3, query("ins", "s3://bucket/insert.csv", StatementType.DML, "INSERT"));
        assertEquals(5, insert.updateCount());
        assertEquals(0, collect(insert).size());

        // For a SELECT the missing object is an error. done.get throws ExecutionException wrapping
        // QueryResultException, whose cause is the S3 404.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> collect(create(s3, query("sel", "s3://bucket/select.csv", StatementType.DML, "SELECT"))));
        assertInstanceOf(QueryResultException.class, e.getCause());
        assertEquals(404, ((S3Exception) e.getCause().getCause()).statusCode());
    }

    @Test
    void refusesToStreamWithoutOutputLocationOrWithClientSideEncryption() {
        // A query with no result configuration, so the results have no output location.
        QueryExecution noOutput = QueryExecution.builder().queryExecutionId("n").build();
        QueryExecution encrypted = QueryExecution.builder().queryExecutionId("e")
                .resultConfiguration(ResultConfiguration.builder().outputLocation("s3://bucket/e.csv")
                        .encryptionConfiguration(EncryptionConfiguration.builder()
                                .encryptionOption(EncryptionOption.CSE_KMS).build()).build()).build();

        // Both refusals happen inside create, before any object is read, and carry
        // QueryExecutionException with a message naming the reason.
        assertTrue(createFailure(noOutput).getMessage().contains("no output location was found"));
        assertTrue(createFailure(encrypted).getMessage().contains("CSE KMS encryption option"));
    }

    @Test
    void accessCheckIgnoresMissingMetadataButFailsOnOtherErrors() {
        S3AsyncClient mocked = mock(S3AsyncClient.class);
        QueryExecution query = query("m", "s3://bucket/m.csv", StatementType.DML, "SELECT");
        // The stubbed metadata response is bytes for column c with update count 7, reused by both
        // checks.
        CompletableFuture<Object> metadata = CompletableFuture.completedFuture(ResponseBytes.fromByteArray(
                GetObjectResponse.builder().build(), AthenaMetadataParser.write(metadata("c"), 7L)));
        ResultParserFactory factory = new ResultParserFactory(10);

        // Stubbed calls answer in order, first a 404 and then the metadata; the 404 does not stop
        // fetchMetadata, which still reads update count 7.
        doReturn(CompletableFutureUtils.failedFuture(s3Error(404)), metadata).when(mocked).getObject(any(), any());
        assertEquals(7L, factory.getS3MetadataFetcher(null, mocked, query, true).fetchMetadata().join().updateCount());

        // A 403 in the same place is not passed over. join throws CompletionException wrapping
        // QueryResultException, with the S3 error as its cause.
        doReturn(CompletableFutureUtils.failedFuture(s3Error(403)), metadata).when(mocked).getObject(any(), any());
        MetadataFetcher denied = factory.getS3MetadataFetcher(null, mocked, query, true);
        CompletionException e = assertThrows(CompletionException.class, () -> denied.fetchMetadata().join());
        assertInstanceOf(QueryResultException.class, e.getCause());
        assertEquals(403, ((S3Exception) e.getCause().getCause()).statusCode());
    }

    @Test
    void csvParseErrorsCarryTheirIndex() throws Exception {
        putMetadata("bad.csv", null, "c");
        put("bad.csv", "\"c\"\n\"1\"x\n");

        ExecutionException e = assertThrows(ExecutionException.class,
                () -> collect(create(s3, query("bad", "s3://bucket/bad.csv", StatementType.DML, "SELECT"))));
        // The parser's message is prefixed with the results error text, and its ParseException
        // stays reachable as the cause with the offset intact.
        assertEquals("Could not process query results: Expected row separator at index 8 but got \"x\"",
                e.getCause().getMessage());
        assertEquals(8, ((ParseException) e.getCause().getCause()).getErrorOffset());

        // Set up for two fields per row; the same parser instance is fed two buffers in turn.
        AthenaCsvParser parser = new AthenaCsvParser(2);
        parser.parse(ByteBuffer.wrap("\"a\",\"b\"\n".getBytes(StandardCharsets.UTF_8)), row -> { });
        ParseException early = assertThrows(ParseException.class,
                () -> parser.parse(ByteBuffer.wrap("\"a\"\n".getBytes(StandardCharsets.UTF_8)), row -> { }));
        // The index counts across parse calls. The second buffer is only 4 bytes long, yet the
        // newline is reported at 12 because the first buffer's 8 bytes were already consumed.
        assertEquals("Expected field separator at index 12 but got newline", early.getMessage());
        assertEquals(12, early.getErrorOffset());
    }

    private AsyncQueryResults create(S3AsyncClient client, QueryExecution query) {
        // join makes creation synchronous, so a failure surfaces here as CompletionException,
        // which createFailure unwraps.
        return new S3StreamingQueryResultsFactory(null, client, null, new ResultParserFactory(100), true)
                .create(query).toCompletableFuture().join();
    }

    private Throwable createFailure(QueryExecution query) {
        // Returns the QueryExecutionException itself so callers can check its message.
        CompletionException e = assertThrows(CompletionException.class, () -> create(s3, query));
        assertInstanceOf(QueryExecutionException.class, e.getCause());
        return e.getCause();
    }

    private static QueryExecution query(String id, String output, StatementType type, String substatementType) {
        // Only id, statement types and output location are set; tests vary the statement type to
        // choose how a missing object is treated.
        return QueryExecution.builder().queryExecutionId(id).statementType(type).substatementType(substatementType)
                .resultConfiguration(ResultConfiguration.builder().outputLocation(output).build()).build();
    }

    private void put(String key, String content) throws Exception {
        Files.createDirectories(root.resolve("bucket"));
        Files.write(root.resolve("bucket").resolve(key), content.getBytes(StandardCharsets.UTF_8));
    }

    private void putMetadata(String key, Long updateCount, String... columns) throws Exception {
        Files.createDirectories(root.resolve("bucket"));
        // The companion is <key>.metadata and can be written without any data object, as the
        // missing-object test does.
        Files.write(root.resolve("bucket").resolve(key + ".metadata"), AthenaMetadataParser.write(metadata(columns), updateCount));
    }

    private static ResultSetMetadata metadata(String... columns) {
        // Every column is varchar, with its name also used as its label.
        return ResultSetMetadata.builder().columnInfo(Arrays.stream(columns)
                .map(c -> ColumnInfo.builder().name(c).label(c).type("varchar").build())
                .toArray(ColumnInfo[]::new)).build();
    }

    private static List<String> columnNames(ResultSetMetadata metadata) {
        List<String> names = new ArrayList<>();
        metadata.columnInfo().forEach(c -> names.add(c.name()));
        return names;
    }

    private static S3Exception s3Error(int status) {
        // Only the status code and message are set, which is all the access checks inspect.
        return S3Exception.builder().statusCode(status).message("status " + status).build();
    }

    private static void assertRows(List<String[]> actual, String[]... expected) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], actual.get(i));
        }
    }

    /** Requests one row at a time, as a reader pulling rows would. */
    public static List<String[]> collect(Publisher<String[]> publisher) throws Exception {
        // Asks for one row on subscribe and one more after each row, so at most one row is
        // outstanding at a time. get waits up to 10 seconds and throws ExecutionException wrapping
        // any stream error.
        Collector collector = new Collector(1, 1);
        publisher.subscribe(collector);
        return collector.done.get(10, TimeUnit.SECONDS);
    }

    /** Requests a number of rows when subscribed and another number (if any) after each row. */
    private static final class Collector implements Subscriber<String[]> {
        private final long first;
        private final long perRow;
        final List<String[]> rows = new ArrayList<>();
        final CompletableFuture<List<String[]>> done = new CompletableFuture<>();
        /**
         * Kept so a test can add demand later, as the shared-results test does with request(2).
         */
        Subscription subscription;

        Collector(long first, long perRow) {
            this.first = first;
            this.perRow = perRow;
        }

        @Override
        public void onSubscribe(Subscription s) {
            subscription = s;
            s.request(first);
        }

        @Override
        public void onNext(String[] row) {
            rows.add(row);
            // A perRow of 0 leaves further demand to whoever holds subscription.
            if (perRow > 0) {
                subscription.request(perRow);
            }
        }

        @Override
        public void onError(Throwable t) {
            // Errors settle done exceptionally; rows received before the error stay in rows.
            done.completeExceptionally(t);
        }

        @Override
        public void onComplete() {
            done.complete(rows);
        }
    }

    /** Passes on the first chunks of a body, then fails the read as a timed-out connection would. */
    private static Publisher<ByteBuffer> timingOutAfter(Publisher<ByteBuffer> body, int chunks) {
        // The downstream subscriber gets the body's own subscription, so its requests and
        // cancellation reach the body directly.
        return subscriber -> body.subscribe(new Subscriber<ByteBuffer>() {
            private Subscription subscription;
            private int seen;

            @Override
            public void onSubscribe(Subscription s) {
                subscription = s;
                subscriber.onSubscribe(s);
            }

            @Override
            public void onNext(ByteBuffer chunk) {
                subscriber.onNext(chunk);
                // Once the given count of chunks has been forwarded, the body is cancelled and
                // Netty's ReadTimeoutException is sent downstream. The restart test shows the
                // results code answers this by re-requesting the rest of the object.
                if (++seen == chunks) {
                    subscription.cancel();
                    subscriber.onError(ReadTimeoutException.INSTANCE);
                }
            }

            @Override
            public void onError(Throwable t) {
                subscriber.onError(t);
            }

            @Override
            public void onComplete() {
                subscriber.onComplete();
            }
        });
    }
}
