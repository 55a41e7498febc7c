/*
 * Tests the DataZoneIam and DataZoneIdc credentials provider factories against the shared
 * HttpsStandInServer, both for DataZone environments and for SageMaker project connections picked
 * by workgroup. The BeforeAll step points the SSO OIDC endpoint at that server and lists project
 * connections through standin.datazone.connections, and the AfterAll step removes both. Each test
 * builds parameters with domain, resolves a provider and reads the role and session from its
 * session token. Browser sign-ins are played either by a mocked BrowserControlHelper construction
 * or by a mocked Desktop, and counting them shows when a cached token was reused. The last tests
 * also connect through DriverManager and call SageMakerConnectionService directly.
 */
package com.amazon.athena.jdbc.authentication.datazone;

import static com.amazon.athena.jdbc.authentication.StandInBrowser.parameters;
import static com.amazon.athena.jdbc.authentication.StandInBrowser.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import com.amazon.athena.jdbc.authentication.StandInBrowser;
import com.amazon.athena.jdbc.authentication.datazone.helpers.BrowserControlHelper;
import com.amazon.athena.jdbc.cache.DriverCache;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.AuthenticationException;

import java.awt.Desktop;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.datazone.DataZoneClient;
import standin.https.HttpsStandInServer;

/** DataZoneIam and DataZoneIdc through their factories, for environments and SageMaker projects. */
class DataZoneCredentialsProvidersTest {
  /**
   * Base URL of the shared server, used as the DataZone endpoint override and as the target of
   * rerouted sign-in pages.
   */
  private static String base;

  @BeforeAll
  static void pointAtTheStandIns() {
    base = HttpsStandInServer.shared().baseUrl();
    System.setProperty("standin.ssooidc.endpoint", base);
    // Entries read as project, connection and workgroup joined by pipes: p-one has only c1, while
    // p-two has c2 for wg-a and c3 for wg-b.
    System.setProperty("standin.datazone.connections", "p-one|c1|primary;p-two|c2|wg-a;p-two|c3|wg-b");
  }

  @AfterAll
  static void clearSettings() {
    System.clearProperty("standin.ssooidc.endpoint");
    System.clearProperty("standin.datazone.connections");
  }

  /**
   * Base parameters for domain dzd-1 with DataZone calls sent to the shared server; extra pairs
   * are applied after them with putAll and replace any default of the same name.
   */
  private static Map<ConnectionParameter<?>, String> domain(String... more) {
    Map<ConnectionParameter<?>, String> parameters = parameters("Region", "us-east-1", "DataZoneDomainId", "dzd-1",
        "DataZoneDomainRegion", "us-east-1", "DataZoneEndpointOverride", base);
    parameters.putAll(parameters(more));
    return parameters;
  }

  @Test
  void dataZoneIamGivesEnvironmentOrProjectConnectionCredentials() {
    DataZoneIamCredentialsProviderFactory factory = new DataZoneIamCredentialsProviderFactory();
    // The environment session names the environment and the domain; User and Password carry the
    // key pair.
    assertEquals("datazone-environment/env-1/dzd-1", session(factory.create(domain("DataZoneEnvironmentId", "env-1",
        "User", "AKIA1", "Password", "secret"))));
    // One connection is taken whatever the workgroup; of several, the one the workgroup names.
    assertEquals("datazone-connection/c1/dzd-1", session(factory.create(domain("DataZoneProjectId", "p-one",
        "Workgroup", "other", "User", "AKIA1", "Password", "secret"))));
    // Of p-two's two connections, the one whose workgroup is wg-b, c3, is chosen.
    assertEquals("datazone-connection/c3/dzd-1", session(factory.create(domain("DataZoneProjectId", "p-two",
        "Workgroup", "wg-b", "User", "AKIA1", "Password", "secret"))));
    // A workgroup matching no connection fails at resolution, and the message lists the available
    // workgroups in order.
    assertEquals("No Athena connection found matching workgroup: wg-c. Available connections: [wg-a, wg-b]",
        assertThrows(AuthenticationException.class, () -> factory.create(domain("DataZoneProjectId", "p-two",
            "Workgroup", "wg-c", "User", "AKIA1", "Password", "secret")).resolveCredentials()).getMessage());
    // Several connections and no Workgroup fail with a message ending in this advice; only the
    // ending is checked.
    assertTrue(assertThrows(AuthenticationException.class, () -> factory.create(domain("DataZoneProjectId", "p-two",
        "User", "AKIA1", "Password", "secret")).resolveCredentials()).getMessage()
        .endsWith("Specify the Workgroup parameter to select the correct connection."));
    // User without Password is rejected at create.
    assertEquals("User parameter provided without Password parameter", assertThrows(IllegalArgumentException.class,
        () -> factory.create(domain("DataZoneEnvironmentId", "env-1", "User", "AKIA1"))).getMessage());
  }

  /** Runs the factory's environment provider with a browser helper that plays the browser, counting its sign-ins. */
  private static String environmentSession(Map<ConnectionParameter<?>, String> parameters, UnaryOperator<String> edit,
                                           AtomicInteger signIns) {
    // Every BrowserControlHelper built inside the try block is a mock whose launchBrowser answer
    // checks the page host, counts the sign-in and loads the same path and query from the shared
    // server.
    try (MockedConstruction<BrowserControlHelper> browsers = mockConstruction(BrowserControlHelper.class,
        (helper, context) -> doAnswer(call -> {
          URI page = call.getArgument(0);
          assertEquals("oidc.us-east-1.amazonaws.com", page.getHost());
          signIns.incrementAndGet();
          // The raw path and query are reused, so encoded values reach the server unchanged.
          StandInBrowser.open(URI.create(base + page.getRawPath() + "?" + page.getRawQuery()), edit);
          return null;
        }).when(helper).launchBrowser(any()))) {
      // The provider is created and resolved inside the try block, because the construction mock
      // ends when the block closes.
      return session(new DataZoneIdcCredentialsProviderFactory().create(parameters));
    }
  }

  @Test
  void dataZoneIdcSignsInForTheEnvironmentAndReusesTheCachedToken() {
    AtomicInteger signIns = new AtomicInteger();
    // Caching is on and a free port is taken for the callback listener.
    Map<ConnectionParameter<?>, String> parameters = domain("DataZoneEnvironmentId", "env-2",
        "IdentityCenterIssuerUrl", "https://identitycenter.amazonaws.com/ssoins-1", "EnableTokenCaching", "true",
        "ListenPort", String.valueOf(StandInBrowser.freePort()));
    assertEquals("datazone-environment/env-2/dzd-1", environmentSession(parameters, location -> location, signIns));
    assertEquals("datazone-environment/env-2/dzd-1", environmentSession(parameters, location -> location, signIns));
    // Two sessions with one sign-in: the second took the cached token.
    assertEquals(1, signIns.get());

    // A different environment with caching off forces a new sign-in, and this time the edit
    // replaces the callback's state value.
    parameters.putAll(parameters("DataZoneEnvironmentId", "env-3", "EnableTokenCaching", "false"));
    assertEquals("State mismatch in OAuth callback response", assertThrows(AuthenticationException.class,
        () -> environmentSession(parameters, location -> location.replaceAll("state=[^&]*", "state=forged"), signIns))
        .getMessage());
    // Overriding the DataZone endpoint with this address makes create throw
    // IllegalArgumentException.
    parameters.putAll(parameters("DataZoneEndpointOverride", "http://127.0.0.1:1"));
    assertThrows(IllegalArgumentException.class, () -> new DataZoneIdcCredentialsProviderFactory().create(parameters));
  }

  @Test
  void dataZoneIdcSignsInForTheSageMakerProjectConnectionOnceWhileItsCredentialsAndCachedTokenLast() throws Exception {
    // The factory gets its own cache and a Desktop that follows the redirect unchanged.
    DataZoneIdcCredentialsProviderFactory factory =
        new DataZoneIdcCredentialsProviderFactory(new DriverCache<>(), StandInBrowser.desktop(location -> location));
    assertEquals("datazone-connection/c2/dzd-1", session(factory.create(domain("DataZoneProjectId", "p-two",
        "Workgroup", "wg-a", "IdentityCenterIssuerUrl", "https://identitycenter.amazonaws.com/ssoins-1",
        "ListenPort", String.valueOf(StandInBrowser.freePort())))));

    // The driver's own factory: each connection resolves the credentials at connect and again for its query.
    Desktop desktop = StandInBrowser.desktop(location -> location);
    // The URL ends at ListenPort= so each connection appends a fresh free port.
    String url = "jdbc:athena://;CredentialsProvider=DataZoneIdc;Region=us-east-1;DataZoneDomainId=dzd-1;"
        + "DataZoneDomainRegion=us-east-1;DataZoneEndpointOverride=" + base + ";DataZoneProjectId=p-one;"
        + "IdentityCenterIssuerUrl=https://identitycenter.amazonaws.com/ssoins-1;EnableTokenCaching=true;ListenPort=";
    // Inside the try block Desktop.getDesktop returns the mock, so the driver's own factory opens
    // that Desktop.
    try (MockedStatic<Desktop> desktops = mockStatic(Desktop.class)) {
      desktops.when(Desktop::getDesktop).thenReturn(desktop);
      // Two connections, each resolving credentials at connect and again for its query.
      for (int connection = 0; connection < 2; connection++) {
        try (Connection athena = DriverManager.getConnection(url + StandInBrowser.freePort());
             ResultSet one = athena.createStatement().executeQuery("SELECT 1 AS one")) {
          assertTrue(one.next());
        }
      }
    }
    // Verifies a single browse call across both connections.
    verify(desktop).browse(any());
  }

  @Test
  void sageMakerConnectionServiceRefusesAProjectWithoutConnections() {
    // A client with a fixed region and a static key pair, handed directly to the service.
    DataZoneClient client = DataZoneClient.builder().region(Region.of("us-east-1"))
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIA1", "secret"))).build();
    // Project p-none has no entry in the connection list, and with no value for the third argument
    // the service fails with this message.
    assertEquals("No Athena connections found for domain: dzd-1, project: p-none", assertThrows(
        AuthenticationException.class, () -> new SageMakerConnectionService(client)
            .resolveCredentials("dzd-1", "p-none", Optional.empty())).getMessage());
  }
}
