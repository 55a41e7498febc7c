/*
 * Tests the SAML-based credentials providers, Azure AD, Okta, Ping, ADFS, browser SAML and browser
 * Azure, by signing in at the shared HttpsStandInServer and checking which role and session the
 * returned session credentials name and how many minutes they last. The BeforeAll step sets the
 * identity provider's users through the standin.idp.users property, and the AfterAll step puts
 * back the value that was there before. Parameters go through the driver's UrlParser together with
 * the factory's own parameters, so tests write them as the tail of a JDBC URL. Browser providers
 * get a mocked Desktop whose browse call loads the login page, posts its form with the given
 * fields and then posts the identity provider's answer form to the driver's local callback.
 */
package com.amazon.athena.jdbc.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.amazon.athena.jdbc.cache.DriverCache;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.configuration.UrlParser;
import com.amazon.athena.jdbc.support.AuthenticationException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import standin.TemporaryCredentials;
import standin.https.HttpsStandInServer;

/** The SAML providers sign in at the HTTPS stand-in and assume a role of the assertion. */
class SamlCredentialsProvidersTest {
  /**
   * Role that alice receives when no preferred role is given.
   */
  private static final String READER = "arn:aws:iam::111122223333:role/Reader";
  /**
   * Only role of bob, and alice's second role.
   */
  private static final String WRITER = "arn:aws:iam::111122223333:role/Writer";
  /**
   * Host that azureClient resolves to the loopback address and the shared server's port.
   */
  private static final String AZURE_HOST = "login.microsoftonline.com";
  /**
   * Earlier value of standin.idp.users, put back by restore.
   */
  private static String savedUsers;
  /**
   * Port of the shared server, used as IdpPort and in the login and callback URLs.
   */
  private static int port;

  @BeforeAll
  static void users() {
    port = URI.create(HttpsStandInServer.shared().baseUrl()).getPort();
    savedUsers = System.getProperty("standin.idp.users");
    // Comma-separated entries read as user, password and roles joined by colons, with several
    // roles joined by a pipe: bob has Writer, and alice has Reader and Writer.
    System.setProperty("standin.idp.users", "bob:pw2:" + WRITER + ",alice:right-pw:" + READER + "|" + WRITER);
  }

  @AfterAll
  static void restore() {
    // Null means the property was unset before, so it is cleared instead of being set.
    if (savedUsers == null) {
      System.clearProperty("standin.idp.users");
    } else {
      System.setProperty("standin.idp.users", savedUsers);
    }
  }

  /**
   * Adds the factory's parameters to the driver's, so factory-specific names such as TenantId or
   * OktaAppId are recognised when parsing.
   */
  private static Map<ConnectionParameter<?>, String> parameters(CredentialsProviderFactory factory, String pairs) {
    List<ConnectionParameter<?>> known = new ArrayList<>(ConnectionParameters.connectionParameters());
    known.addAll(factory.connectionParameters());
    // The given pairs follow a fixed Region, and get() takes the parsed map.
    return new UrlParser("jdbc:athena", Collections.emptySet(), known)
        .parseUrl("jdbc:athena://;Region=us-east-1;" + pairs, null).get();
  }

  private static AwsSessionCredentials resolve(CredentialsProviderFactory factory, String pairs) {
    // Creates the provider and resolves it in one step, so a failure in either stage reaches the
    // caller.
    return (AwsSessionCredentials) factory.create(parameters(factory, pairs)).resolveCredentials();
  }

  /** Asserts the role and session the credentials were issued for and their lifetime in minutes. */
  private static void assertIssued(String roleAndSession, long minutes, AwsSessionCredentials credentials) {
    assertEquals(roleAndSession, TemporaryCredentials.roleAndSessionOf(credentials.sessionToken()));
    // toMinutes truncates, so credentials for 60 minutes checked a few seconds later read 59.
    long left = Duration.between(Instant.now(), credentials.expirationTime().get()).toMinutes();
    // Accepts the full count or one less, covering the time between issue and check.
    assertTrue(left == minutes || left == minutes - 1, left + " minutes");
  }

  private static String failure(CredentialsProviderFactory factory, String pairs) {
    // Expects an AuthenticationException from create or resolution and returns its message.
    return assertThrows(AuthenticationException.class, () -> resolve(factory, pairs)).getMessage();
  }

  @Test
  void azureAdSendsUserAndPasswordToTheTokenEndpoint() {
    AzureAdCredentialsProviderFactory factory = new AzureAdCredentialsProviderFactory();
    // IdpHost and IdpPort send the token request to the shared server.
    String azure = "TenantId=t1;ClientId=c1;ClientSecret=s1;User=alice;IdpHost=127.0.0.1;IdpPort=" + port;
    AwsCredentialsProvider provider = factory.create(parameters(factory, azure + ";Password=right-pw"));
    AwsSessionCredentials credentials = (AwsSessionCredentials) provider.resolveCredentials();
    // alice has two roles, and the first, Reader, is taken, with the default 60-minute lifetime.
    assertIssued(READER + "/alice", 60, credentials);
    // The second call returns the same credentials object, so the provider keeps its credentials
    // instead of signing in again.
    assertSame(credentials, provider.resolveCredentials());
    // The identity provider's error and description for a wrong password are carried into the
    // message.
    assertEquals("AzureAD responded with error. Error: invalid_grant, Description: Invalid username, password or "
        + "authorization code.", failure(factory, azure + ";Password=wrong"));
  }

  @ParameterizedTest
  @ValueSource(strings = {"Okta", "Ping", "ADFS"})
  void passwordProvidersSignInAtTheirIdentityProvider(String name) {
    CredentialsProviderFactory factory = name.equals("Okta") ? new OktaCredentialsProviderFactory()
        : name.equals("Ping") ? new PingCredentialsProviderFactory() : new AdfsCredentialsProviderFactory();
    // Each factory reports the name it was chosen by.
    assertEquals(name, factory.name());
    // One parameter string serves all three factories; the password is appended for each case.
    String idp = "OktaAppId=0oa1;IdpHost=127.0.0.1;IdpPort=" + port + ";User=bob;Password=";
    // bob's single role is Writer.
    assertIssued(WRITER + "/bob", 60, resolve(factory, idp + "pw2"));
    // Okta words its failure differently from Ping and ADFS.
    assertEquals(name.equals("Okta") ? "Okta authentication failed: Authentication failed"
        : "Login to " + name + " failed: it returned no SAML response. Check the User and Password.",
        failure(factory, idp + "wrong"));
  }

  @Test
  void roleIsThePreferredOneOrTheFirstAndLakeFormationCanAssumeIt() {
    AdfsCredentialsProviderFactory factory = new AdfsCredentialsProviderFactory();
    String adfs = "IdpHost=127.0.0.1;IdpPort=" + port + ";User=alice;Password=right-pw";
    // No preferred role: the first role, Reader, is taken.
    assertIssued(READER + "/alice", 60, resolve(factory, adfs));
    // The stand-in writes the second role principal first.
    assertIssued(WRITER + "/alice", 15, resolve(factory, adfs + ";PreferredRole=" + WRITER
        + ";RoleSessionDuration=900"));
    // LakeFormationEnabled adds a LakeFormation- prefix to the session name and keeps the
    // 60-minute lifetime.
    assertIssued(WRITER + "/LakeFormation-alice", 60, resolve(factory, adfs + ";PreferredRole=" + WRITER
        + ";LakeFormationEnabled=true"));
    // A preferred role absent from the assertion fails, and the message lists the assertion's
    // roles.
    assertEquals("The preferred role arn:aws:iam::111122223333:role/Admin is not among the roles of the SAML "
        + "assertion: " + READER + ", " + WRITER,
        failure(factory, adfs + ";PreferredRole=arn:aws:iam::111122223333:role/Admin"));
  }

  @Test
  void aMissingRequiredParameterIsNamed() {
    OktaCredentialsProviderFactory factory = new OktaCredentialsProviderFactory();
    // A missing OktaAppId is rejected at create, before any call to the identity provider.
    assertEquals("The OktaAppId parameter must be specified", assertThrows(IllegalArgumentException.class,
        () -> factory.create(parameters(factory, "IdpHost=127.0.0.1;User=bob;Password=pw2"))).getMessage());
  }

  // The browser providers, with a Desktop that plays the person's browser.

  private static String body(CloseableHttpClient http, HttpUriRequest request) throws IOException {
    // The response is closed after its body is read, so its connection is released.
    try (CloseableHttpResponse response = http.execute(request)) {
      return EntityUtils.toString(response.getEntity());
    }
  }

  /**
   * Opens the page, fills in the login form with the given fields and posts it, then posts the form
   * the identity provider answers (to the driver's local callback), as a browser runs its onload.
   */
  private static Desktop browser(CloseableHttpClient http, Map<String, String> login, UnaryOperator<URI> change)
      throws IOException {
    // The answer runs a whole sign-in synchronously inside browse, so the callback has its
    // assertion or code before browse returns.
    Desktop desktop = mock(Desktop.class);
    doAnswer(invocation -> {
      // change can alter the URI before it is loaded, for example to replace its state value.
      URI page = change.apply(invocation.getArgument(0));
      String html = body(http, new HttpGet(page));
      // The login form keeps its own field values except those named in login, such as username
      // and password, and its action is resolved against the page URI.
      String answer = body(http, post(IdpCredentialsProvider.formAction(html, page),
          IdpCredentialsProvider.formInputs(html).stream()
              .map(field -> new BasicNameValuePair(field.getName(), login.getOrDefault(field.getName(),
                  field.getValue()))).collect(Collectors.toList())));
      // The answer form is posted unchanged to its action, the driver's callback, as an automatic
      // onload submit would.
      body(http, post(IdpCredentialsProvider.formAction(answer, page), IdpCredentialsProvider.formInputs(answer)));
      return null;
    }).when(desktop).browse(any());
    return desktop;
  }

  /**
   * Form-encodes the fields in UTF-8 as the POST body.
   */
  private static HttpPost post(URI action, List<? extends NameValuePair> fields) {
    HttpPost post = new HttpPost(action);
    post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
    return post;
  }

  private static int freePort() throws IOException {
    // Port 0 lets the system choose a free port; the socket is closed before the port is returned.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  void browserSamlTakesTheAssertionFromTheCallbackAndCachesIt() throws Exception {
    // Port for the driver's callback listener, also named in the acs query below.
    int listen = freePort();
    // The acs query sends the identity provider's answer to the driver's callback on the listen
    // port; the EnableTokenCaching value is appended per case.
    String saml = "ListenPort=" + listen + ";SsoLoginUrl=https://127.0.0.1:" + port
        + "/saml/login?acs=http://localhost:" + listen + "/athena;EnableTokenCaching=";
    // The callback server closes each connection after one request, so none is reused.
    try (CloseableHttpClient http = HttpClients.custom().useSystemProperties()
        .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build()) {
      // Field names of the SAML login form.
      Desktop desktop = browser(http, Map.of("username", "alice", "password", "right-pw"), page -> page);
      BrowserSamlCredentialsProviderFactory factory = new BrowserSamlCredentialsProviderFactory(
          BrowserSamlCredentialsProvider.builder().browser(desktop), new DriverCache<>());
      // The first resolution opens the browser and alice gets the first role, Reader.
      assertIssued(READER + "/alice", 60, resolve(factory, saml + "true;RoleSessionName=a"));
      // A second connection takes the cached assertion: the browser is not opened again.
      assertIssued(WRITER + "/alice", 60, resolve(factory, saml + "true;RoleSessionName=a;PreferredRole=" + WRITER));
      // Both resolutions together opened the browser once.
      verify(desktop, times(1)).browse(any());

      // This browser goes straight to the callback with error=access_denied and never visits the
      // identity provider.
      Desktop cancelled = mock(Desktop.class);
      doAnswer(invocation -> body(http, new HttpGet("http://localhost:" + listen + "/athena?error=access_denied")))
          .when(cancelled).browse(any());
      // The callback without an assertion ends in this message.
      assertEquals("SAML assertion is not found or empty.", failure(new BrowserSamlCredentialsProviderFactory(
          BrowserSamlCredentialsProvider.builder().browser(cancelled), new DriverCache<>()), saml + "true"));
    }
  }

  /** Resolves the Azure AD host to the stand-in, so the fixed address is never called. */
  private static CloseableHttpClient azureClient() {
    // Hostname checks are off and the DNS and port resolvers send login.microsoftonline.com to the
    // loopback address and the shared server's port; every other host resolves normally.
    return HttpClients.custom().useSystemProperties().setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
        .setDnsResolver(host -> host.equals(AZURE_HOST) ? new InetAddress[] {InetAddress.getLoopbackAddress()}
            : SystemDefaultDnsResolver.INSTANCE.resolve(host))
        .setSchemePortResolver(host -> host.getHostName().equals(AZURE_HOST) ? port
            : DefaultSchemePortResolver.INSTANCE.resolve(host))
        .build();
  }

  @Test
  void browserAzureAdExchangesTheCallbackCodeAfterCheckingTheState() throws Exception {
    try (CloseableHttpClient http = azureClient()) {
      // Field names of the Azure login form.
      Map<String, String> login = Map.of("login", "bob", "passwd", "pw2");
      String azure = "TenantId=t1;ClientId=c1";
      // The provider gets the same client factory, so its code exchange also reaches the shared
      // server.
      BrowserAzureCredentialsProviderFactory factory = new BrowserAzureCredentialsProviderFactory(
          BrowserAzureCredentialsProvider.builder().httpClientFactory(
              SamlCredentialsProvidersTest::azureClient).browser(browser(http, login, page -> page)),
          new DriverCache<>());
      // bob's single role is Writer.
      assertIssued(WRITER + "/bob", 60, resolve(factory, azure));

      // The state value in the login page URI is replaced before the page is loaded, so the
      // callback's state differs from the one the provider sent.
      Desktop forged = browser(http, login, page -> URI.create(page.toString().replaceAll("state=\\w+", "state=x")));
      assertEquals("State mismatch in OAuth callback response", failure(new BrowserAzureCredentialsProviderFactory(
          BrowserAzureCredentialsProvider.builder().httpClientFactory(SamlCredentialsProvidersTest::azureClient)
              .browser(forged), new DriverCache<>()), azure));
    }
  }
}
