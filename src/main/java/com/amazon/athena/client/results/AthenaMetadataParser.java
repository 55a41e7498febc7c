/*
 * Converts between the JSON metadata object and the SDK result types. parse walks the bytes with
 * Jackson's streaming token parser, keeps updateCount and each element of columnInfo, and skips
 * every other field. It returns them as a GetQueryResultsResponse with an empty row list, so
 * callers can read it the same way as a GetQueryResults response. write emits the same layout from
 * a ResultSetMetadata. Any malformed input comes out of parse as a checked ParseException.
 */
package com.amazon.athena.client.results;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ResultSet;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Reads and writes the ".metadata" object beside a query result: one JSON object,
 * {"updateCount":N,"columnInfo":[{"name":..,"label":..,"type":..,"precision":..,"scale":..,
 * "nullable":"NULLABLE","caseSensitive":..,"catalogName":..,"schemaName":..,"tableName":..}]}.
 * Absent fields are null, 0 or false; unknown fields are skipped.
 */
public class AthenaMetadataParser {
    private static final JsonFactory JSON = new JsonFactory();

    /** Returns a response holding the result set metadata (no rows) and the update count. */
    public GetQueryResultsResponse parse(ByteBuffer content) throws ParseException {
        // Reads the remaining bytes; get advances the buffer's position to its limit, so this call
        // consumes the buffer.
        final byte[] bytes = new byte[content.remaining()];
        content.get(bytes);
        try (JsonParser parser = JSON.createParser(bytes)) {
            // The document must open with an object. Empty input makes nextToken return null,
            // which fails this check too.
            expect(parser, parser.nextToken(), JsonToken.START_OBJECT);
            // Boxed, so an absent or null updateCount stays null in the response instead of
            // becoming 0.
            Long updateCount = null;
            final List<ColumnInfo> columns = new ArrayList<>();
            // Stops at the first token that is not a field name, normally the object's closing
            // brace; anything after it is not read.
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                final String field = parser.currentName();
                final JsonToken value = parser.nextToken();
                // A JSON null updateCount falls through to the else branch, where skipChildren
                // does nothing on a scalar, so the count stays null.
                if (field.equals("updateCount") && value != JsonToken.VALUE_NULL) {
                    // Only integer tokens are accepted; a value such as 3.0 or "3" fails here.
                    expect(parser, value, JsonToken.VALUE_NUMBER_INT);
                    updateCount = parser.getLongValue();
                } else if (field.equals("columnInfo")) {
                    expect(parser, value, JsonToken.START_ARRAY);
                    // parseColumn leaves the parser on each element's END_OBJECT, so the next
                    // nextToken lands on the following element or on END_ARRAY. A columnInfo of
                    // null or a non-object element fails an expect check.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        columns.add(parseColumn(parser));
                    }
                } else {
                    // Skips a whole nested object or array, so unknown fields of any shape are
                    // passed over.
                    parser.skipChildren();
                }
            }
            // Columns keep their order from the document.
            return GetQueryResultsResponse.builder()
                    .updateCount(updateCount)
                    .resultSet(ResultSet.builder()
                            .resultSetMetadata(ResultSetMetadata.builder()
                                    .columnInfo(columns.toArray(new ColumnInfo[0]))
                                    .build())
                            .rows(List.of())
                            .build())
                    .build();
        } catch (IOException | IllegalArgumentException e) {
            // The IllegalArgumentException comes from ColumnNullable.valueOf on an unknown name;
            // the offset is 0 because no location is at hand here. ParseExceptions thrown by
            // expect are not caught and keep their own offset.
            throw new ParseException(String.format("Could not parse query result metadata: %s", e.getMessage()), 0);
        }
    }

    private static ColumnInfo parseColumn(JsonParser parser) throws IOException, ParseException {
        // Precondition: the parser's current token is the element's opening brace.
        expect(parser, parser.currentToken(), JsonToken.START_OBJECT);
        final ColumnInfo.Builder column = ColumnInfo.builder();
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            final String field = parser.currentName();
            // Advances to the value. getValueAsString yields null for a JSON null and the text of
            // a number or boolean.
            parser.nextToken();
            switch (field) {
                case "name": column.name(parser.getValueAsString()); break;
                case "label": column.label(parser.getValueAsString()); break;
                case "type": column.type(parser.getValueAsString()); break;
                case "catalogName": column.catalogName(parser.getValueAsString()); break;
                case "schemaName": column.schemaName(parser.getValueAsString()); break;
                case "tableName": column.tableName(parser.getValueAsString()); break;
                // getIntValue throws a Jackson IOException for a non-numeric or null value, and
                // parse reports that as a ParseException.
                case "precision": column.precision(parser.getIntValue()); break;
                case "scale": column.scale(parser.getIntValue()); break;
                // A non-boolean value throws in the same way.
                case "caseSensitive": column.caseSensitive(parser.getBooleanValue()); break;
                // The value must be an exact constant name such as NULLABLE, which is the form
                // write emits with name().
                case "nullable": column.nullable(ColumnNullable.valueOf(parser.getValueAsString())); break;
                default: parser.skipChildren();
            }
        }
        return column.build();
    }

    private static void expect(JsonParser parser, JsonToken actual, JsonToken expected) throws ParseException {
        if (actual != expected) {
            // Byte position of the offending token, narrowed to int for ParseException.
            final int offset = (int) parser.currentLocation().getByteOffset();
            throw new ParseException(String.format("Could not parse query result metadata: expected %s at %d but got %s",
                    expected, offset, actual), offset);
        }
    }

    /** Writes the metadata in the format {@link #parse} reads; a null update count is left out. */
    public static byte[] write(ResultSetMetadata metadata, Long updateCount) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator json = JSON.createGenerator(out)) {
            json.writeStartObject();
            // Left out rather than written as null, so parse again yields a null update count.
            if (updateCount != null) {
                json.writeNumberField("updateCount", updateCount);
            }
            json.writeArrayFieldStart("columnInfo");
            for (ColumnInfo column : metadata.columnInfo()) {
                json.writeStartObject();
                writeString(json, "name", column.name());
                writeString(json, "label", column.label());
                writeString(json, "type", column.type());
                json.writeNumberField("precision", column.precision());
                json.writeNumberField("scale", column.scale());
                // name() produces the same form that valueOf in parseColumn expects, so a written
                // object parses back.
                writeString(json, "nullable", column.nullable() == null ? null : column.nullable().name());
                json.writeBooleanField("caseSensitive", column.caseSensitive());
                writeString(json, "catalogName", column.catalogName());
                writeString(json, "schemaName", column.schemaName());
                writeString(json, "tableName", column.tableName());
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeEndObject();
        } catch (IOException e) {
            // Wrapped as unchecked so write does not have to declare IOException.
            throw new UncheckedIOException(e);
        }
        // Read only after try-with-resources has closed the generator, because closing flushes the
        // generator's buffered output into out.
        return out.toByteArray();
    }

    /**
     * Null strings are left out, so parse sees them as absent fields.
     */
    private static void writeString(JsonGenerator json, String field, String value) throws IOException {
        if (value != null) {
            json.writeStringField(field, value);
        }
    }
}
