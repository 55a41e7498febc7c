/*
 * Describes an empty result set with four VARCHAR columns, TABLE_CAT, TABLE_SCHEM, TABLE_NAME and
 * SUPERTABLE_NAME, in the order JDBC defines for DatabaseMetaData.getSuperTables. The constructor
 * passes a static metadata object to IteratorResultSetBase. iterator() supplies no elements, and
 * stringValue returns the row String for any column index.
 */
package com.amazon.athena.jdbc.results;

import com.amazon.athena.jdbc.AthenaDataType;

import java.util.Collections;
import java.util.Iterator;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Each row would be a single String, which stringValue returns for every column.
 */
public class SuperTablesResultSet extends IteratorResultSetBase<String> {
  private static final String TABLE_CAT_COLUMN_NAME = "TABLE_CAT";
  private static final String TABLE_SCHEM_COLUMN_NAME = "TABLE_SCHEM";
  private static final String TABLE_NAME_COLUMN_NAME = "TABLE_NAME";
  /**
   * Used as both the label and the name of the fourth column.
   */
  private static final String SUPERTABLE_NAME_COLUMN_NAME =
          "SUPERTABLE_NAME";
  /**
   * Goes into the tableName of each ColumnInfo; no column has this name.
   */
  private static final String SUPER_TABLES_TABLE_NAME = "SUPER_TABLES";
  /**
   * The order of the columnInfo arguments fixes the positions: TABLE_CAT first through
   * SUPERTABLE_NAME fourth, so reordering the entries shifts the column indexes. All four columns
   * report VARCHAR with precision 256 and scale 0. Only TABLE_SCHEM is NULLABLE; TABLE_CAT,
   * TABLE_NAME and SUPERTABLE_NAME are NOT_NULL.
   */
  private static final ResultSetMetadata META_DATA =
          ResultSetMetadata.builder()
                  .columnInfo(ColumnInfo.builder()
                          .label(TABLE_CAT_COLUMN_NAME)
                          .name(TABLE_CAT_COLUMN_NAME)
                          .type(AthenaDataType.VARCHAR.athenaName())
                          .tableName(SUPER_TABLES_TABLE_NAME)
                          .schemaName("INFORMATION_SCHEMA")
                          .catalogName("AwsDataCatalog")
                          .precision(256)
                          .scale(0)
                          .nullable(ColumnNullable.NOT_NULL)
                          .caseSensitive(false)
                          .build(),
                          ColumnInfo.builder()
                                  .label(TABLE_SCHEM_COLUMN_NAME)
                                  .name(TABLE_SCHEM_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(SUPER_TABLES_TABLE_NAME)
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
                                  .tableName(SUPER_TABLES_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(SUPERTABLE_NAME_COLUMN_NAME)
                                  .name(SUPERTABLE_NAME_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(SUPER_TABLES_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build())
                  .build();

  /**
   * Every instance reuses the one static metadata object built when the class loads.
   */
  public SuperTablesResultSet() {
    super(META_DATA);
  }

  @Override
  protected Iterator<String> iterator() {
    // The iterator's hasNext is false from the start, so this class produces no row values.
    return Collections.emptyIterator();
  }

  @Override
  protected String stringValue(String row, int columnIndex) {
    // The columnIndex is not consulted; any column index yields the same String row.
    return row;
  }
}
