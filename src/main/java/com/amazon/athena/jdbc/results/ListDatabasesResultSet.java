/*
 * Lists databases (JDBC schemas) as rows that pair a database name with its catalog, in the column
 * order given by META_DATA. When no catalog is given, it walks the catalogs that
 * ListDataCatalogsResultSet yields and pages through Athena's listDatabases for each one in turn,
 * within the configured work group. When a catalog is given, only that catalog is paged. Each page
 * is filtered by the schema name pattern before it is buffered, and a catalog whose listing fails
 * with a MetadataException is skipped with a warning rather than ending the listing.
 */
package com.amazon.athena.jdbc.results;

import com.amazon.athena.jdbc.AthenaDataType;
import com.amazon.athena.jdbc.configuration.ConnectionConfiguration;
import com.amazon.athena.jdbc.support.LikePatternHelper;
import com.amazon.athena.jdbc.support.PaginatingIteratorBase;
import com.amazon.athena.jdbc.support.UncheckedSQLException;
import com.amazon.athena.logging.AthenaLogger;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.Database;
import software.amazon.awssdk.services.athena.model.ListDatabasesRequest;
import software.amazon.awssdk.services.athena.model.ListDatabasesResponse;
import software.amazon.awssdk.services.athena.model.MetadataException;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.utils.Pair;

@SuppressWarnings("Unused")
public class ListDatabasesResultSet extends IteratorResultSetBase<ExtendedDatabase>
{
    private static final AthenaLogger logger = AthenaLogger.of(ListDatabasesResultSet.class);

    private static final String SCHEMATA_TABLE_NAME = "SCHEMATA";
    private static final String SCHEMA_COLUMN_NAME = "TABLE_SCHEM";
    private static final String CATALOG_COLUMN_NAME = "TABLE_CATALOG";

    /**
     * TABLE_SCHEM is declared first and TABLE_CATALOG second; stringValue relies on that order.
     */
    private static final ResultSetMetadata META_DATA = ResultSetMetadata.builder().columnInfo(
        ColumnInfo.builder()
            .label(SCHEMA_COLUMN_NAME)
            .name(SCHEMA_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(SCHEMATA_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(128)
            .scale(0)
            .caseSensitive(false)
            .nullable(ColumnNullable.NOT_NULL)
            .build(),

        ColumnInfo.builder()
            .label(CATALOG_COLUMN_NAME)
            .name(CATALOG_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(SCHEMATA_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .caseSensitive(false)
            .nullable(ColumnNullable.NOT_NULL)
            .build()
    ).build();

    private final ConnectionConfiguration configuration;
    private final String catalogName;
    private final String schemaNamePattern;
    /**
     * Built in the constructor rather than in iterator(), and only read when catalogName is null.
     */
    private final Iterator<String> catalogIterator;

    public ListDatabasesResultSet(ConnectionConfiguration configuration, String catalogName, String schemaNamePattern)
    {
        super(META_DATA);
        this.configuration = configuration;
        // Wildcard escapes are removed because the catalog is used as an exact name in the
        // request, not as a pattern.
        this.catalogName = LikePatternHelper.unescapeWildcards(catalogName);
        this.schemaNamePattern = schemaNamePattern;
        this.catalogIterator = new ListDataCatalogsResultSet(configuration).iterator();
    }

    @Override
    protected Iterator<ExtendedDatabase> iterator()
    {
        // An empty catalog or empty pattern can match nothing, so no request is sent; null means
        // no restriction.
        if ((catalogName != null && catalogName.length() <= 0)
            || (schemaNamePattern != null && schemaNamePattern.length() <= 0)) {
            return Collections.emptyIterator();
        }

        return new DatabaseIterator(catalogIterator,
            configuration.getAthenaSdkClient(), configuration.getApiRequestTimeout(), configuration.getWorkGroup(),
            this.catalogName, this.schemaNamePattern);
    }

    /**
     * Drives the inherited paging state (currentPage, currentIndex, exhausted) across several
     * catalogs. Before each first-page load it sets currentCatalogName, which loadNextPage reads
     * when it builds the request.
     */
    private static class DatabaseIterator extends PaginatingIteratorBase<ExtendedDatabase>
    {
        private final AthenaAsyncClient athenaClient;
        private final String workGroup;
        private final String catalogName;
        private final String schemaNamePattern;
        private final Iterator<String> catalogIterator;
        /**
         * Catalog that the next request targets and that every row built from the current page is
         * tagged with.
         */
        private String currentCatalogName;

        DatabaseIterator(Iterator<String> catalogNamesIterator,
                         AthenaAsyncClient athenaClient,
                         Duration requestTimeout,
                         String workGroup,
                         String catalogName,
                         String schemaNamePattern)
        {
            super(requestTimeout);
            this.athenaClient = athenaClient;
            this.workGroup = workGroup;
            this.catalogName = catalogName;
            this.schemaNamePattern = schemaNamePattern;
            this.catalogIterator = catalogNamesIterator;
        }

        /**
         * A page has rows left while (currentIndex + 1) < currentPage.size(). For example, with 3
         * rows and currentIndex 2, 3 >= 3 means the page is used up. The final recursive call
         * makes a page that the pattern filtered down to zero rows fall through to the next page
         * or catalog.
         */
        @Override
        public boolean hasNext()
        {
            if (this.catalogName == null) {
                // Keeps moving to the next catalog while no rows are buffered and the current
                // catalog has no more pages.
                while ((currentPage == null || (exhausted && currentPage.isEmpty())) && catalogIterator.hasNext()) {
                    currentCatalogName = catalogIterator.next();
                    try {
                        loadNextPage();
                    }
                    catch (UncheckedSQLException e) {
                        // A MetadataException is expected two levels down, wrapped first in the
                        // completion error and then in UncheckedSQLException.
                        Throwable rootCause = (e.getCause() != null) ? e.getCause().getCause() : null;

                        if (rootCause instanceof MetadataException) {
                            // Log warning and skip this catalog
                            logger.warn("Could not list databases in catalog '{}' (catalog will be skipped): {}",
                                currentCatalogName, rootCause.getMessage());

                            // Mark page as empty and continue to next catalog
                            currentPage = Collections.emptyList();
                            // Marking the catalog as empty and finished lets the loop condition
                            // pick up the next catalog.
                            exhausted = true;
                        }
                        else {
                            // Re-throw other exceptions
                            throw e;
                        }
                    }
                }
                // The current catalog still has pages and its buffered rows are used up, so its
                // next page is fetched.
                if (!exhausted && currentPage != null && (currentIndex + 1) >= currentPage.size()) {
                    loadNextPage();
                }
                // The current catalog is finished, so later catalogs are loaded until one yields a
                // page with rows left or no catalogs remain.
                if (pageIsExhausted()) {
                    while (pageIsExhausted() && catalogIterator.hasNext()) {
                        currentCatalogName = catalogIterator.next();
                        try {
                            loadNextPage();
                        }
                        catch (UncheckedSQLException e) {
                            Throwable rootCause = (e.getCause() != null) ? e.getCause().getCause() : null;

                            if (rootCause instanceof MetadataException) {
                                // Log warning and skip this catalog
                                logger.warn("Could not list databases in catalog '{}' (catalog will be skipped): {}",
                                    currentCatalogName, rootCause.getMessage());

                                // Mark page as empty and continue to next catalog
                                currentPage = Collections.emptyList();
                                exhausted = true;
                            }
                            else {
                                // Re-throw other exceptions
                                throw e;
                            }
                        }
                    }
                }
            }
            else {
                // With a fixed catalog, every request targets it and catalogIterator is never
                // consulted.
                currentCatalogName = catalogName;
                // Loads the first page, or the next one once the buffered rows are consumed.
                // Nothing is fetched after the last page.
                if (!exhausted && (currentPage == null || (currentIndex + 1) >= currentPage.size())) {
                    loadNextPage();
                }
            }

            // A page that the pattern filtered empty is followed by the next ones.
            return !pageIsExhausted() && ((currentIndex + 1) < currentPage.size() || hasNext());
        }

        /**
         * True when no page has been loaded, or when the last page of the current catalog has no
         * rows left.
         */
        private boolean pageIsExhausted()
        {
            return currentPage == null || (exhausted && ((currentIndex + 1) >= currentPage.size()));
        }

        @Override
        protected CompletableFuture<Pair<List<ExtendedDatabase>, Optional<String>>> loadNextPage(Optional<String> nextToken)
        {
            final ListDatabasesRequest request = ListDatabasesRequest.builder()
                .workGroup(workGroup)
                .catalogName(currentCatalogName)
                .nextToken(nextToken.orElse(null))
                .build();

            logger.debug("Listing databases");
            logger.trace("Sending ListDatabases request: {}", request);

            // The warning is logged on failure, but the error still propagates to the caller.
            return athenaClient.listDatabases(request)
                .whenComplete((response, error) -> {
                    if (error != null) {
                        logger.warn(String.format("Could not list databases: %s", error.getMessage()), error);
                    }
                }).thenApply(response -> {
                    logger.trace("Listing databases succeeded, got {} database(s) before filtering with the database name pattern \"{}\"",
                        response.databaseList().size(), schemaNamePattern);

                    // Filtering happens on the client, so a page can shrink to zero rows while
                    // more pages remain.
                    List<Database> databases = dbsFilteredByNamePattern(response);
                    // Rows are tagged with currentCatalogName as read when the response arrives.
                    List<ExtendedDatabase> extendedDatabases = mapDatabasesToExtendedDatabases(databases);

                    logger.info("Listing databases succeeded, got {} database(s)", extendedDatabases.size());

                    // A null nextToken becomes empty, which marks this page as the catalog's last.
                    return Pair.of(extendedDatabases, Optional.ofNullable(response.nextToken()));
                });
        }

        private List<ExtendedDatabase> mapDatabasesToExtendedDatabases(List<Database> databases)
        {
            return databases.stream()
                .map(database -> new ExtendedDatabase(currentCatalogName, database.name()))
                .collect(Collectors.toList());
        }

        private List<Database> dbsFilteredByNamePattern(ListDatabasesResponse response)
        {
            // Databases are kept in response order, and only those whose names match the
            // LIKE-style pattern remain.
            return response.databaseList()
                .stream()
                .filter(db -> LikePatternHelper.matches(schemaNamePattern, db.name()))
                .collect(Collectors.toList());
        }
    }

    @Override
    protected String stringValue(ExtendedDatabase currentRow, int columnIndex)
    {
        // Index 1 is the TABLE_SCHEM column; any other index, including 2 for TABLE_CATALOG,
        // returns the catalog name.
        if (columnIndex == 1) {
            return currentRow.getSchemaName();
        }

        return currentRow.getCatalogName();
    }
}
