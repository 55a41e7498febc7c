package com.amazon.athena.jdbc.results;

import com.amazon.athena.jdbc.support.UncheckedSQLException;

import java.sql.SQLException;
import java.util.Iterator;

import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * A DatabaseMetaData result set over the rows of an iterator, which is asked for on the first
 * {@link #next()}.
 */
public abstract class IteratorResultSetBase<T> extends AthenaResultSetBase {
  private Iterator<T> rows;
  private T currentRow;

  protected IteratorResultSetBase(ResultSetMetadata metadata) {
    super(metadata, null);
  }

  protected abstract Iterator<T> iterator();

  /** The value of a column (1-based) of a row. */
  protected abstract String stringValue(T row, int columnIndex);

  @Override
  protected boolean advance() throws SQLException {
    try {
      if (rows == null) {
        rows = iterator();
      }
      if (!rows.hasNext()) {
        return false;
      }
      currentRow = rows.next();
      return true;
    } catch (UncheckedSQLException e) {
      throw e.getCause();
    }
  }

  @Override
  protected String currentValue(int columnIndex) {
    return stringValue(currentRow, columnIndex);
  }
}
