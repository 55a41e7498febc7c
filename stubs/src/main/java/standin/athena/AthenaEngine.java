// Stand-in for the Athena service: the query engine behind the stand-in Athena and streaming clients.
package standin.athena;

import com.amazon.athena.client.results.AthenaMetadataParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.InvalidRequestException;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.QueryExecutionContext;
import software.amazon.awssdk.services.athena.model.QueryExecutionState;
import software.amazon.awssdk.services.athena.model.QueryExecutionStatus;
import software.amazon.awssdk.services.athena.model.ResultConfiguration;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.StatementType;
import standin.Settings;

/**
 * Runs query text as given on H2, in memory: one database per catalog ({@code AwsDataCatalog} and the
 * comma-separated names of {@code standin.athena.catalogs} / {@code STANDIN_ATHENA_CATALOGS}), the
 * query's database being the schema ({@code default} is created when missing). Queries run in the
 * background. With an output location, the result is written under the S3 stand-in's root:
 * {@code <id>.csv} (quoted CSV, header row first) for rows, {@code <id>.txt} (tab separated) for SHOW,
 * and a {@code .metadata} object beside it for every statement.
 */
public final class AthenaEngine {
  private static final AthenaEngine INSTANCE = new AthenaEngine();
  private static final String DEFAULT_CATALOG = "AwsDataCatalog";
  private static final Set<String> DML = Set.of("INSERT", "UPDATE", "DELETE", "MERGE");
  private static final Pattern KEYWORDS = Pattern.compile("^[\\s(]*(\\w+)(?:\\s+(\\w+))?");
  private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
  private static final int DEFAULT_PAGE_SIZE = 1000;

  private final Map<String, Execution> executions = new ConcurrentHashMap<>();
  private final ExecutorService runner = Executors.newCachedThreadPool(task -> {
    Thread thread = new Thread(task, "athena-standin-query");
    thread.setDaemon(true);
    return thread;
  });

  private AthenaEngine() {
  }

  public static AthenaEngine get() {
    return INSTANCE;
  }

  /** One page of a finished query's rows; the header row of a SELECT comes first. */
  public record Page(ResultSetMetadata metadata, Long updateCount, List<String[]> rows, String nextToken) {
  }

  private static final class Execution {
    final String id;
    final StartQueryExecutionRequest request;
    final String catalog;
    final String database;
    QueryExecutionState state = QueryExecutionState.QUEUED;
    String reason;
    Statement statement;
    StatementType statementType;
    String substatementType;
    String outputLocation;
    ResultSetMetadata metadata;
    Long updateCount;
    List<String[]> rows = List.of();

    Execution(String id, StartQueryExecutionRequest request) {
      this.id = id;
      this.request = request;
      QueryExecutionContext context = request.queryExecutionContext();
      this.catalog = context == null || context.catalog() == null ? DEFAULT_CATALOG : context.catalog();
      this.database = context == null || context.database() == null ? "default" : context.database();
    }

    boolean isFinal() {
      return state == QueryExecutionState.SUCCEEDED || state == QueryExecutionState.FAILED
          || state == QueryExecutionState.CANCELLED;
    }
  }


  /** {@code AwsDataCatalog}, then the catalogs the setting names. */
  public List<String> catalogNames() {
    List<String> names = new ArrayList<>(List.of(DEFAULT_CATALOG));
    for (String name : Settings.get("standin.athena.catalogs", "STANDIN_ATHENA_CATALOGS", "").split(",")) {
      if (!name.isBlank() && names.stream().noneMatch(name.strip()::equalsIgnoreCase)) {
        names.add(name.strip());
      }
    }
    return names;
  }

  /** The schemas (databases) of a catalog; empty when the engine holds no catalog of that name. */
  public Optional<List<String>> schemaNames(String catalog) {
    if (catalogNames().stream().noneMatch(catalog::equalsIgnoreCase)) {
      return Optional.empty();
    }
    try (Connection connection = connect(catalog); ResultSet schemas = connection.getMetaData().getSchemas()) {
      List<String> names = new ArrayList<>();
      while (schemas.next()) {
        names.add(schemas.getString("TABLE_SCHEM"));
      }
      return Optional.of(names);
    } catch (SQLException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  private Connection connect(String catalog) throws SQLException {
    if (catalogNames().stream().noneMatch(catalog::equalsIgnoreCase)) {
      throw new SQLException(String.format("CATALOG_NOT_FOUND: Catalog '%s' does not exist", catalog));
    }
    // Each catalog is an H2 in-memory database that starts empty and, through DB_CLOSE_DELAY=-1,
    // keeps its tables until the JVM exits. Athena's catalogs are registered data catalogs
    // instead; here they are only the names the setting lists.
    Connection connection = DriverManager.getConnection("jdbc:h2:mem:athena-standin-"
        + catalog.toLowerCase(Locale.ROOT) + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
    try (Statement statement = connection.createStatement()) {
      statement.execute("CREATE SCHEMA IF NOT EXISTS \"default\"");
    }
    return connection;
  }

  public String start(StartQueryExecutionRequest request) {
    ResultConfiguration results = request.resultConfiguration();
    if (results != null && results.outputLocation() != null && !results.outputLocation().startsWith("s3://")) {
      throw InvalidRequestException.builder()
          .message("Invalid output location, an s3:// URI is expected: " + results.outputLocation()).build();
    }
    Execution execution = new Execution(UUID.randomUUID().toString(), request);
    executions.put(execution.id, execution);
    runner.execute(() -> run(execution));
    return execution.id;
  }

  private Execution execution(String id) {
    Execution execution = id == null ? null : executions.get(id);
    if (execution == null) {
      throw InvalidRequestException.builder().message("QueryExecution " + id + " was not found").build();
    }
    return execution;
  }

  public QueryExecution queryExecution(String id) {
    Execution e = execution(id);
    synchronized (e) {
      ResultConfiguration given = e.request.resultConfiguration();
      return QueryExecution.builder()
          .queryExecutionId(e.id)
          .query(e.request.queryString())
          .statementType(e.statementType)
          .substatementType(e.substatementType)
          .resultConfiguration(ResultConfiguration.builder().outputLocation(e.outputLocation)
              .encryptionConfiguration(given == null ? null : given.encryptionConfiguration()).build())
          .queryExecutionContext(QueryExecutionContext.builder().catalog(e.catalog).database(e.database).build())
          .status(QueryExecutionStatus.builder().state(e.state).stateChangeReason(e.reason).build())
          .workGroup(e.request.workGroup())
          .build();
    }
  }

  /** Cancels a query that has not ended; the running H2 statement is cancelled too. */
  public void stop(String id) {
    Execution e = execution(id);
    Statement running;
    synchronized (e) {
      if (e.isFinal()) {
        return;
      }
      e.state = QueryExecutionState.CANCELLED;
      e.reason = "Query cancelled by user";
      running = e.statement;
    }
    if (running != null) {
      try {
        running.cancel();
      } catch (SQLException ignored) {
        // the query ends on its own
      }
    }
  }

  /** Rows from the offset the token holds, at most maxResults (default 1000) of them. */
  public Page page(String id, String nextToken, Integer maxResults) {
    Execution e = execution(id);
    synchronized (e) {
      if (e.state != QueryExecutionState.SUCCEEDED) {
        throw InvalidRequestException.builder().message(e.isFinal()
            ? "Query did not succeed, its state is " + e.state + ": " + e.reason
            : "Query has not yet finished. Current state: " + e.state).build();
      }
    }
    int from;
    try {
      from = nextToken == null ? 0 : Integer.parseInt(nextToken);
    } catch (NumberFormatException x) {
      from = -1;
    }
    int size = maxResults == null ? DEFAULT_PAGE_SIZE : maxResults;
    // Any maxResults of 1 or more is accepted here, while the GetQueryResults API refuses values
    // above 1000. The token is only the row offset as decimal text, where Athena's token is
    // opaque.
    if (from < 0 || from > e.rows.size() || size < 1) {
      throw InvalidRequestException.builder().message(String.format("Invalid page request: nextToken %s, maxResults %s",
          nextToken, maxResults)).build();
    }
    int to = (int) Math.min(e.rows.size(), (long) from + size);
    return new Page(e.metadata, e.updateCount, e.rows.subList(from, to), to < e.rows.size() ? String.valueOf(to) : null);
  }

  private void run(Execution e) {
    String query = e.request.queryString();
    try (Connection connection = connect(e.catalog); Statement statement = connection.createStatement()) {
      connection.setSchema(e.database.toLowerCase(Locale.ROOT));
      synchronized (e) {
        if (e.isFinal()) {
          return;
        }
        e.state = QueryExecutionState.RUNNING;
        e.statement = statement;
      }
      Matcher keywords = KEYWORDS.matcher(query);
      String first = keywords.find() ? keywords.group(1).toUpperCase(Locale.ROOT) : "";
      String second = first.isEmpty() || keywords.group(2) == null ? "" : "_" + keywords.group(2).toUpperCase(Locale.ROOT);
      StatementType type;
      String substatementType;
      String extension;
      ResultSetMetadata metadata;
      Long updateCount = null;
      List<String[]> rows = new ArrayList<>();
      byte[] data = null;
      // The query text runs as H2 SQL, not on Athena's Trino-based engine, so syntax, functions
      // and error messages follow H2. A statement Athena accepts may fail here, and the reverse.
      if (statement.execute(query)) {
        boolean show = first.equals("SHOW");
        try (ResultSet resultSet = statement.getResultSet()) {
          metadata = metadata(resultSet.getMetaData(), e.catalog);
          List<ColumnInfo> columns = metadata.columnInfo();
          if (!show) {
            rows.add(columns.stream().map(ColumnInfo::label).toArray(String[]::new));
          }
          while (resultSet.next()) {
            String[] row = new String[columns.size()];
            for (int i = 0; i < row.length; i++) {
              row[i] = value(resultSet, i + 1, columns.get(i).type());
            }
            rows.add(row);
          }
        }
        type = show ? StatementType.UTILITY : StatementType.DML;
        substatementType = show ? first + second : "SELECT";
        extension = show ? ".txt" : ".csv";
        data = show ? text(rows, "\t", false) : text(rows, ",", true);
      } else if (DML.contains(first)) {
        type = StatementType.DML;
        substatementType = first;
        extension = ".csv";
        updateCount = statement.getLargeUpdateCount();
        metadata = ResultSetMetadata.builder().columnInfo(ColumnInfo.builder().name("rows").label("rows")
            .type("bigint").precision(19).nullable(ColumnNullable.NULLABLE).catalogName(e.catalog).build()).build();
      } else {
        type = StatementType.DDL;
        substatementType = first + second;
        extension = ".txt";
        metadata = ResultSetMetadata.builder().build();
      }
      ResultConfiguration results = e.request.resultConfiguration();
      String outputLocation = null;
      if (results != null && results.outputLocation() != null) {
        String location = results.outputLocation();
        outputLocation = location + (location.endsWith("/") ? "" : "/") + e.id + extension;
        if (data != null) {
          write(outputLocation, data);
        }
        write(outputLocation + ".metadata", AthenaMetadataParser.write(metadata, updateCount));
      }
      synchronized (e) {
        if (!e.isFinal()) {
          e.statementType = type;
          e.substatementType = substatementType;
          e.outputLocation = outputLocation;
          e.metadata = metadata;
          e.updateCount = updateCount;
          e.rows = rows;
          e.state = QueryExecutionState.SUCCEEDED;
        }
      }
    } catch (SQLException | IOException | RuntimeException x) {
      synchronized (e) {
        if (!e.isFinal()) {
          e.state = QueryExecutionState.FAILED;
          e.reason = x.getMessage();
        }
      }
    } finally {
      synchronized (e) {
        e.statement = null;
      }
    }
  }

  private static ResultSetMetadata metadata(ResultSetMetaData md, String catalog) throws SQLException {
    ColumnInfo[] columns = new ColumnInfo[md.getColumnCount()];
    for (int i = 1; i <= columns.length; i++) {
      columns[i - 1] = ColumnInfo.builder()
          .catalogName(catalog)
          .schemaName(md.getSchemaName(i))
          .tableName(md.getTableName(i))
          .name(md.getColumnName(i))
          .label(md.getColumnLabel(i))
          .type(athenaType(md.getColumnType(i), md.getColumnTypeName(i)))
          .precision(md.getPrecision(i))
          .scale(md.getScale(i))
          .nullable(md.isNullable(i) == ResultSetMetaData.columnNoNulls ? ColumnNullable.NOT_NULL
              : md.isNullable(i) == ResultSetMetaData.columnNullable ? ColumnNullable.NULLABLE : ColumnNullable.UNKNOWN)
          .caseSensitive(md.isCaseSensitive(i))
          .build();
    }
    return ResultSetMetadata.builder().columnInfo(columns).build();
  }

  private static String athenaType(int sqlType, String typeName) {
    switch (sqlType) {
      case Types.BOOLEAN: case Types.BIT: return "boolean";
      case Types.TINYINT: return "tinyint";
      case Types.SMALLINT: return "smallint";
      case Types.INTEGER: return "integer";
      case Types.BIGINT: return "bigint";
      case Types.REAL: return "real";
      case Types.FLOAT: case Types.DOUBLE: return "double";
      case Types.DECIMAL: case Types.NUMERIC: return "decimal";
      case Types.CHAR: case Types.NCHAR: return "char";
      case Types.DATE: return "date";
      case Types.TIME: return "time";
      case Types.TIMESTAMP: return "timestamp";
      case Types.TIMESTAMP_WITH_TIMEZONE: return "timestamp with time zone";
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "varbinary";
      case Types.ARRAY: return "array";
      // Any JDBC type without a case above, such as H2's row or interval types, is reported as
      // varchar, or as json when H2 names the type JSON. Athena would report map, row and similar
      // types by their own names.
      default: return "JSON".equalsIgnoreCase(typeName) ? "json" : "varchar";
    }
  }

  private static String value(ResultSet resultSet, int column, String type) throws SQLException {
    switch (type) {
      case "boolean":
        boolean bool = resultSet.getBoolean(column);
        return resultSet.wasNull() ? null : String.valueOf(bool);
      case "decimal":
        BigDecimal decimal = resultSet.getBigDecimal(column);
        return decimal == null ? null : decimal.toPlainString();
      case "timestamp":
        LocalDateTime timestamp = resultSet.getObject(column, LocalDateTime.class);
        return timestamp == null ? null : TIMESTAMP.format(timestamp);
      default:
        return resultSet.getString(column);
    }
  }

  /** Rows separated by newlines; quoted fields have quotes doubled, a null is an empty field. */
  private static byte[] text(List<String[]> rows, String separator, boolean quoted) {
    StringBuilder out = new StringBuilder();
    for (String[] row : rows) {
      for (int i = 0; i < row.length; i++) {
        if (i > 0) {
          out.append(separator);
        }
        if (row[i] != null) {
          out.append(quoted ? '"' + row[i].replace("\"", "\"\"") + '"' : row[i]);
        }
      }
      out.append('\n');
    }
    return out.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** Writes {@code s3://bucket/key} as the S3 stand-in keeps it: {@code <standin.s3.root>/bucket/key}. */
  private static void write(String s3Uri, byte[] content) throws IOException {
    Path file = Settings.s3Root().resolve(s3Uri.substring("s3://".length()));
    Files.createDirectories(file.getParent());
    Files.write(file, content);
  }
}
