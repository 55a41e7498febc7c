package com.amazon.athena.client.results.parsing;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.function.Consumer;

/**
 * Splits UTF-8 content at UNIX newlines and passes each line on as a one-element row. A line may
 * span chunks; its bytes are joined before decoding, so a character split across chunks decodes
 * correctly. A last line without newline is passed on by {@link #finish}.
 */
public class LineParser implements ResultRowsParser {
    private static final byte ROW_SEPARATOR = '\n';

    private final ByteArrayOutputStream currentLine = new ByteArrayOutputStream();

    @Override
    public int parse(ByteBuffer chunk, Consumer<String[]> onRow) throws ParseException {
        int rows = 0;
        while (chunk.hasRemaining()) {
            final byte b = chunk.get();
            if (b == ROW_SEPARATOR) {
                emitLine(onRow);
                rows++;
            } else {
                currentLine.write(b);
            }
        }
        return rows;
    }

    @Override
    public int finish(Consumer<String[]> onRow) throws ParseException {
        if (currentLine.size() == 0) {
            return 0;
        }
        emitLine(onRow);
        return 1;
    }

    private void emitLine(Consumer<String[]> onRow) {
        final String line = new String(currentLine.toByteArray(), StandardCharsets.UTF_8);
        currentLine.reset();
        onRow.accept(new String[] {line});
    }
}
