/*
 * Reads one streamed result page line by line as UTF-8 and builds a ResultPage from it. The first
 * line goes to the metadata parser, which also fixes the column count every later row must match.
 * Lines starting with "{" are decoded as JSON rows by toRow, and the update count comes from the
 * response object. Read, I/O and row-shape failures all leave parse as a ParseException with
 * offset 0.
 */
package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.ResultPage;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamMetadataParser;
import com.amazon.athena.jdbc.support.UncheckedParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athenastreaming.model.GetQueryResultsStreamResponse;
import software.amazon.awssdk.thirdparty.jackson.core.JsonParseException;

/**
 * Processes a {@link GetQueryResultsStreamResponse} page by reading the {@link ResultSetMetadata} from its first line,
 * converting the JSON encoded rows to the client's String[] format, and bundling them in a new {@link ResultPage}.
 *
 * A trailing line that is not a JSON object holds the token of the next page.
 */
public class GetQueryResultsStreamResponseParser {

    private final JsonNodeParser jsonNodeParser;
    /**
     * Only used as the initial capacity of the row list.
     */
    private final int pageSize;
    private final GetQueryResultsStreamMetadataParser metadataParser;

    public GetQueryResultsStreamResponseParser(int pageSize, GetQueryResultsStreamMetadataParser metadataParser) {
        this.pageSize = pageSize;
        this.jsonNodeParser = JsonNodeParser.create();
        this.metadataParser = metadataParser;
    }

    public ResultPage parse(ResponseInputStream<GetQueryResultsStreamResponse> responsePage) throws ParseException {
        ResultSetMetadata resultSetMetadata = null;
        List<String[]> rows = new ArrayList<>(pageSize);
        // Stays -1 until the metadata line is read; no row can be parsed before then.
        int columnCount = -1;


        String nextToken = null;

        // Closing the reader also closes the response stream.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(responsePage, StandardCharsets.UTF_8))) {
            while (true) {
                String line = in.readLine();
                // An empty body still yields a page: with no first line the metadata is set to an
                // empty one, the loop repeats, readLine returns null again, and the loop ends with
                // no rows and no token.
                if (line == null && resultSetMetadata == null) {
                    resultSetMetadata = ResultSetMetadata.builder().build();
                } else if (line == null) {
                    break;
                } else if (resultSetMetadata == null) {
                    resultSetMetadata = metadataParser.getMetadata(line);
                    columnCount = resultSetMetadata.columnInfo().size();
                } else if (line.startsWith("{")) {
                    rows.add(toRow(columnCount, line));
                } else {
                    // A blank trailing line means no further page. The token line also stops
                    // reading, so any lines after it are ignored.
                    nextToken = line.trim().isEmpty() ? null : line;
                    break;
                }
            }
        } catch (IOException | UncheckedIOException | UncheckedParseException e) {
            String message;
            // Jackson messages span several lines; collapsing each newline and the whitespace
            // after it into one space keeps the ParseException message on one line.
            if (e.getCause() instanceof JsonParseException) {
                message = e.getCause().getMessage().replaceAll("\\n\\s*", " ");
            } else {
                message = e.getMessage();
            }
            throw new ParseException(String.format("Could not parse streaming page: %s", message), 0);
        }

        return new ResultPage(
                resultSetMetadata,
                responsePage.response().updateCount(),
                rows,
                nextToken
        );
    }

    /**
     * A row object without a data field is rejected with UncheckedParseException, which parse
     * turns into a ParseException.
     */
    private String[] toRow(int columnCount, String jsonEncodedRow) {
        final JsonNode rowJson = jsonNodeParser.parse(jsonEncodedRow);
        final List<JsonNode> data = rowJson.field("data").map(JsonNode::asArray).orElseThrow(
                () -> new UncheckedParseException("row has no data property"));
        return toRow(columnCount, data);
    }

    /**
     * Example: with metadata of 3 columns, a row with 2 data entries fails with "got 2 expected
     * 3". A datum without varCharValue becomes null.
     */
    protected String[] toRow(int columnCount, List<JsonNode> data) {
        if (data.size() != columnCount) {
            throw new UncheckedParseException(
                    String.format("wrong number of columns for row, got %d expected %d", data.size(), columnCount));
        } else {
            final String[] row = new String[columnCount];
            for (int i = 0; i < columnCount; i++) {
                row[i] = data.get(i).field("varCharValue").map(JsonNode::text).orElse(null);
            }
            return row;
        }
    }
}
