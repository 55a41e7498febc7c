/*
 * Describes an empty result set with the twelve columns of the pseudo-columns listing. A static
 * ResultSetMetadata is built once from the column-name constants, and the constructor hands it to
 * IteratorResultSetBase. iterator() supplies no elements, and stringValue returns the row String
 * unchanged whatever column is asked for. Every column is reported under the INFORMATION_SCHEMA
 * schema of the AwsDataCatalog catalog, with scale 0 and caseSensitive false. Each column's label
 * is the same string as its name.
 */
package com.amazon.athena.jdbc.results;

import com.amazon.athena.jdbc.AthenaDataType;

import java.util.Collections;
import java.util.Iterator;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * The String type argument makes each row a single String; through stringValue that one String
 * would stand for every column of the row.
 */
public class PseudoColumnsResultSet extends IteratorResultSetBase<String> {
  /**
   * Each of these constants is used as both the label and the name of one column, so changing one
   * changes both values that the metadata reports for that column.
   */
  private static final String TABLE_CAT_COLUMN_NAME = "TABLE_CAT";
  private static final String TABLE_SCHEM_COLUMN_NAME = "TABLE_SCHEM";
  private static final String TABLE_NAME_COLUMN_NAME = "TABLE_NAME";
  private static final String COLUMN_NAME_COLUMN_NAME = "COLUMN_NAME";
  /**
   * DATA_TYPE is one of the five INTEGER columns; the other four are COLUMN_SIZE, DECIMAL_DIGITS,
   * NUM_PREC_RADIX and CHAR_OCTET_LENGTH.
   */
  private static final String DATA_TYPE_COLUMN_NAME = "DATA_TYPE";
  private static final String COLUMN_SIZE_COLUMN_NAME = "COLUMN_SIZE";
  private static final String DECIMAL_DIGITS_COLUMN_NAME = "DECIMAL_DIGITS";
  private static final String NUM_PREC_RADIX_COLUMN_NAME = "NUM_PREC_RADIX";
  /**
   * COLUMN_USAGE, REMARKS and IS_NULLABLE are VARCHAR columns, but unlike the first four VARCHAR
   * columns they report precision 0.
   */
  private static final String COLUMN_USAGE_COLUMN_NAME = "COLUMN_USAGE";
  private static final String REMARKS_COLUMN_NAME = "REMARKS";
  private static final String CHAR_OCTET_LENGTH_COLUMN_NAME =
          "CHAR_OCTET_LENGTH";
  private static final String IS_NULLABLE_COLUMN_NAME = "IS_NULLABLE";
  /**
   * Goes into the tableName of every ColumnInfo below; no column has this name.
   */
  private static final String PSEUDO_COLUMNS_TABLE_NAME = "PSEUDO_COLUMNS";
  /**
   * The order of the columnInfo arguments fixes the column positions: TABLE_CAT is the first
   * column and IS_NULLABLE the twelfth, as in the layout JDBC defines for
   * DatabaseMetaData.getPseudoColumns. Inserting, removing or reordering an entry shifts the index
   * of every later column. The INTEGER columns all carry precision 0. Of the VARCHAR columns, only
   * TABLE_CAT, TABLE_SCHEM, TABLE_NAME and COLUMN_NAME report precision 256. Only TABLE_CAT,
   * TABLE_SCHEM and REMARKS are marked NULLABLE; the other nine are NOT_NULL. Because the field is
   * static final, every instance reports the same columns.
   */
  private static final ResultSetMetadata META_DATA =
          ResultSetMetadata.builder()
                  .columnInfo(ColumnInfo.builder()
                          .label(TABLE_CAT_COLUMN_NAME)
                          .name(TABLE_CAT_COLUMN_NAME)
                          .type(AthenaDataType.VARCHAR.athenaName())
                          .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                          .schemaName("INFORMATION_SCHEMA")
                          .catalogName("AwsDataCatalog")
                          .precision(256)
                          .scale(0)
                          .nullable(ColumnNullable.NULLABLE)
                          .caseSensitive(false)
                          .build(),
                          ColumnInfo.builder()
                                  .label(TABLE_SCHEM_COLUMN_NAME)
                                  .name(TABLE_SCHEM_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NULLABLE)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(TABLE_NAME_COLUMN_NAME)
                                  .name(TABLE_NAME_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(COLUMN_NAME_COLUMN_NAME)
                                  .name(COLUMN_NAME_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(DATA_TYPE_COLUMN_NAME)
                                  .name(DATA_TYPE_COLUMN_NAME)
                                  .type(AthenaDataType.INTEGER.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(0)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(COLUMN_SIZE_COLUMN_NAME)
                                  .name(COLUMN_SIZE_COLUMN_NAME)
                                  .type(AthenaDataType.INTEGER.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(0)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(DECIMAL_DIGITS_COLUMN_NAME)
                                  .name(DECIMAL_DIGITS_COLUMN_NAME)
                                  .type(AthenaDataType.INTEGER.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(0)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(NUM_PREC_RADIX_COLUMN_NAME)
                                  .name(NUM_PREC_RADIX_COLUMN_NAME)
                                  .type(AthenaDataType.INTEGER.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(0)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(COLUMN_USAGE_COLUMN_NAME)
                                  .name(COLUMN_USAGE_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(0)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(REMARKS_COLUMN_NAME)
                                  .name(REMARKS_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(0)
                                  .scale(0)
                                  .nullable(ColumnNullable.NULLABLE)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(CHAR_OCTET_LENGTH_COLUMN_NAME)
                                  .name(CHAR_OCTET_LENGTH_COLUMN_NAME)
                                  .type(AthenaDataType.INTEGER.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(0)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(IS_NULLABLE_COLUMN_NAME)
                                  .name(IS_NULLABLE_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(PSEUDO_COLUMNS_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(0)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build())
                  .build();

  /**
   * Takes no arguments, because the column description is fixed and no row data comes from
   * outside.
   */
  public PseudoColumnsResultSet() {
    // Passes the shared static metadata, so two instances report identical column descriptions.
    super(META_DATA);
  }

  /**
   * Supplies the rows as an Iterator of String; this class supplies none.
   */
  @Override
  protected Iterator<String> iterator() {
    // Collections.emptyIterator returns an iterator whose hasNext is false from the start, so no
    // row values are ever produced here.
    return Collections.emptyIterator();
  }

  /**
   * Maps a row and a column index to the text for that cell.
   */
  @Override
  protected String stringValue(String row, int columnIndex) {
    // The columnIndex is ignored and the row comes back unchanged, so stringValue("x", 5) and
    // stringValue("x", 1) both yield "x". The empty iterator above gives this method no row value
    // from this class.
    return row;
  }
}
