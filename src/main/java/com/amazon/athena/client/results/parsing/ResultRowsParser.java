package com.amazon.athena.client.results.parsing;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.function.Consumer;

/**
 * Parses a result object handed over in chunks. A parser keeps state across chunks; each call
 * consumes the whole chunk, so its position afterwards is the count of bytes read.
 */
public interface ResultRowsParser {
    /** Passes every row completed by this chunk to onRow and returns how many there were. */
    int parse(ByteBuffer chunk, Consumer<String[]> onRow) throws ParseException;

    /** Passes on a row left at the end of the input, if any, and returns how many there were. */
    int finish(Consumer<String[]> onRow) throws ParseException;
}
