/*
 * Provides a foreign-key cross-reference result set whose layout is fourteen columns fixed in the
 * static META_DATA, which the constructor passes to IteratorResultSetBase. The overrides supply
 * the rows and the cell text. iterator() yields no elements, and stringValue() hands back its row
 * argument for any column index, so callers get the column layout with no row values. Ten columns
 * are VARCHAR text and four are SMALLINT. The metadata object is built once and shared by every
 * instance, and no state depends on call order.
 */
package com.amazon.athena.jdbc.results;

import com.amazon.athena.jdbc.AthenaDataType;

import java.util.Collections;
import java.util.Iterator;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Implementation of a DatabaseMetadata {@link java.sql.ResultSet} describing foreign keys.
 */
public class CrossReferenceResultSet extends IteratorResultSetBase<String> {

    /**
     * Each column is labelled with the string value of its constant.
     */
    private static final String PKTABLE_CAT_COLUMN_NAME = "PKTABLE_CAT";
    /**
     * Like PKTABLE_CAT, each of these gives one column both its label and its name. A column's
     * position comes from the order of entries in META_DATA, not from the order here. Changing a
     * string value changes the label that callers look up by name.
     */
    private static final String PKTABLE_SCHEM_COLUMN_NAME = "PKTABLE_SCHEM";
    private static final String PKTABLE_NAME_COLUMN_NAME = "PKTABLE_NAME";
    private static final String PKCOLUMN_NAME_COLUMN_NAME = "PKCOLUMN_NAME";
    private static final String FKTABLE_CAT_COLUMN_NAME = "FKTABLE_CAT";
    private static final String FKTABLE_SCHEM_COLUMN_NAME = "FKTABLE_SCHEM";
    private static final String FKTABLE_NAME_COLUMN_NAME = "FKTABLE_NAME";
    private static final String FKCOLUMN_NAME_COLUMN_NAME = "FKCOLUMN_NAME";
    /**
     * KEY_SEQ, UPDATE_RULE, DELETE_RULE and DEFERRABILITY are the four columns declared SMALLINT
     * in META_DATA; all the other columns are VARCHAR.
     */
    private static final String KEY_SEQ_COLUMN_NAME = "KEY_SEQ";
    private static final String UPDATE_RULE_COLUMN_NAME = "UPDATE_RULE";
    private static final String DELETE_RULE_COLUMN_NAME = "DELETE_RULE";
    private static final String FK_NAME_COLUMN_NAME = "FK_NAME";
    private static final String PK_NAME_COLUMN_NAME = "PK_NAME";
    private static final String DEFERRABILITY_COLUMN_NAME = "DEFERRABILITY";

    /**
     * Set as the table name of all fourteen columns, alongside INFORMATION_SCHEMA as schema and
     * AwsDataCatalog as catalog.
     */
    private static final String CROSS_REFERENCE_TABLE_NAME = "CROSS_REFERENCE";

    /**
     * Built once at class load. Entry order fixes the 1-based positions: PKTABLE_CAT is 1,
     * PKCOLUMN_NAME 4, FKTABLE_CAT 5, KEY_SEQ 9, FK_NAME 12 and DEFERRABILITY 14. Moving an entry
     * changes what index-based reads return. VARCHAR entries use precision 256 and SMALLINT
     * entries precision 0, all with scale 0. Six columns are nullable: PKTABLE_CAT, PKTABLE_SCHEM,
     * FKTABLE_CAT, FKTABLE_SCHEM, FK_NAME and PK_NAME. The other eight, including all four
     * SMALLINT columns, are NOT_NULL.
     */
    private static final ResultSetMetadata META_DATA = ResultSetMetadata.builder().columnInfo(
        ColumnInfo.builder()
            .label(PKTABLE_CAT_COLUMN_NAME)
            .name(PKTABLE_CAT_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NULLABLE)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(PKTABLE_SCHEM_COLUMN_NAME)
            .name(PKTABLE_SCHEM_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NULLABLE)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(PKTABLE_NAME_COLUMN_NAME)
            .name(PKTABLE_NAME_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(PKCOLUMN_NAME_COLUMN_NAME)
            .name(PKCOLUMN_NAME_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(FKTABLE_CAT_COLUMN_NAME)
            .name(FKTABLE_CAT_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NULLABLE)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(FKTABLE_SCHEM_COLUMN_NAME)
            .name(FKTABLE_SCHEM_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NULLABLE)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(FKTABLE_NAME_COLUMN_NAME)
            .name(FKTABLE_NAME_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(FKCOLUMN_NAME_COLUMN_NAME)
            .name(FKCOLUMN_NAME_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(KEY_SEQ_COLUMN_NAME)
            .name(KEY_SEQ_COLUMN_NAME)
            .type(AthenaDataType.SMALLINT.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(0)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(UPDATE_RULE_COLUMN_NAME)
            .name(UPDATE_RULE_COLUMN_NAME)
            .type(AthenaDataType.SMALLINT.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(0)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(DELETE_RULE_COLUMN_NAME)
            .name(DELETE_RULE_COLUMN_NAME)
            .type(AthenaDataType.SMALLINT.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(0)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(FK_NAME_COLUMN_NAME)
            .name(FK_NAME_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NULLABLE)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(PK_NAME_COLUMN_NAME)
            .name(PK_NAME_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .nullable(ColumnNullable.NULLABLE)
            .caseSensitive(false)
            .build(),
        ColumnInfo.builder()
            .label(DEFERRABILITY_COLUMN_NAME)
            .name(DEFERRABILITY_COLUMN_NAME)
            .type(AthenaDataType.SMALLINT.athenaName())
            .tableName(CROSS_REFERENCE_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(0)
            .scale(0)
            .nullable(ColumnNullable.NOT_NULL)
            .caseSensitive(false)
            .build()
    ).build();

    public CrossReferenceResultSet() {
        // The metadata is the same for every instance and takes no constructor input, so the
        // column layout never varies with the tables a caller names.
        super(META_DATA);
    }

    @Override
    protected Iterator<String> iterator() {
        // Returns an iterator with no elements, so no foreign-key rows are produced regardless of
        // which tables were asked about. Any rows returned here would each be a single String, as
        // the type parameter requires.
        return Collections.emptyIterator();
    }

    @Override
    protected String stringValue(String row, int columnIndex) {
        // Returns the row itself and ignores columnIndex. With a String row, all fourteen columns,
        // the four SMALLINT ones included, would read as the same text. Because iterator() is
        // empty, this class supplies no row for it to convert.
        return row;
    }
}
