package com.amazon.athena.client.results.parsing;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.function.Consumer;

/**
 * Parser for Athena result sets in TSV format.
 *
 * Athena's TSV format is essentially a line-based format, as fields are separated by horizontal tabulations (this is not
 * RFC4180; particularly, neither quotes nor escapes are used). Rows are separated by a UNIX newline (LF or `\n`).
 *
 * The parser collects lines, splits them at tabs, and passes the resulting rows to the listener.
 */
public class AthenaTabSeparatedParser extends LineParser {

    private final int columnCount;

    public AthenaTabSeparatedParser(int columnCount) {
        this.columnCount = columnCount;
    }

    @Override
    public int parse(ByteBuffer chunk, Consumer<String[]> onRow) throws ParseException {
        return super.parse(chunk, row -> onRow.accept(splitLine(row[0], columnCount)));
    }

    @Override
    public int finish(Consumer<String[]> onRow) throws ParseException {
        return super.finish(row -> onRow.accept(splitLine(row[0], columnCount)));
    }

    public static String[] splitLine(String line, int columnCount) {
        // String.split drops trailing empty strings, so rows with empty last fields come back
        // short and are padded below.
        final String[] values = line.split("\t");
        if (values.length == columnCount) {
            return values;
        }

        // Missing columns stay null; surplus values are dropped, e.g. 5 values with 3 columns
        // keeps the first 3.
        final String[] adjustedRow = new String[columnCount];
        final int copyLength = Math.min(values.length, columnCount);
        System.arraycopy(values, 0, adjustedRow, 0, copyLength);
        return adjustedRow;


    }
}
