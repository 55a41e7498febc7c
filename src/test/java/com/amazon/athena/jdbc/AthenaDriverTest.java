/*
 * Exercises AthenaDriver as a user would, through java.sql.DriverManager and plain JDBC URLs. It
 * covers query execution through each result fetcher, update counts and failures, the shape of
 * metadata results, each credentials provider that needs no browser, URL prefix matching, version
 * reporting, property info and configuration errors. The supporting servers read their settings
 * from system properties. TemporaryProperties sets these per test, and restore() puts the previous
 * values back after each test so no setting leaks into the next. S3 contents live in a fresh
 * temporary folder per test.
 */
package com.amazon.athena.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.athena.TemporaryProperties;
import com.amazon.athena.jdbc.authentication.CredentialsProviderFactory;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.support.DriverVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import standin.Tokens;
import standin.https.HttpsStandInServer;

/** Each job as a user runs it: DriverManager finds the driver through its service file and connects with a URL. */
class AthenaDriverTest {
  /**
   * Static credentials from User and Password keep most tests off the credential chains. The
   * trailing semicolon lets tests append more Key=Value pairs directly.
   */
  private static final String STATIC = "jdbc:athena://;Region=us-east-1;CredentialsProvider=Static;User=AKID;Password=SECRET;";
  /**
   * Registered as alice's role in standin.idp.users and passed as PreferredRole below, so the
   * login and the requested role agree.
   */
  private static final String ROLE = "arn:aws:iam::111122223333:role/Reader";
  private final TemporaryProperties systemProperties = new TemporaryProperties();
  @TempDir
  Path folder;

  @BeforeEach
  void standIns() {
    // S3 objects for this test are stored under the per-test temporary folder.
    systemProperties.set("standin.s3.root", folder.toString());
    // One user, alice, with password right-pw and ROLE, in user:password:role form.
    systemProperties.set("standin.idp.users", "alice:right-pw:" + ROLE);
  }

  @AfterEach
  void restore() {
    systemProperties.restore();
  }

  /** The rows, each one's columns joined with "/". */
  private static List<String> rows(ResultSet resultSet) throws SQLException {
    List<String> rows = new ArrayList<>();
    while (resultSet.next()) {
      List<String> row = new ArrayList<>();
      // Columns are 1-based, and each row's values are joined with /, so a SYSTEM_RANGE row reads
      // like 1/v1.
      for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
        row.add(resultSet.getString(i));
      }
      rows.add(String.join("/", row));
    }
    return rows;
  }

  /**
   * Opens the connection, checks isValid(0) and closes it. The URL serves as the assertion
   * message, so a loop reports which URL failed.
   */
  private static void connects(String url) throws SQLException {
    try (Connection connection = DriverManager.getConnection(url)) {
      assertTrue(connection.isValid(0), url);
    }
  }

  @Test
  void queriesReadTheirRowsThroughEachFetcherAndFallBackWithoutS3() throws SQLException {
    // Three fetchers chosen by name, the default with no OutputLocation (the case without S3), and
    // client-side KMS encryption of the output must all give the same rows.
    for (String fetcher : List.of("ResultFetcher=S3;OutputLocation=s3://results/d", "ResultFetcher=GetQueryResultsStream;"
        + "OutputLocation=s3://results/d", "ResultFetcher=GetQueryResults;OutputLocation=s3://results/d", "",
        "OutputLocation=s3://results/kms;OutputEncryptionOption=CSE_KMS")) {
      try (Connection connection = DriverManager.getConnection(STATIC + fetcher);
           Statement statement = connection.createStatement()) {
        // The fetcher string is the assertion message, so a failure names the setting.
        assertEquals(List.of("1/v1", "2/v2", "3/v3"),
            rows(statement.executeQuery("SELECT \"X\", 'v' || \"X\" AS v FROM SYSTEM_RANGE(1, 3)")), fetcher);
      }
    }
  }

  @Test
  void dmlGivesItsUpdateCountDdlNoRowsAndAFailedQueryItsReason() throws SQLException {
    try (Connection connection = DriverManager.getConnection(STATIC + "OutputLocation=s3://results/d");
         Statement statement = connection.createStatement()) {
      // execute returns false for DDL because there is no result set, and getResultSet is then
      // null.
      assertFalse(statement.execute("CREATE TABLE driven (id INT)"));
      assertNull(statement.getResultSet());
      assertEquals(2, statement.executeUpdate("INSERT INTO driven VALUES (1), (2)"));
      // SHOW TABLES gives the table and then the database in each row.
      assertTrue(rows(statement.executeQuery("SHOW TABLES FROM \"default\"")).contains("driven/default"));
      SQLException failed = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM missing_table"));
      // The message carries the query's failed state and Athena's reason.
      assertTrue(failed.getMessage().contains("failed: Table \"missing_table\" not found"), failed.getMessage());
    }
  }

  @Test
  void metadataListsCatalogsAndSchemasAndGivesTheFixedColumnsWithoutRows() throws SQLException {
    try (Connection connection = DriverManager.getConnection(STATIC)) {
      DatabaseMetaData metaData = connection.getMetaData();
      assertTrue(rows(metaData.getCatalogs()).contains("AwsDataCatalog"));
      assertTrue(rows(metaData.getSchemas()).contains("default/AwsDataCatalog"));
      // Athena has no keys, privileges, pseudo columns or type hierarchy, so each of these calls
      // returns an empty result set that still has the JDBC column layout.
      for (ResultSet empty : List.of(metaData.getColumnPrivileges(null, "default", "t", null),
          metaData.getCrossReference(null, "default", "t", null, "default", "u"), metaData.getImportedKeys(null, "default", "t"),
          metaData.getExportedKeys(null, "default", "t"), metaData.getPseudoColumns(null, null, null, null),
          metaData.getSuperTables(null, null, null), metaData.getSuperTypes(null, null, null))) {
        assertFalse(empty.next());
      }
      List<Integer> columns = new ArrayList<>();
      for (ResultSet empty : List.of(metaData.getColumnPrivileges(null, null, null, null),
          metaData.getPseudoColumns(null, null, null, null), metaData.getSuperTables(null, null, null),
          metaData.getSuperTypes(null, null, null))) {
        columns.add(empty.getMetaData().getColumnCount());
      }
      // Expected column counts are 8 for getColumnPrivileges, 12 for getPseudoColumns, 4 for
      // getSuperTables and 6 for getSuperTypes.
      assertEquals(List.of(8, 12, 4, 6), columns);
      ResultSet keys = metaData.getImportedKeys(null, "default", "t");
      ResultSetMetaData keyColumns = keys.getMetaData();
      assertEquals(14, keyColumns.getColumnCount());
      // KEY_SEQ is column 9 of the 14 key columns and is typed SMALLINT; column 12, FK_NAME, is
      // nullable.
      assertEquals("KEY_SEQ", keyColumns.getColumnName(9));
      assertEquals(Types.SMALLINT, keyColumns.getColumnType(9));
      assertEquals(ResultSetMetaData.columnNullable, keyColumns.isNullable(12));
      // findColumn matches labels regardless of case, so deferrability finds DEFERRABILITY at
      // position 14.
      assertEquals(14, keys.findColumn("deferrability"));
    }
  }

  @Test
  void eachCredentialsProviderWithoutABrowserConnectsByName() throws Exception {
    // Each provider name is appended to this prefix together with its own parameters.
    String url = "jdbc:athena://;Region=us-east-1;CredentialsProvider=";
    systemProperties.set("aws.accessKeyId", "AKIAPROP");
    systemProperties.set("aws.secretAccessKey", "secretprop");
    // With no CredentialsProvider the default chain is used, and it finds the aws.accessKeyId and
    // aws.secretAccessKey properties set just above.
    connects("jdbc:athena://;Region=us-east-1");
    // The profile file is written into the temporary folder and pointed to by
    // aws.sharedCredentialsFile.
    systemProperties.set("aws.sharedCredentialsFile", Files.writeString(folder.resolve("credentials"),
        "[dev]\naws_access_key_id=AKIADEV\naws_secret_access_key=secretdev\n").toString());
    connects(url + "Profile;ProfileName=dev");
    String base = HttpsStandInServer.shared().baseUrl();
    // The instance metadata endpoint is pointed at the shared local HTTPS server.
    systemProperties.set("aws.ec2MetadataServiceEndpoint", base);
    connects(url + "InstanceProfile");
    // CredentialsProviderArguments are split on commas and passed to the constructor of the named
    // class, here the KeysProvider nested in CredentialsProvidersTest.
    connects(url + "Custom;CredentialsProviderArguments=AKIA1,secret1;CredentialsProviderClass="
        + "com.amazon.athena.jdbc.authentication.CredentialsProvidersTest$KeysProvider");
    // A parameter declared by a factory that is registered while the test runs. The driver must
    // accept it in the URL once the factory lists it in connectionParameters.
    ConnectionParameter<String> vaultKey = ConnectionParameter.<String>builder().name("VaultKey").build();
    // Registering a factory named Vault makes CredentialsProvider=Vault resolvable from the URL.
    AthenaDriver.registerCredentialsProvider(new CredentialsProviderFactory() {
      @Override
      public String name() {
        return "Vault";
      }

      @Override
      public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
        ConnectionParameters.checkIfPresentAndThrow(List.of(vaultKey), parameters);
        // The access key id is VaultKey's value from the URL, and the secret is fixed.
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(vaultKey.findValue(parameters).get(), "secret"));
      }

      @Override
      public Collection<ConnectionParameter<?>> connectionParameters() {
        return List.of(vaultKey);
      }
    });
    connects(url + "Vault;VaultKey=AKIAVAULT");

    // The SAML providers log in at the local HTTPS server. The port is everything after the last
    // colon of its base URL, so a base ending in :8443 gives IdpPort=8443, and the password is
    // appended per case.
    String idp = ";IdpHost=127.0.0.1;IdpPort=" + base.substring(base.lastIndexOf(':') + 1) + ";User=alice;Password=";
    // Each identity provider gets the parameters it requires; the last one also turns on Lake
    // Formation and names the role.
    for (String saml : List.of("AzureAD;TenantId=t1;ClientId=c1;ClientSecret=s1", "Okta;OktaAppId=0oa1", "Ping",
        "ADFS;LakeFormationEnabled=true;PreferredRole=" + ROLE)) {
      connects(url + saml + idp + "right-pw");
    }
    // A wrong password yields no SAML response, which is reported with the exact wording checked
    // below.
    SQLException refused = assertThrows(SQLException.class, () -> connects(url + "ADFS" + idp + "wrong"));
    assertEquals("Could not connect to Athena: Login to ADFS failed: it returned no SAML response. Check the User and "
        + "Password.", refused.getMessage());

    // A JWT for alice, issued now with an exp from Tokens.epochSecondsIn(600), is used by both
    // web-identity providers below.
    String token = Tokens.jwt(Map.of("sub", "alice", "aud", "athena-jdbc", "iat", Instant.now().getEpochSecond(),
        "exp", Tokens.epochSecondsIn(600)));
    connects(url + "JWT;PreferredRole=" + ROLE + ";WebIdentityToken=" + token);
    connects(url + "JWT_TIP;ApplicationRoleArn=arn:aws:iam::111:role/App;WorkgroupArn=arn:aws:athena:us-east-1:111:"
        + "workgroup/primary;CustomerIdcApplicationArn=arn:aws:sso::111:application/ssoins-1/apl-1;"
        + "AccessRoleArn=arn:aws:iam::111:role/Access;WebIdentityToken=" + token);
    // DataZoneEndpointOverride sends the DataZone calls to the local server.
    connects(url + "DataZoneIam;DataZoneDomainId=dzd-1;DataZoneDomainRegion=us-east-1;DataZoneEndpointOverride=" + base
        + ";DataZoneEnvironmentId=env-1;User=AKIA1;Password=secret1");
  }

  @Test
  void theServiceFileFindsTheDriverForBothPrefixesOnly() throws SQLException {
    // getDriver finds AthenaDriver without Class.forName, through the driver's service
    // registration that DriverManager loads.
    Driver driver = DriverManager.getDriver("jdbc:athena://");
    assertInstanceOf(AthenaDriver.class, driver);
    // The alternative jdbc:awsathena: prefix is accepted and connects as well.
    assertTrue(driver.acceptsURL("jdbc:awsathena://"));
    connects(STATIC.replace("jdbc:athena:", "jdbc:awsathena:"));
    // connect returns null for a foreign URL, which lets DriverManager try other drivers and
    // finally report No suitable driver.
    assertNull(driver.connect("jdbc:foreign://x", new Properties()));
    assertTrue(assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:foreign://x")).getMessage()
        .startsWith("No suitable driver"));
    // The driver's major and minor versions come from DriverVersion.
    assertEquals(DriverVersion.instance().majorVersion(), driver.getMajorVersion());
    assertEquals(DriverVersion.instance().minorVersion(), driver.getMinorVersion());
    // The build filtered the pom's version into the resource.
    assertTrue(DriverVersion.instance().fullVersion().startsWith(driver.getMajorVersion() + "."));
  }

  @Test
  void propertyInfoListsEveryParameterWithTheGivenValues() throws SQLException {
    Driver driver = DriverManager.getDriver("jdbc:athena://");
    Properties properties = new Properties();
    properties.setProperty("catalog", "sales");
    Map<String, String> info = new HashMap<>();
    // URL parameters and the Properties object are merged: Region and the app id come from the
    // URL, and Catalog comes from the lowercase catalog property.
    for (DriverPropertyInfo property : driver.getPropertyInfo("jdbc:athena://;Region=us-east-1;OktaAppId=0oa1", properties)) {
      info.put(property.name, property.value);
    }
    // Every registered parameter is listed, even one absent from both sources, so the key set
    // equals the registry's names.
    assertEquals(ConnectionParameters.connectionParameters().stream().map(ConnectionParameter::name)
        .collect(Collectors.toSet()), info.keySet());
    // Parameters of the token, DataZone and SSO providers must be among them.
    Stream.of("WebIdentityToken", "DataZoneDomainId", "SsoLoginUrl", "OidcClientId", "SsoAccountId")
        .forEach(name -> assertTrue(info.containsKey(name), name));
    assertEquals("us-east-1", info.get("Region"));
    assertEquals("0oa1", info.get("OktaAppId"));
    assertEquals("sales", info.get("Catalog"));
    // An unset parameter shows its default, as Database does, or null when it has none, as
    // OutputLocation does.
    assertEquals("default", info.get("Database"));
    assertNull(info.get("OutputLocation"));
    // A foreign URL yields an empty array rather than an exception.
    assertEquals(0, driver.getPropertyInfo("jdbc:foreign://x", properties).length);
  }

  @Test
  void configurationErrorsAreSqlExceptionsAtConnect() {
    // Configuration errors are wrapped into SQLException with a Could not connect: prefix, and the
    // message of the underlying error is kept.
    assertEquals("Could not connect: The Region parameter must be specified", assertThrows(SQLException.class,
        () -> DriverManager.getConnection("jdbc:athena://;CredentialsProvider=Static;User=AKID;Password=SECRET"))
        .getMessage());
    // A bare key without = is malformed.
    assertEquals("Could not connect: Malformed connection parameter \"Workgroup\": expected Key=Value",
        assertThrows(SQLException.class, () -> DriverManager.getConnection(STATIC + "Workgroup")).getMessage());
    // The message lists the allowed fetcher values.
    assertEquals("Could not connect: Invalid value for ResultFetcher: \"Carrier\", expected auto, S3, "
        + "GetQueryResultsStream, GetQueryResults", assertThrows(SQLException.class,
        () -> DriverManager.getConnection(STATIC + "ResultFetcher=Carrier")).getMessage());
    // A provider name that was never registered is rejected at connect.
    assertTrue(assertThrows(SQLException.class, () -> DriverManager.getConnection(
        "jdbc:athena://;Region=us-east-1;CredentialsProvider=Kerberos"))
        .getMessage().startsWith("Could not connect: Unknown credentials provider \"Kerberos\""));
  }
}
