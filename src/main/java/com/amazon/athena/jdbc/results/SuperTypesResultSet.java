/*
 * Describes an empty result set with six VARCHAR columns naming a type and its supertype, in the
 * order JDBC defines for DatabaseMetaData.getSuperTypes. A static ResultSetMetadata built from the
 * name constants is handed to IteratorResultSetBase by the no-argument constructor. iterator()
 * yields no elements, and stringValue maps any column of a row to the row String itself. All six
 * columns sit under the INFORMATION_SCHEMA schema of the AwsDataCatalog catalog, with precision
 * 256, scale 0 and caseSensitive false.
 */
package com.amazon.athena.jdbc.results;

import com.amazon.athena.jdbc.AthenaDataType;

import java.util.Collections;
import java.util.Iterator;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Rows are typed String; one String per row would serve every column through stringValue.
 */
public class SuperTypesResultSet extends IteratorResultSetBase<String> {
  /**
   * TYPE_CAT, TYPE_SCHEM and TYPE_NAME describe the type itself, and the three SUPERTYPE constants
   * describe its supertype, so the columns form two parallel groups of catalog, schema and name.
   */
  private static final String TYPE_CAT_COLUMN_NAME = "TYPE_CAT";
  private static final String TYPE_SCHEM_COLUMN_NAME = "TYPE_SCHEM";
  private static final String TYPE_NAME_COLUMN_NAME = "TYPE_NAME";
  private static final String SUPERTYPE_CAT_COLUMN_NAME = "SUPERTYPE_CAT";
  /**
   * Used as both the label and the name of the fifth column.
   */
  private static final String SUPERTYPE_SCHEM_COLUMN_NAME =
          "SUPERTYPE_SCHEM";
  private static final String SUPERTYPE_NAME_COLUMN_NAME = "SUPERTYPE_NAME";
  /**
   * Goes into the tableName of each ColumnInfo; no column has this name.
   */
  private static final String SUPER_TYPES_TABLE_NAME = "SUPER_TYPES";
  /**
   * The order of the columnInfo arguments sets the column positions: TYPE_CAT first, TYPE_SCHEM
   * second, TYPE_NAME third, then SUPERTYPE_CAT, SUPERTYPE_SCHEM and SUPERTYPE_NAME as fourth to
   * sixth. Reordering or inserting entries changes every later index. In both groups the catalog
   * and schema columns are NULLABLE, while TYPE_NAME and SUPERTYPE_NAME are NOT_NULL. All six
   * report VARCHAR with precision 256.
   */
  private static final ResultSetMetadata META_DATA =
          ResultSetMetadata.builder()
                  .columnInfo(ColumnInfo.builder()
                          .label(TYPE_CAT_COLUMN_NAME)
                          .name(TYPE_CAT_COLUMN_NAME)
                          .type(AthenaDataType.VARCHAR.athenaName())
                          .tableName(SUPER_TYPES_TABLE_NAME)
                          .schemaName("INFORMATION_SCHEMA")
                          .catalogName("AwsDataCatalog")
                          .precision(256)
                          .scale(0)
                          .nullable(ColumnNullable.NULLABLE)
                          .caseSensitive(false)
                          .build(),
                          ColumnInfo.builder()
                                  .label(TYPE_SCHEM_COLUMN_NAME)
                                  .name(TYPE_SCHEM_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(SUPER_TYPES_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NULLABLE)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(TYPE_NAME_COLUMN_NAME)
                                  .name(TYPE_NAME_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(SUPER_TYPES_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(SUPERTYPE_CAT_COLUMN_NAME)
                                  .name(SUPERTYPE_CAT_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(SUPER_TYPES_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NULLABLE)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(SUPERTYPE_SCHEM_COLUMN_NAME)
                                  .name(SUPERTYPE_SCHEM_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(SUPER_TYPES_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NULLABLE)
                                  .caseSensitive(false)
                                  .build(),
                          ColumnInfo.builder()
                                  .label(SUPERTYPE_NAME_COLUMN_NAME)
                                  .name(SUPERTYPE_NAME_COLUMN_NAME)
                                  .type(AthenaDataType.VARCHAR.athenaName())
                                  .tableName(SUPER_TYPES_TABLE_NAME)
                                  .schemaName("INFORMATION_SCHEMA")
                                  .catalogName("AwsDataCatalog")
                                  .precision(256)
                                  .scale(0)
                                  .nullable(ColumnNullable.NOT_NULL)
                                  .caseSensitive(false)
                                  .build())
                  .build();

  /**
   * No arguments are needed, since the metadata is fixed and no row data is passed in.
   */
  public SuperTypesResultSet() {
    // All instances share this one static metadata object, so they describe the same six columns.
    super(META_DATA);
  }

  @Override
  protected Iterator<String> iterator() {
    // Collections.emptyIterator has hasNext false from the start, so this class produces no row
    // values.
    return Collections.emptyIterator();
  }

  @Override
  protected String stringValue(String row, int columnIndex) {
    // The columnIndex is ignored: for a row "t", index 1 and index 6 both return "t".
    return row;
  }
}
