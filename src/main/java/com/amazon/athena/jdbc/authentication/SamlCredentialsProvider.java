/*
 * Turns a SAML assertion into AWS session credentials. The subclass supplies the base64 assertion,
 * rolesOf parses its Role attribute into role/principal ARN pairs, chooseRole picks one pair, and
 * assumeRole exchanges the assertion and pair through STS, or through Lake Formation's
 * decorated-role call when that is enabled. resolveCredentials caches the result and repeats the
 * whole sign-in when fewer than five minutes of validity remain. signInWithForm is the shared
 * login-form flow that password-based subclasses call from getSamlAssertion.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lakeformation.LakeFormationClient;
import software.amazon.awssdk.services.lakeformation.LakeFormationClientBuilder;
import software.amazon.awssdk.services.lakeformation.model.AssumeDecoratedRoleWithSamlRequest;
import software.amazon.awssdk.services.lakeformation.model.AssumeDecoratedRoleWithSamlResponse;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlRequest;
import software.amazon.awssdk.services.sts.model.Credentials;

/**
 * Credentials for a role named in a SAML assertion: the subclass obtains the assertion, this class
 * picks the role and assumes it with STS, or with Lake Formation when that is enabled.
 */
public abstract class SamlCredentialsProvider extends IdpCredentialsProvider implements AwsCredentialsProvider {
  private static final AthenaLogger logger = AthenaLogger.of(SamlCredentialsProvider.class);

  /**
   * Only attributes with exactly this Name are read as role lists; all other attributes of the
   * assertion are skipped.
   */
  private static final String ROLE_ATTRIBUTE = "https://aws.amazon.com/SAML/Attributes/Role";
  /** Credentials this close to their expiry are fetched again. */
  private static final Duration REFRESH_THRESHOLD = Duration.ofMinutes(5);

  /** The parameters of the providers that sign in with a user and password. */
  static final List<ConnectionParameter<?>> PASSWORD_SIGN_IN_PARAMETERS = Arrays.asList(
      IDP_HOST_PARAMETER, IDP_PORT_PARAMETER, ConnectionParameters.USER_PARAMETER,
      ConnectionParameters.PASSWORD_PARAMETER, ConnectionParameters.PREFERRED_ROLE_PARAMETER,
      ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER, ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER,
      ConnectionParameters.REGION_PARAMETER);

  /**
   * The four builders are created once and reused for every assumeRole call. Each call sets every
   * field it uses again, so nothing from an earlier call carries over. A null argument selects the
   * SDK's default builder.
   */
  private final AssumeRoleWithSamlRequest.Builder assumeRoleRequestFactory;
  private final AssumeDecoratedRoleWithSamlRequest.Builder assumeDecoratedRoleRequestFactory;
  private final StsClientBuilder stsClientFactory;
  private final LakeFormationClientBuilder lfClientFactory;
  protected final String user;
  protected final String password;
  private final String preferredRole;
  /**
   * Requested lifetime of the assumed role, in seconds; it is passed unchanged to both services.
   */
  private final int roleSessionDuration;
  private final Region region;
  private final boolean lakeFormationEnabled;
  protected final Map<ConnectionParameter<?>, String> parameters;
  /**
   * Null until the first resolveCredentials call, and only read or replaced under that method's
   * lock.
   */
  private AwsSessionCredentials credentials;

  protected SamlCredentialsProvider(AssumeRoleWithSamlRequest.Builder assumeRoleRequestFactory,
                                    AssumeDecoratedRoleWithSamlRequest.Builder assumeDecoratedRoleRequestFactory,
                                    StsClientBuilder stsClientFactory,
                                    LakeFormationClientBuilder lfClientFactory,
                                    String user,
                                    String password,
                                    String preferredRole,
                                    Integer roleSessionDuration,
                                    Region region,
                                    boolean lakeFormationEnabled,
                                    Map<ConnectionParameter<?>, String> parameters) {
    this.assumeRoleRequestFactory =
        assumeRoleRequestFactory != null ? assumeRoleRequestFactory : AssumeRoleWithSamlRequest.builder();
    this.assumeDecoratedRoleRequestFactory = assumeDecoratedRoleRequestFactory != null
        ? assumeDecoratedRoleRequestFactory : AssumeDecoratedRoleWithSamlRequest.builder();
    this.stsClientFactory = stsClientFactory != null ? stsClientFactory : StsClient.builder();
    this.lfClientFactory = lfClientFactory != null ? lfClientFactory : LakeFormationClient.builder();
    this.user = user;
    this.password = password;
    this.preferredRole = preferredRole;
    // An absent duration becomes 3600 seconds, that is, one hour.
    this.roleSessionDuration = roleSessionDuration != null ? roleSessionDuration : 3600;
    this.region = region;
    this.lakeFormationEnabled = lakeFormationEnabled;
    this.parameters = parameters;
  }

  /** User, password, role and region as the connection parameters give them. */
  protected SamlCredentialsProvider(Map<ConnectionParameter<?>, String> parameters) {
    // LakeFormationEnabled is read with get(), so it must have a value or a default, or
    // construction throws. The other values may be null.
    this(null, null, null, null,
        ConnectionParameters.USER_PARAMETER.findValue(parameters).orElse(null),
        ConnectionParameters.PASSWORD_PARAMETER.findValue(parameters).orElse(null),
        ConnectionParameters.PREFERRED_ROLE_PARAMETER.findValue(parameters).orElse(null),
        ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER.findValue(parameters).orElse(null),
        ConnectionParameters.REGION_PARAMETER.findValue(parameters).orElse(null),
        ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER.findValue(parameters).get(),
        parameters);
  }

  /** The base64 SAML response to present to AWS. */
  protected abstract String getSamlAssertion();

  @Override
  public synchronized AwsCredentials resolveCredentials() {
    // The lock makes concurrent callers wait, so only one sign-in runs at a time. Example:
    // credentials that expire in 4 minutes are renewed, because now plus 5 minutes is past expiry;
    // credentials with 6 minutes left are returned from the cache.
    if (credentials == null || Instant.now().plus(REFRESH_THRESHOLD).isAfter(credentials.expirationTime().get())) {
      credentials = assumeRole(getSamlAssertion());
    }
    return credentials;
  }

  private AwsSessionCredentials assumeRole(String samlAssertion) {
    // role[0] is the role ARN and role[1] the principal (SAML provider) ARN, the order that
    // rolesOf guarantees.
    String[] role = chooseRole(rolesOf(samlAssertion));
    logger.info("Assuming role {} with {}.", role[0], lakeFormationEnabled ? "Lake Formation" : "STS");
    // The SAML assertion is the proof of identity, so the calls themselves are not signed.
    if (lakeFormationEnabled) {
      // Each call builds its own client and closes it with the try, so no client outlives one
      // sign-in.
      try (LakeFormationClient client = lfClientFactory.region(region)
          .credentialsProvider(AnonymousCredentialsProvider.create()).build()) {
        AssumeDecoratedRoleWithSamlResponse response = client.assumeDecoratedRoleWithSAML(
            assumeDecoratedRoleRequestFactory.roleArn(role[0]).principalArn(role[1]).samlAssertion(samlAssertion)
                .durationSeconds(roleSessionDuration).build());
        return session(response.accessKeyId(), response.secretAccessKey(), response.sessionToken(),
            response.expiration());
      }
    }
    try (StsClient client = stsClientFactory.region(region)
        .credentialsProvider(AnonymousCredentialsProvider.create()).build()) {
      Credentials assumed = client.assumeRoleWithSAML(assumeRoleRequestFactory.roleArn(role[0]).principalArn(role[1])
          .samlAssertion(samlAssertion).durationSeconds(roleSessionDuration).build()).credentials();
      return session(assumed.accessKeyId(), assumed.secretAccessKey(), assumed.sessionToken(), assumed.expiration());
    }
  }

  /**
   * Both services' answers end up in the same credentials type. The expiration must be set,
   * because resolveCredentials reads it to decide when to refresh.
   */
  private static AwsSessionCredentials session(String accessKeyId, String secretAccessKey, String sessionToken,
                                               Instant expiration) {
    return AwsSessionCredentials.builder().accessKeyId(accessKeyId).secretAccessKey(secretAccessKey)
        .sessionToken(sessionToken).expirationTime(expiration).build();
  }

  /** The preferred role, else the first one. */
  private String[] chooseRole(List<String[]> roles) {
    // This case also covers an assertion whose Role values all lack a two-part role/provider pair.
    if (roles.isEmpty()) {
      throw new AuthenticationException("The SAML assertion names no role.");
    }
    // With no preference, the first pair in document order wins.
    if (preferredRole == null) {
      return roles.get(0);
    }
    // The match is exact and case-sensitive on the role ARN. The error message lists every role
    // ARN found, so a user can correct PreferredRole.
    return roles.stream().filter(role -> role[0].equals(preferredRole)).findFirst()
        .orElseThrow(() -> new AuthenticationException(String.format(
            "The preferred role %s is not among the roles of the SAML assertion: %s", preferredRole,
            roles.stream().map(role -> role[0]).collect(Collectors.joining(", ")))));
  }

  /** Role and principal ARN of each value "role,principal" (in either order) of the Role attribute. */
  private static List<String[]> rolesOf(String samlAssertion) {
    List<String[]> roles = new ArrayList<>();
    NodeList attributes;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness combined with the "*" wildcard below matches Attribute and
      // AttributeValue under any prefix, for example saml2:Attribute.
      factory.setNamespaceAware(true);
      // The MIME decoder skips line breaks inside the base64 text. Malformed base64 raises
      // IllegalArgumentException, which the catch below turns into an AuthenticationException.
      attributes = factory.newDocumentBuilder()
          .parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlAssertion)))
          .getElementsByTagNameNS("*", "Attribute");
    } catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException e) {
      throw new AuthenticationException("The SAML assertion cannot be read: " + e.getMessage(), e);
    }
    for (int i = 0; i < attributes.getLength(); i++) {
      Element attribute = (Element) attributes.item(i);
      if (!ROLE_ATTRIBUTE.equals(attribute.getAttribute("Name"))) {
        continue;
      }
      NodeList values = attribute.getElementsByTagNameNS("*", "AttributeValue");
      for (int j = 0; j < values.getLength(); j++) {
        // Splits on a comma with any surrounding whitespace. Example:
        // "arn:aws:iam::111122223333:role/Analyst , arn:aws:iam::111122223333:saml-provider/Idp"
        // gives two trimmed parts.
        String[] pair = values.item(j).getTextContent().trim().split("\\s*,\\s*");
        // A value with one part, or three or more, is dropped without an error.
        if (pair.length == 2) {
          // Normalizes the order so that the role comes first. If the first part contains
          // ":saml-provider/", the two parts are swapped; otherwise the pair is kept as written.
          roles.add(pair[0].contains(":saml-provider/") ? new String[] {pair[1], pair[0]} : pair);
        }
      }
    }
    return roles;
  }

  /**
   * Opens the sign-on page at the path of IdpHost and IdpPort, with the query parameter that names
   * the application, posts its login form with the user and password, and returns the SAMLResponse
   * of the answer.
   */
  protected String signInWithForm(String path, String queryName, String queryValue, String userField,
                                  String passwordField, String idpName) {
    // One client serves both the GET of the sign-on page and the login POST, and it is closed when
    // the try ends.
    try (CloseableHttpClient client = createHttpClient(parameters)) {
      // The query parameter names the application to sign in to, for example
      // PartnerSpId=urn:amazon:webservices for Ping.
      URI start = idpUri(IDP_HOST_PARAMETER.findValue(parameters).get(), IDP_PORT_PARAMETER.findValue(parameters).get(),
          path).addParameter(queryName, queryValue).build();
      String page = fetch(client, new HttpGet(start), idpName);
      // Every input that formInputs finds on the page is posted back except the user and password
      // fields. Those are removed first so that the values added next are the only ones sent.
      List<NameValuePair> fields = formInputs(page).stream()
          .filter(field -> !field.getName().equals(userField) && !field.getName().equals(passwordField))
          .collect(Collectors.toList());
      fields.add(new BasicNameValuePair(userField, user));
      fields.add(new BasicNameValuePair(passwordField, password));
      // The POST goes to the address that formAction derives from the page, with the start URI
      // available for resolving it.
      HttpPost login = new HttpPost(formAction(page, start));
      login.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
      return samlResponseOf(fetch(client, login, idpName), idpName);
    } catch (IOException | URISyntaxException e) {
      // I/O and URI errors become AuthenticationException, with the identity provider's name in
      // the message and the cause kept.
      throw new AuthenticationException(String.format("Unable to sign in at %s: %s", idpName, e.getMessage()), e);
    }
  }
}
