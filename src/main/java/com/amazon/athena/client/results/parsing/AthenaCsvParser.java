package com.amazon.athena.client.results.parsing;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * Parser for Athena result sets in CSV format.
 *
 * Athena's CSV format puts each field in between double quotes (`"`). Double quotes inside the value are encoded as two double quotes (`""`).
 * Rows are separated by a single UNIX newline (`\n`).
 *
 * The parser uses a state machine to parse the input directly as a byte stream.
 * Values of a field spanning several chunks are collected piece by piece. Rows are passed to the listener once they are complete.
 */
public class AthenaCsvParser implements ResultRowsParser {

    private static final byte QUOTE = '"';
    private static final byte FIELD_SEPARATOR = ',';
    private static final byte ROW_SEPARATOR = '\n';

    private final int columnCount;

    /**
     * Count of bytes read over all chunks, used as the position in parse error messages.
     */
    private int globalIndex;
    private String[] currentRow;
    private int currentFieldIndex;
    /**
     * Pieces of a value that spans chunks or contains escaped quotes, joined by
     * finalizeFieldValue.
     */
    private final Queue<byte[]> currentField;
    private int currentFieldSize;
    private ParserState parserState;
    private int rowCount; // used to count the rows parsed per chunk

    public AthenaCsvParser(int columnCount) {
        if (columnCount < 1) {
            throw new IllegalArgumentException(String.format("Invalid column count: %d", columnCount));
        }

        this.columnCount = columnCount;

        globalIndex = 0;
        currentFieldSize = 0;
        currentRow = new String[columnCount];
        currentFieldIndex = 0;
        currentField = new LinkedList<>();
        parserState = ParserState.START_OF_FIELD;
        rowCount = 0;
    }

    /**
     * Iterates on a chunk of bytes denoting fields, separated by row and field separators and delimited by double quotes.
     * Incorrectly encoded content will yield a parse exception, but partial results will nonetheless have been passed to the listener.
     *
     * @param chunk a chunk of the result
     * @param onRow what to do when a row is parsed
     * @return the number of rows parsed
     * @throws ParseException if the input content is not properly encoded. Rows up to the error point have been reported.
     */
    @Override
    public int parse(ByteBuffer chunk, Consumer<String[]> onRow) throws ParseException {
        int rowCountBefore = this.rowCount;
        // A value left open at the end of the last chunk continues at the start of this one, so
        // the mark is reset to the new chunk's first byte.
        if (parserState == ParserState.INSIDE_FIELD || parserState == ParserState.DETECT_ESCAPE_OR_END_OF_FIELD) {
            chunk.mark();
        }
        while (chunk.hasRemaining()) {
            this.globalIndex++;
            parserState = processNext(chunk.get(), chunk, onRow);
        }
        // Bytes of an unfinished value are saved now, because the chunk buffer is not kept after
        // this call.
        if (this.parserState == ParserState.INSIDE_FIELD) {
            storePartialFieldValue(chunk, false);
        }
        return this.rowCount - rowCountBefore;
    }

    @Override
    public int finish(Consumer<String[]> onRow) throws ParseException {
        // Rows are emitted as soon as their row separator is read, so there is nothing left to flush.
        return 0;
    }

    private ParserState processNext(byte b, ByteBuffer chunk, Consumer<String[]> onRow) throws ParseException {
        switch (parserState) {
        case START_OF_FIELD:
            // A field separator here denotes an empty (null) field; a newline ends the row
            // when only the last field is left empty; a quote starts a value.
            if (b == FIELD_SEPARATOR) {
                parserState = handleEmptyField();
                // The separator is handed on to the new state, which accepts it as the end of the
                // empty field.
                return processNext(b, chunk, onRow);
            }
            // A bare newline is only allowed in place of the last field; earlier it would leave
            // columns unfilled.
            if (b == ROW_SEPARATOR && currentFieldIndex == columnCount - 1) {
                return handleEndOfRow(onRow);
            }
            if (b == QUOTE) {
                return handleStartOfField(chunk);
            }
            return throwParseError("quote or field separator", b);
        case INSIDE_FIELD:
            if (b == QUOTE) {
                return handleEndOfFieldOrEscapedQuote(chunk);
            }
            return parserState;
        case DETECT_ESCAPE_OR_END_OF_FIELD:
            if (b == QUOTE) {
                // Two quotes in a row stand for one literal quote; the first was stored, the
                // second starts the next stored piece.
                return ParserState.INSIDE_FIELD;
            }
            // Anything else after the closing quote ends the value and is processed again as a
            // separator.
            parserState = handleEndOfField();
            return processNext(b, chunk, onRow);
        case EXPECT_FIELD_SEPARATOR:
            if (b == FIELD_SEPARATOR) {
                return ParserState.START_OF_FIELD;
            }
            return throwParseError("field separator", b);
        case EXPECT_ROW_SEPARATOR:
            if (b == ROW_SEPARATOR) {
                return handleEndOfRow(onRow);
            }
            return throwParseError("row separator", b);
        default:
            throw new IllegalStateException();
        }
    }

    private ParserState handleEmptyField() {
        currentRow[currentFieldIndex] = null;
        currentFieldIndex++;
        if (currentFieldIndex == columnCount) {
            return ParserState.EXPECT_ROW_SEPARATOR;
        } else {
            return ParserState.EXPECT_FIELD_SEPARATOR;
        }
    }

    private ParserState handleEndOfRow(Consumer<String[]> onRow) {
        rowCount++;
        onRow.accept(currentRow);
        // A new array is used per row because the listener may keep the previous one.
        currentRow = new String[columnCount];
        currentFieldIndex = 0;
        return ParserState.START_OF_FIELD;
    }

    private ParserState handleStartOfField(ByteBuffer chunk) {
        // mark the first byte of the value, right after the opening quote
        chunk.mark();
        return ParserState.INSIDE_FIELD;
    }

    private ParserState handleEndOfField() {
        currentRow[currentFieldIndex] = finalizeFieldValue();
        currentFieldIndex++;
        if (currentFieldIndex == columnCount) {
            return ParserState.EXPECT_ROW_SEPARATOR;
        } else {
            return ParserState.EXPECT_FIELD_SEPARATOR;
        }
    }

    private ParserState handleEndOfFieldOrEscapedQuote(ByteBuffer chunk) {
        // Saves the bytes before this quote; whether the quote closes the value or escapes one is
        // decided by the next byte.
        storePartialFieldValue(chunk, true);
        chunk.mark();
        return ParserState.DETECT_ESCAPE_OR_END_OF_FIELD;
    }

    private void storePartialFieldValue(ByteBuffer chunk, boolean skipLastByte) {
        int endPosition = chunk.position();
        chunk.reset();
        // Example: mark at 10, position 15 after reading a quote, skip set: 4 value bytes, the
        // quote excluded.
        int length = endPosition - chunk.position() - (skipLastByte ? 1 : 0);
        byte[] partialValue = new byte[length];
        chunk.get(partialValue);
        if (skipLastByte) {
            // skip the last byte so the array does not include the quote
            chunk.get();
        }
        currentField.add(partialValue);
        currentFieldSize += partialValue.length;
    }

    private String finalizeFieldValue() {
        byte[] value = new byte[currentFieldSize];
        int offset = 0;
        for (byte[] piece : currentField) {
            System.arraycopy(piece, 0, value, offset, piece.length);
            offset += piece.length;
        }
        currentField.clear();
        currentFieldSize = 0;
        // Values are joined as bytes before decoding so that a UTF-8 character split across chunks
        // decodes correctly.
        return new String(value, StandardCharsets.UTF_8);
    }

    private ParserState throwParseError(String expected, byte actual) throws ParseException {
        String actualStr = actual == ROW_SEPARATOR
                ? "newline" : new String(new byte[] { QUOTE, actual, QUOTE });
        throw new ParseException(String.format("Expected %s at index %d but got %s", expected, globalIndex, actualStr), globalIndex);
    }

    private enum ParserState {
        START_OF_FIELD, INSIDE_FIELD, DETECT_ESCAPE_OR_END_OF_FIELD, EXPECT_FIELD_SEPARATOR, EXPECT_ROW_SEPARATOR,
    }
}
