package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.client.results.AthenaMetadataParser;
import com.amazon.athena.jdbc.support.UncheckedParseException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Reads the columns of a result from the first line of a GetQueryResultsStream page, which has
 * the format of the ".metadata" object (see {@link AthenaMetadataParser}).
 */
public class GetQueryResultsStreamMetadataParser {
    private final AthenaMetadataParser parser = new AthenaMetadataParser();

    public ResultSetMetadata getMetadata(String line) {
        try {
            return parser.parse(ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8))).resultSet().resultSetMetadata();
        } catch (ParseException e) {
            throw new UncheckedParseException(e);
        }
    }
}
