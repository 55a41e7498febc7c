/*
 * Checks GetQueryResultsStreamResponseParser on a streamed page built as newline-joined lines. The
 * first line is metadata in the format AthenaMetadataParser writes. Each row is then a JSON object
 * whose data array holds varCharValue cells, and a final line carries the next token. The response
 * object supplies update count 3, which the parsed page must report. Rows with the wrong cell
 * count, cut-off JSON and a malformed metadata line must each raise ParseException.
 */
package com.amazon.athena.client.results.parsing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.athena.client.results.AthenaMetadataParser;
import com.amazon.athena.client.results.ResultPage;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamMetadataParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athenastreaming.model.GetQueryResultsStreamResponse;

class GetQueryResultsStreamResponseParserTest {
    /**
     * Two columns, so every row line needs exactly two cells. Precision, nullability and case
     * sensitivity are set so the test can see them survive the trip through the metadata line.
     */
    private static final String METADATA = new String(AthenaMetadataParser.write(ResultSetMetadata.builder().columnInfo(
            ColumnInfo.builder().name("id").type("integer").precision(10).nullable(ColumnNullable.NOT_NULL).build(),
            ColumnInfo.builder().name("name").type("varchar").caseSensitive(true).build()).build(), null),
            StandardCharsets.UTF_8);

    private final GetQueryResultsStreamResponseParser parser =
            new GetQueryResultsStreamResponseParser(10, new GetQueryResultsStreamMetadataParser());

    @Test
    void parsesMetadataLineRowsAndTokenLine() throws ParseException {
        // A cell with no varCharValue reads as null, and the final line, which is not JSON,
        // becomes the next token.
        ResultPage page = parser.parse(page(METADATA,
                "{\"data\":[{\"varCharValue\":\"1\"},{}]}",
                "{\"data\":[{\"varCharValue\":\"2\"},{\"varCharValue\":\"é\"}]}",
                "token-2"));

        ColumnInfo id = page.getResultSetMetadata().columnInfo().get(0);
        assertEquals("id", id.name());
        assertEquals(10, id.precision());
        assertEquals(ColumnNullable.NOT_NULL, id.nullable());
        assertTrue(page.getResultSetMetadata().columnInfo().get(1).caseSensitive());
        // The update count is taken from the response object, not from any line of the body.
        assertEquals(3L, page.getUpdateCount());
        assertEquals(2, page.getRows().size());
        assertArrayEquals(new String[] {"1", null}, page.getRows().get(0));
        assertArrayEquals(new String[] {"2", "é"}, page.getRows().get(1));
        assertEquals("token-2", page.getNextToken());
    }

    @Test
    void rejectsRowsWithWrongColumnCountOrMalformedJson() {
        // One cell against two metadata columns; the message gives both counts.
        ParseException wrongCount = assertThrows(ParseException.class,
                () -> parser.parse(page(METADATA, "{\"data\":[{\"varCharValue\":\"1\"}]}")));
        assertEquals("Could not parse streaming page: wrong number of columns for row, got 1 expected 2",
                wrongCount.getMessage());

        // The JSON ends mid-value; the message must keep the streaming prefix and contain no line
        // breaks.
        ParseException malformed = assertThrows(ParseException.class,
                () -> parser.parse(page(METADATA, "{\"data\":[{\"varCharValue\":")));
        assertTrue(malformed.getMessage().startsWith("Could not parse streaming page: "));
        assertFalse(malformed.getMessage().contains("\n"));

        // A metadata line whose columnInfo is a number instead of an array is rejected as well.
        assertThrows(ParseException.class, () -> parser.parse(page("{\"columnInfo\":7}")));
    }

    private static ResponseInputStream<GetQueryResultsStreamResponse> page(String... lines) {
        // Lines are joined with newline and have no trailing newline; every page built here
        // carries update count 3.
        return new ResponseInputStream<>(GetQueryResultsStreamResponse.builder().updateCount(3L).build(),
                new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
    }
}
