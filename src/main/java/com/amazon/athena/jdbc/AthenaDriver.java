package com.amazon.athena.jdbc;

import com.amazon.athena.jdbc.authentication.AdfsCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.AzureAdCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.BrowserAzureCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.BrowserOidcTipCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.BrowserSamlCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.BrowserSsoOidcCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.CredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.CredentialsProviderRegistry;
import com.amazon.athena.jdbc.authentication.CustomCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.DefaultCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.InstanceProfileCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.JwtCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.JwtTrustedIdentityCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.OktaCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.PingCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.ProfileCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.StaticCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.datazone.DataZoneIamCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.datazone.DataZoneIdcCredentialsProviderFactory;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.CacheManager;
import com.amazon.athena.jdbc.cache.DriverCache;
import com.amazon.athena.jdbc.configuration.ConnectionConfiguration;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.configuration.UrlParser;
import com.amazon.athena.jdbc.support.DriverVersion;
import com.amazon.athena.logging.AthenaLogger;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * {@link Driver} implementation for connecting to Amazon Athena.
 * It serves "jdbc:athena" URLs, and also accepts the older "jdbc:awsathena" prefix unless
 * another driver already claims that prefix.
 */
public class AthenaDriver implements Driver {
  private static final AthenaLogger logger = AthenaLogger.of(AthenaDriver.class);

  /**
   * The URI prefix of this driver.
   */
  public static final String JDBC_PROTOCOL = "jdbc:athena";
  /**
   * The global cache of this driver. Might be used to cache credentials or similar as long as for each key,
   * a new value can be loaded.
   * <p><b>Important:</b> The cache must be thread-safe.</p>
   */
  private static final Cache DRIVER_CACHE = new DriverCache<>();

  /**
   * The URI prefix of the previous version 2 driver.
   */
  private static final String DEPRECATED_JDBC_PROTOCOL = "jdbc:awsathena";

  private static final CredentialsProviderRegistry CREDENTIALS_PROVIDERS_REGISTRY =
      new CredentialsProviderRegistry();

  private final Collection<ConnectionParameter<?>> connectionParameters;
  private final UrlParser urlParser;
  private final BiFunction<Map<ConnectionParameter<?>, String>, CredentialsProviderRegistry, ConnectionConfiguration>
      connectionConfigurationFactory;
  private final Function<ConnectionConfiguration, AthenaConnection> connectionFactory;

  static {
    registerCredentialsProvider(new AdfsCredentialsProviderFactory());
    registerCredentialsProvider(new AzureAdCredentialsProviderFactory());
    registerCredentialsProvider(new BrowserAzureCredentialsProviderFactory(CacheManager.getInstance()));
    registerCredentialsProvider(new BrowserSamlCredentialsProviderFactory(CacheManager.getInstance()));
    registerCredentialsProvider(new CustomCredentialsProviderFactory());
    registerCredentialsProvider(new DefaultCredentialsProviderFactory());
    registerCredentialsProvider(new InstanceProfileCredentialsProviderFactory());
    registerCredentialsProvider(new JwtCredentialsProviderFactory());
    registerCredentialsProvider(new OktaCredentialsProviderFactory());
    registerCredentialsProvider(new PingCredentialsProviderFactory());
    registerCredentialsProvider(new ProfileCredentialsProviderFactory());
    registerCredentialsProvider(new StaticCredentialsProviderFactory());
    registerCredentialsProvider(new DataZoneIdcCredentialsProviderFactory(CacheManager.getInstance()));
    registerCredentialsProvider(new DataZoneIamCredentialsProviderFactory());
    registerCredentialsProvider(new JwtTrustedIdentityCredentialsProviderFactory(DRIVER_CACHE));
    registerCredentialsProvider(new BrowserSsoOidcCredentialsProviderFactory(CacheManager.getInstance()));
    registerCredentialsProvider(new BrowserOidcTipCredentialsProviderFactory(DRIVER_CACHE, CacheManager.getInstance()));

    try {
      register();
    } catch (SQLException e) {
      // A failed registration fails class initialization, so a driver that loaded but was never
      // registered cannot exist.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Default constructor, which is also called by the {@link java.sql.DriverManager}.
   */
  @SuppressWarnings("WeakerAccess")
  // Used by the DriverManager
  public AthenaDriver() {
    // Reads the global parameter list, so the parameters of providers registered later are known too.
    this(ConnectionParameters.connectionParameters(), ConnectionConfiguration::from,
        AthenaConnection::new);
  }

  /**
   * Constructor for this class. Creates this driver with a given set of connection parameters.
   *
   * @param connectionParameters The set of connection parameters.
   * @param connectionConfigurationFactory The factory for the {@link ConnectionConfiguration}.
   * @param connectionFactory The factory for the {@link AthenaConnection}.
   */
  AthenaDriver(
      Collection<ConnectionParameter<?>> connectionParameters,
      BiFunction<Map<ConnectionParameter<?>, String>, CredentialsProviderRegistry, ConnectionConfiguration>
          connectionConfigurationFactory,
      Function<ConnectionConfiguration, AthenaConnection> connectionFactory) {
    this(new UrlParser(JDBC_PROTOCOL, Collections.singleton(DEPRECATED_JDBC_PROTOCOL), connectionParameters),
        connectionParameters, connectionConfigurationFactory, connectionFactory);
  }

  /**
   * Constructor for this class. Creates this driver with a given URL parser.
   *
   * @param urlParser The {@link UrlParser} which parses the JDBC connection url
   * @param connectionParameters The set of connection parameters.
   * @param connectionConfigurationFactory The factory for the {@link ConnectionConfiguration}.
   * @param connectionFactory The factory for the {@link AthenaConnection}.
   */
  AthenaDriver(
      UrlParser urlParser,
      Collection<ConnectionParameter<?>> connectionParameters,
      BiFunction<Map<ConnectionParameter<?>, String>, CredentialsProviderRegistry, ConnectionConfiguration>
          connectionConfigurationFactory,
      Function<ConnectionConfiguration, AthenaConnection> connectionFactory) {
    this.urlParser = urlParser;
    this.connectionParameters = connectionParameters;
    this.connectionConfigurationFactory = connectionConfigurationFactory;
    this.connectionFactory = connectionFactory;
  }

  /**
   * Register the {@code AthenaDriver} with the {@link DriverManager} if this was not already done.
   *
   * @throws SQLException An error occurred during registration.
   */
  public static void register() throws SQLException {
    // Checks by exact class, so loading the class again, or calling register() twice, does not add
    // a second instance.
    if (registeredDriver() == null) {
      DriverManager.registerDriver(new AthenaDriver());
    }
  }

  /**
   * Deregister the {@code AthenaDriver} if it was previously registered.
   *
   * @throws SQLException An error occurred while deregistering the driver.
   */
  public static void deregister() throws SQLException {
    // When nothing is registered, null is passed on to DriverManager.
    DriverManager.deregisterDriver(registeredDriver());
  }

  @SuppressWarnings("WeakerAccess")
  public static void registerCredentialsProvider(CredentialsProviderFactory credentialsProviderFactory) {
    // One lock covers both the registry and the global parameter list, so a provider and its
    // parameters are always added together.
    synchronized (CREDENTIALS_PROVIDERS_REGISTRY) {
      CREDENTIALS_PROVIDERS_REGISTRY.register(credentialsProviderFactory);
      ConnectionParameters.registerConnectionParameters(credentialsProviderFactory.connectionParameters());
    }
  }

  @Override
  public Connection connect(String url, Properties defaults) throws SQLException {
    if (url == null) {
      throw new SQLException("Connection URL cannot be null");
    }

    try {
      // The unchecked cast treats Properties as a String map; non-String values in defaults would
      // only fail where they are read. A URL the parser does not match gives an empty result, and
      // connect returns null as JDBC requires for foreign URLs.
      Optional<AthenaConnection> connection = urlParser.parseUrl(url, (Map<String, String>) (Map) defaults)
          .map(parameters -> connectionConfigurationFactory.apply(parameters, CREDENTIALS_PROVIDERS_REGISTRY))
          .map(connectionFactory);
      // testConnection runs before the connection is handed back, so bad settings surface here
      // instead of on first use.
      return connection.isPresent() ? connection.get().testConnection() : null;
    } catch (IllegalArgumentException e) {
      // Configuration errors come up as IllegalArgumentException and are turned into SQLException,
      // the only checked type connect may throw.
      throw new SQLException(String.format("Could not connect: %s", e.getMessage()), e);
    }
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    // The DriverManager scan runs only for URLs with the old prefix. Because "jdbc:athena" is not
    // a prefix of "jdbc:awsathena", the check does not catch current URLs.
    if (url.startsWith(DEPRECATED_JDBC_PROTOCOL) && isVersion2DriverRegistered()) {
      // If we do not exclude that protocol, this would accept any URI following the deprecated version 2
      // driver. Hence, if someone has the general AthenaDriver (JDBC v2) driver loaded, this would
      // wrongly match.
      logger.warn("Another driver that accepts the Athena JDBC v2 protocol (\""+DEPRECATED_JDBC_PROTOCOL+"\") is " +
          "already registered.In this case, the v3 driver does not accept URLs starting with this protocol");
      return false;
    }
    return urlParser.isMatchingUrl(url);
  }

  private boolean isVersion2DriverRegistered() throws SQLException {
    Enumeration<Driver> registeredDrivers = DriverManager.getDrivers();

    while (registeredDrivers.hasMoreElements()) {
      Driver driver = registeredDrivers.nextElement();

      // Skips this instance and any driver that also accepts "jdbc:athena", so only a driver for
      // the old prefix alone counts as the version 2 driver.
      if (driver != this && !driver.acceptsURL(JDBC_PROTOCOL) && driver.acceptsURL(DEPRECATED_JDBC_PROTOCOL)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties defaults) {
    // Lists every known parameter, with null for any value not given. An unmatched URL yields an
    // empty array, not null.
    return urlParser.parseUrl(url, (Map<String, String>) (Map) defaults)
        .map(givenConnectionParameters ->
            connectionParameters.stream()
                .map(parameter -> {
                  Optional<String> value = parameter.findValue(givenConnectionParameters).map(Object::toString);
                  return new DriverPropertyInfo(parameter.name(), value.orElse(null));
                })
                .toArray(DriverPropertyInfo[]::new))
        .orElseGet(() -> new DriverPropertyInfo[0]);
  }

  @Override
  public int getMajorVersion() {
    return DriverVersion.instance().majorVersion();
  }

  @Override
  public int getMinorVersion() {
    return DriverVersion.instance().minorVersion();
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  private static Driver registeredDriver() {
    Enumeration<Driver> e = DriverManager.getDrivers();
    while (e.hasMoreElements()) {
      Driver d = e.nextElement();
      if (d.getClass() == AthenaDriver.class) {
        return d;
      }
    }
    return null;
  }
}
