/*
 * An unchecked failure tied to one finished query, such as a page that cannot be parsed; it keeps
 * the QueryExecution so handlers can tell which query's results failed.
 */
package com.amazon.athena.client.error;

import software.amazon.awssdk.services.athena.model.QueryExecution;

/**
 * The results of a finished query could not be loaded or processed.
 */
public class QueryResultException extends RuntimeException {
  private final QueryExecution queryExecution;

  public QueryResultException(QueryExecution queryExecution, String message) {
    super(message);
    this.queryExecution = queryExecution;
  }

  /**
   * The cause keeps the underlying failure, such as the ParseException from a page parser.
   */
  public QueryResultException(QueryExecution queryExecution, String message, Throwable cause) {
    super(message, cause);
    this.queryExecution = queryExecution;
  }

  public QueryExecution queryExecution() {
    return queryExecution;
  }
}
