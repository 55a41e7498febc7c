package com.amazon.athena.jdbc.support;

import java.sql.SQLException;

/**
 * Carries an {@link SQLException} through code that cannot throw checked exceptions, such as an
 * {@link java.util.Iterator}.
 */
public class UncheckedSQLException extends RuntimeException {
  public UncheckedSQLException(SQLException cause) {
    super(cause.getMessage(), cause);
  }

  @Override
  public synchronized SQLException getCause() {
    return (SQLException) super.getCause();
  }
}
