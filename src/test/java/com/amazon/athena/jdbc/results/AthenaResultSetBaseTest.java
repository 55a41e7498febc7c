/*
 * Tests AthenaResultSetBase through an anonymous subclass that serves rows of strings from memory,
 * one string per column, with null standing for SQL NULL. The base class asks advance() to move to
 * the next row and currentValue() for a 1-based column, then converts the text according to the
 * Athena type in the column metadata. The tests check getObject's type mapping, the typed getters
 * and their narrowing, wasNull, row numbering, and errors for bad text, bad columns and a closed
 * result set. A further test checks the derived ResultSetMetaData.
 */
package com.amazon.athena.jdbc.results;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

class AthenaResultSetBaseTest {
  /**
   * One column per entry. Each column is named "c_" plus the text before the first non-word
   * character, so "decimal(10,2)" becomes c_decimal and "array<int>" becomes c_array.
   */
  private static final String[] TYPES = {"boolean", "integer", "bigint", "double", "decimal(10,2)", "date",
      "timestamp", "time", "varchar", "array<int>"};

  /**
   * Every column gets precision 10 and scale 2, whatever its type, and is marked nullable.
   */
  private static ResultSet resultSet(String[]... rows) {
    ColumnInfo[] columns = Arrays.stream(TYPES).map(type -> ColumnInfo.builder()
        .name("c_" + type.split("\\W")[0]).type(type).precision(10).scale(2).nullable(ColumnNullable.NULLABLE).build())
        .toArray(ColumnInfo[]::new);
    Iterator<String[]> iterator = List.of(rows).iterator();
    return new AthenaResultSetBase(ResultSetMetadata.builder().columnInfo(columns).build(), null) {
      private String[] row;

      @Override
      protected boolean advance() {
        // Once the rows run out, row is set to null, so advance keeps returning false on later
        // calls.
        row = iterator.hasNext() ? iterator.next() : null;
        return row != null;
      }

      @Override
      protected String currentValue(int columnIndex) {
        // JDBC columns are 1-based and the array is 0-based, so column 1 reads row[0].
        return row[columnIndex - 1];
      }
    };
  }

  @Test
  void convertsByColumnTypeAndReportsNulls() throws SQLException {
    // The second row is new String[10], so every column in it is NULL.
    ResultSet rs = resultSet(
        new String[] {"true", "-7", "9000000000", "1.5", "12.34", "2024-02-29", "2024-02-29 13:14:15.123",
            "13:14:15.250", "x", "[1, 2]"},
        new String[10]);
    // Reading before the first next() is an error because there is no current row.
    assertThrows(SQLException.class, () -> rs.getString(1));
    assertTrue(rs.next());
    assertEquals(1, rs.getRow());
    // bigint maps to Long because 9000000000 exceeds the int range. varchar is read by the label
    // "C_VARCHAR", so label lookup ignores case. The array column comes back as its raw text.
    assertArrayEquals(new Object[] {true, -7, 9000000000L, 1.5, new BigDecimal("12.34"), Date.valueOf("2024-02-29"),
        Timestamp.valueOf("2024-02-29 13:14:15.123"), "x", "[1, 2]"},
        new Object[] {rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5),
            rs.getObject(6), rs.getObject(7), rs.getObject("C_VARCHAR"), rs.getObject(10)});
    // The fractional .250 seconds are kept as 250 extra milliseconds on the Time.
    assertEquals(Time.valueOf("13:14:15").getTime() + 250, rs.getTime(8).getTime());
    assertEquals(Date.valueOf("2024-02-29"), rs.getDate(7));
    // Reading the decimal 12.34 as an int truncates it to 12.
    assertEquals(12, rs.getInt("c_decimal"));
    assertEquals(1.5f, rs.getFloat(4));
    assertEquals(-7, rs.getShort(2));
    assertFalse(rs.wasNull());
    assertTrue(rs.next());
    // From here on, the all-null second row is read.
    assertNull(rs.getObject(2));
    assertTrue(rs.wasNull());
    // Primitive getters on NULL give 0 or false; wasNull is how a caller tells such a value from a
    // real one.
    assertEquals(0, rs.getLong(3));
    assertFalse(rs.getBoolean(1));
    assertNull(rs.getTimestamp(7));
    assertFalse(rs.next());
    // After the last row, getRow is 0.
    assertEquals(0, rs.getRow());
  }

  @Test
  void badConversionsColumnsAndClosedResultSetThrow() throws SQLException {
    // Each value is invalid for the getter used on it below: "yes" is not a boolean, 300 exceeds
    // the byte maximum of 127, 9000000000 exceeds int, and month 13 is not a date.
    ResultSet rs = resultSet(new String[] {"yes", "300", "9000000000", "x", "1", "2024-13-01", "", "", "", ""});
    rs.next();
    assertThrows(SQLException.class, () -> rs.getBoolean(1));
    assertThrows(SQLException.class, () -> rs.getByte(2));
    assertThrows(SQLException.class, () -> rs.getInt(3));
    assertThrows(SQLException.class, () -> rs.getDouble(4));
    assertThrows(SQLException.class, () -> rs.getDate(6));
    // Only columns 1 to 10 exist.
    assertThrows(SQLException.class, () -> rs.getString(11));
    assertThrows(SQLException.class, () -> rs.findColumn("nope"));
    rs.close();
    assertThrows(SQLException.class, rs::next);
    assertThrows(SQLException.class, () -> rs.getString(1));
  }

  @Test
  void metaDataDescribesTheColumns() throws SQLException {
    // A result set with no rows still has full metadata, built from the column info alone.
    ResultSetMetaData md = resultSet().getMetaData();
    assertEquals(10, md.getColumnCount());
    assertEquals("c_decimal", md.getColumnLabel(5));
    assertEquals(Types.DECIMAL, md.getColumnType(5));
    assertEquals("decimal(10,2)", md.getColumnTypeName(5));
    assertEquals(Types.TIMESTAMP, md.getColumnType(7));
    assertEquals(Types.ARRAY, md.getColumnType(10));
    // getColumnClassName agrees with getObject, which returns Long for bigint.
    assertEquals(Long.class.getName(), md.getColumnClassName(3));
    assertEquals(ResultSetMetaData.columnNullable, md.isNullable(1));
    assertTrue(md.isSigned(4));
    assertFalse(md.isSigned(9));
    // Column indexes start at 1, so 0 is rejected.
    assertThrows(SQLException.class, () -> md.getColumnName(0));
  }
}
