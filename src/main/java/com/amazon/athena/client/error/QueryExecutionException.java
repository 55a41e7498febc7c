package com.amazon.athena.client.error;

import software.amazon.awssdk.services.athena.model.QueryExecution;

/**
 * A query could not be run, or its results could not be made available.
 */
public class QueryExecutionException extends RuntimeException {
  /**
   * Lets handlers read the failed execution's id, state and reason. It is stored as given, even
   * null.
   */
  private final QueryExecution queryExecution;

  public QueryExecutionException(QueryExecution queryExecution, String message) {
    super(message);
    this.queryExecution = queryExecution;
  }

  public QueryExecution queryExecution() {
    return queryExecution;
  }
}
