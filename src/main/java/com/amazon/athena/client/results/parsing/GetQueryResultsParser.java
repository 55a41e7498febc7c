/*
 * Turns one Athena API result row into a string array that holds each datum's varchar value, in
 * column order.
 */
package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsMetadataParser;

import java.util.List;

import lombok.Data;

import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.Row;

/**
 * Converts rows of the Athena internal rows format to the client's String[] format.
 */
@Data
public class GetQueryResultsParser {

    private final GetQueryResultsMetadataParser metadataParser;

    /**
     * The array length follows the row's own data list, not the columnCount argument. Each entry
     * is whatever varCharValue() returns, which is null when the datum has none.
     */
    public String[] parse(Row row, int columnCount) {
        final List<Datum> data = row.data();
        columnCount = data.size();
        final String[] newRow = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            newRow[i] = data.get(i).varCharValue();
        }
        return newRow;
    }
}
