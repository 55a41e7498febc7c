/*
 * Describes a column-privileges result set whose layout is eight VARCHAR columns, fixed once in
 * the static META_DATA and handed to IteratorResultSetBase by the constructor. The two overrides
 * supply the row source and the per-cell text. iterator() yields no elements and stringValue()
 * returns its row argument unchanged, so a caller receives the column layout with no row values.
 * Every instance shares the same metadata object, and nothing here depends on call order.
 */
package com.amazon.athena.jdbc.results;

import com.amazon.athena.jdbc.AthenaDataType;

import java.util.Collections;
import java.util.Iterator;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Implementation of a DatabaseMetadata {@link java.sql.ResultSet} describing columns privileges available.
 */
public class ColumnPrivilegesResultSet extends IteratorResultSetBase<String> {

    /**
     * Each constant serves as both the label and the name of one column. The order of the
     * ColumnInfo entries in META_DATA sets the 1-based column positions; the order of these
     * constants does not.
     */
    private static final String TABLE_CAT_COLUMN_NAME = "TABLE_CAT";
    private static final String TABLE_SCHEM_COLUMN_NAME = "TABLE_SCHEM";
    private static final String TABLE_NAME_COLUMN_NAME = "TABLE_NAME";
    private static final String COLUMN_NAME_COLUMN_NAME = "COLUMN_NAME";
    private static final String GRANTOR_COLUMN_NAME = "GRANTOR";
    private static final String GRANTEE_COLUMN_NAME = "GRANTEE";
    private static final String PRIVILEGE_COLUMN_NAME = "PRIVILEGE";
    private static final String IS_GRANTABLE_COLUMN_NAME = "IS_GRANTABLE";

    /**
     * Reported as the table name of every column, together with the INFORMATION_SCHEMA schema and
     * AwsDataCatalog catalog set on each entry.
     */
    private static final String COLUMN_PRIVILEGES_TABLE_NAME = "COLUMN_PRIVILEGES";

    /**
     * Built once when the class loads and shared by every instance. Entry order is column order,
     * so TABLE_CAT is column 1 and IS_GRANTABLE is column 8, and reordering entries shifts what
     * any index-based read returns. All eight columns are VARCHAR with precision 256 and scale 0.
     * Only TABLE_CAT, TABLE_SCHEM and GRANTOR are marked nullable; the other five are NOT_NULL.
     */
    private static final ResultSetMetadata META_DATA = ResultSetMetadata.builder().columnInfo(
        ColumnInfo.builder()
            .label(TABLE_CAT_COLUMN_NAME)
            .name(TABLE_CAT_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(COLUMN_PRIVILEGES_TABLE_NAME)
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
            .tableName(COLUMN_PRIVILEGES_TABLE_NAME)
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
            .tableName(COLUMN_PRIVILEGES_TABLE_NAME)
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
            .tableName(COLUMN_PRIVILEGES_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(GRANTOR_COLUMN_NAME)
            .name(GRANTOR_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(COLUMN_PRIVILEGES_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NULLABLE)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(GRANTEE_COLUMN_NAME)
            .name(GRANTEE_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(COLUMN_PRIVILEGES_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(PRIVILEGE_COLUMN_NAME)
            .name(PRIVILEGE_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(COLUMN_PRIVILEGES_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(IS_GRANTABLE_COLUMN_NAME)
            .name(IS_GRANTABLE_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(COLUMN_PRIVILEGES_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build()
    ).build();

    public ColumnPrivilegesResultSet() {
        // Takes no arguments, so the layout passed to the base class is the same whatever catalog,
        // schema or table a caller asked about.
        super(META_DATA);
    }

    @Override
    protected Iterator<String> iterator() {
        // Collections.emptyIterator() has no elements, so this class supplies no privilege rows
        // regardless of the caller's filters.
        return Collections.emptyIterator();
    }

    @Override
    protected String stringValue(String row, int columnIndex) {
        // A row is a single String and columnIndex is ignored, so every column index would yield
        // that same string. With the empty iterator above, this class's own data never supplies a
        // row to convert.
        return row;
    }
}
