package com.amazon.athena.jdbc.results;

import com.amazon.athena.jdbc.AthenaDataType;
import com.amazon.athena.jdbc.configuration.ConnectionConfiguration;
import com.amazon.athena.jdbc.support.PaginatingIteratorBase;
import com.amazon.athena.logging.AthenaLogger;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.DataCatalogSummary;
import software.amazon.awssdk.services.athena.model.ListDataCatalogsRequest;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.glue.GlueAsyncClient;
import software.amazon.awssdk.services.glue.model.AccessDeniedException;
import software.amazon.awssdk.services.glue.model.Catalog;
import software.amazon.awssdk.services.glue.model.EntityNotFoundException;
import software.amazon.awssdk.services.glue.model.GetCatalogsRequest;
import software.amazon.awssdk.utils.Pair;

/**
 * Result set listing the available catalogs.
 * <p>
 * Enumerates the catalogs: first those registered with Athena (e.g., awsdatacatalog, or
 * any federated catalogs) via {@code listDataCatalogs}, then the catalogs registered
 * in AWS Glue (including those owned by other accounts that have been shared with this
 * account) via the Glue {@code getCatalogs} API.
 */
@SuppressWarnings("Unused")
public class ListDataCatalogsResultSet extends IteratorResultSetBase<String>
{
    private static final AthenaLogger logger = AthenaLogger.of(ListDataCatalogsResultSet.class);

    private static final String CATALOGS_TABLE_NAME = "CATALOGS";
    private static final String CATALOG_COLUMN_NAME = "TABLE_CAT";

    /**
     * Rows are catalog names only, so the single column below is the whole row.
     */
    private static final ResultSetMetadata META_DATA = ResultSetMetadata.builder().columnInfo(
        ColumnInfo.builder()
            .label(CATALOG_COLUMN_NAME)
            .name(CATALOG_COLUMN_NAME)
            .type(AthenaDataType.VARCHAR.athenaName())
            .tableName(CATALOGS_TABLE_NAME)
            .schemaName("INFORMATION_SCHEMA")
            .catalogName("AwsDataCatalog")
            .precision(256)
            .scale(0)
            .caseSensitive(false)
            .nullable(ColumnNullable.NOT_NULL)
            .build()
    ).build();

    private final ConnectionConfiguration configuration;

    public ListDataCatalogsResultSet(ConnectionConfiguration configuration)
    {
        super(META_DATA);
        this.configuration = configuration;
    }

    @Override
    protected Iterator<String> iterator()
    {
        // Both iterators are built for every call, so each call lists the catalogs from scratch.
        Iterator<String> athenaCatalogs = new AthenaCatalogIterator(configuration.getAthenaSdkClient(),
            configuration.getApiRequestTimeout(), configuration.getWorkGroup());
        Iterator<String> glueCatalogs = new GlueCatalogIterator(configuration.getGlueSdkClient(),
            configuration.getApiRequestTimeout());
        return new DataCatalogsIterator(athenaCatalogs, glueCatalogs);
    }

    /**
     * Concatenates the Athena-registered catalogs and then the Glue-registered
     * catalogs. The Glue stream is only requested once Athena's catalogs have been
     * exhausted, so Athena-registered catalogs come first in the output.
     */
    private static class DataCatalogsIterator implements Iterator<String>
    {
        private final Iterator<String> athenaCatalogs;
        private final Iterator<String> glueCatalogs;

        DataCatalogsIterator(Iterator<String> athenaCatalogs, Iterator<String> glueCatalogs)
        {
            this.athenaCatalogs = athenaCatalogs;
            this.glueCatalogs = glueCatalogs;
        }

        @Override
        public boolean hasNext()
        {
            // Short-circuit order matters: Glue's hasNext is called only after Athena's returns
            // false, so no Glue request goes out while Athena catalogs remain.
            return athenaCatalogs.hasNext() || glueCatalogs.hasNext();
        }

        @Override
        public String next()
        {
            // Athena catalogs are drained before any Glue catalog is returned, so Athena names
            // always come first.
            if (athenaCatalogs.hasNext()) {
                return athenaCatalogs.next();
            }
            if (glueCatalogs.hasNext()) {
                return glueCatalogs.next();
            }
            throw new NoSuchElementException("No more catalogs");
        }
    }

    /**
     * Iterates over the catalogs Athena already knows about via {@code listDataCatalogs}.
     */
    private static class AthenaCatalogIterator extends PaginatingIteratorBase<String>
    {
        private final AthenaAsyncClient athenaClient;
        private final String workGroup;

        AthenaCatalogIterator(AthenaAsyncClient athenaClient, Duration requestTimeout, String workGroup)
        {
            super(requestTimeout);
            this.athenaClient = athenaClient;
            this.workGroup = workGroup;
        }

        @Override
        protected CompletableFuture<Pair<List<String>, Optional<String>>> loadNextPage(Optional<String> nextToken)
        {
            // An absent token is sent as null, which requests the first page.
            final ListDataCatalogsRequest request = ListDataCatalogsRequest.builder()
                .workGroup(workGroup)
                .nextToken(nextToken.orElse(null))
                .build();

            logger.debug("Listing catalogs");
            logger.trace("Sending ListDataCatalogs request: {}", request);

            // whenComplete only logs; the failure still reaches the caller, so an Athena listing
            // error is not swallowed here.
            return athenaClient.listDataCatalogs(request)
                .whenComplete((response, error) -> {
                    if (error != null) {
                        logger.warn(String.format("Could not list catalogs: %s", error.getMessage()), error);
                    }
                }).thenApply(response -> {
                    List<String> catalogNames = response.dataCatalogsSummary().stream()
                        .map(DataCatalogSummary::catalogName)
                        .collect(Collectors.toList());

                    logger.info("Listing catalogs succeeded, got {} catalog(s)", catalogNames.size());

                    // A null token from the response becomes an empty Optional, marking this page
                    // as the last one.
                    return Pair.of(catalogNames, Optional.ofNullable(response.nextToken()));
                });
        }
    }

    /**
     * Iterates over the catalogs registered in Glue (including those owned by other
     * accounts that have been shared with this account). Requests the Glue
     * {@code getCatalogs} API recursively, so catalogs nested under other catalogs are
     * included.
     * <p>
     * The {@code getCatalogs} API is paginated (one response per page); each page of
     * results is buffered into the inherited {@code currentPage} list and the next page is
     * fetched only once the buffered page is exhausted. A failure fetching additional
     * catalogs because of missing permissions or a missing entity is downgraded to a
     * warning so that the Athena-registered catalogs are still returned.
     */
    private static class GlueCatalogIterator extends PaginatingIteratorBase<String>
    {
        private final GlueAsyncClient glueClient;

        GlueCatalogIterator(GlueAsyncClient glueClient, Duration requestTimeout)
        {
            super(requestTimeout);
            this.glueClient = glueClient;
        }

        /**
         * Returns the relative catalog name parsed from a Glue fully qualified catalog ID.
         * Cross-account catalog IDs are of the form {@code accountId:CATALOG_NAME}; only
         * the part after the account ID is returned. Names without an account prefix are
         * returned unchanged.
         */
        static String stripAccountPrefix(String catalogId)
        {
            // Only the first colon is used, so "acct:sales" gives "sales", "acct:a:b" gives "a:b",
            // and ":x" gives "x".
            int colonIndex = catalogId.indexOf(':');
            return colonIndex >= 0 ? catalogId.substring(colonIndex + 1) : catalogId;
        }

        @Override
        protected CompletableFuture<Pair<List<String>, Optional<String>>> loadNextPage(Optional<String> nextToken)
        {
            GetCatalogsRequest request = GetCatalogsRequest.builder()
                .recursive(true)
                .nextToken(nextToken.orElse(null))
                .build();

            logger.debug("Listing additional catalogs");
            logger.trace("Sending GetCatalogs request: {}", request);

            return glueClient.getCatalogs(request)
                .thenApply(response -> {
                    List<String> newCatalogNames = Collections.emptyList();

                    // The SDK can report the list as absent rather than empty; that case yields an
                    // empty page.
                    if (response.hasCatalogList()) {
                        // Null and empty IDs are dropped before stripAccountPrefix, which would
                        // throw on a null ID.
                        newCatalogNames = response.catalogList().stream()
                            .map(Catalog::catalogId)
                            .filter(id -> id != null && !id.isEmpty())
                            .map(GlueCatalogIterator::stripAccountPrefix)
                            .collect(Collectors.toList());
                    }

                    logger.info("Additional catalog page returned {} catalog(s)", newCatalogNames.size());
                    return Pair.of(newCatalogNames, Optional.ofNullable(response.nextToken()));
                })
                .exceptionally(error -> {
                    // Async failures usually arrive wrapped in CompletionException, so the SDK
                    // exception is unwrapped before its type is checked.
                    Throwable cause = (error instanceof CompletionException) ? error.getCause() : error;

                    if (cause instanceof AccessDeniedException || cause instanceof EntityNotFoundException) {
                        // Access denied or entity not found must not fail the listing of
                        // catalogs Athena already knows about.
                        logger.warn("Could not retrieve additional catalogs: {}. Some catalogs may not be listed.",
                            cause.getMessage(), cause);
                        // The empty token ends Glue paging, so one denied or missing page stops
                        // all further Glue requests.
                        return Pair.of(Collections.emptyList(), Optional.empty());
                    }

                    // Propagate anything else
                    if (error instanceof CompletionException) {
                        // An existing CompletionException is rethrown as is to avoid a second
                        // wrapping layer.
                        throw (CompletionException) error;
                    }
                    // exceptionally cannot throw a checked Throwable, so any other error is
                    // wrapped in an unchecked CompletionException.
                    throw new CompletionException(error);
                });
        }
    }

    @Override
    protected String stringValue(String row, int columnIndex)
    {
        // There is only one column, so the row itself is the value for any index.
        return row;
    }
}
