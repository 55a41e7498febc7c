package com.amazon.athena.client.results;

import software.amazon.awssdk.services.athena.model.QueryExecution;

/**
 * Tells the formats of result objects apart: statements such as SHOW write tab separated plain
 * text without a header row (".txt"), the others quoted CSV with a header row.
 */
public final class ResultFormatHelper {
    private ResultFormatHelper() {
    }

    public static boolean isPlainTextResult(QueryExecution queryExecution) {
        // The ".txt" suffix of the output location is the only sign of plain text. A missing
        // configuration or location counts as CSV.
        return queryExecution.resultConfiguration() != null
                && queryExecution.resultConfiguration().outputLocation() != null
                && queryExecution.resultConfiguration().outputLocation().endsWith(".txt");
    }
}
