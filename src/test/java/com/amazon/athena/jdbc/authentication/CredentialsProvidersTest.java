/*
 * Checks the built-in credentials providers one at a time, without a driver or connection.
 * resolve() parses a URL with UrlParser, builds a ConnectionConfiguration against a private
 * registry and asks its provider for credentials. The static block fills that registry and
 * registers each factory's parameters with ConnectionParameters before any URL is parsed, because
 * the parser is given the registered parameters. AWS SDK system properties such as aws.accessKeyId
 * steer the providers. TemporaryProperties sets them per test and puts them back after each one.
 */
package com.amazon.athena.jdbc.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.amazon.athena.TemporaryProperties;
import com.amazon.athena.jdbc.configuration.ConnectionConfiguration;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.configuration.UrlParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import standin.https.HttpsStandInServer;

/** Each provider, chosen by name in a URL, takes its credentials from its own source. */
class CredentialsProvidersTest {
  /**
   * A registry of its own holding only the five factories below, so these tests do not depend on
   * providers registered elsewhere.
   */
  private static final CredentialsProviderRegistry REGISTRY = new CredentialsProviderRegistry();

  static {
    for (CredentialsProviderFactory factory : List.of(new DefaultCredentialsProviderFactory(),
        new StaticCredentialsProviderFactory(), new ProfileCredentialsProviderFactory(),
        new InstanceProfileCredentialsProviderFactory(), new CustomCredentialsProviderFactory())) {
      REGISTRY.register(factory);
      // Parameters are registered globally, so the UrlParser built in resolve() recognises names
      // such as ProfileName.
      ConnectionParameters.registerConnectionParameters(factory.connectionParameters());
    }
  }

  private final TemporaryProperties systemProperties = new TemporaryProperties();

  /** A provider of the user's, built from the arguments of the URL. */
  public static class KeysProvider implements AwsCredentialsProvider {
    private final AwsCredentials credentials;

    /**
     * Takes two String parameters, so CredentialsProviderArguments must hold exactly two values; a
     * single value fails with the no-constructor message tested below.
     */
    public KeysProvider(String accessKeyId, String secretAccessKey) {
      credentials = AwsBasicCredentials.create(accessKeyId, secretAccessKey);
    }

    @Override
    public AwsCredentials resolveCredentials() {
      return credentials;
    }
  }

  @AfterEach
  void restoreProperties() {
    systemProperties.restore();
  }

  private static AwsCredentials resolve(String pairs) {
    // The empty set is passed as the parser's second argument, and every registered parameter as
    // its third.
    UrlParser parser = new UrlParser("jdbc:athena", Collections.emptySet(), ConnectionParameters.connectionParameters());
    // Region is fixed here so that each test supplies only provider settings. resolveCredentials()
    // runs at once, so a provider's lookup errors come out of resolve() as exceptions.
    return ConnectionConfiguration.from(parser.parseUrl("jdbc:athena://;Region=us-east-1;" + pairs, null).get(),
        REGISTRY).getCredentialsProvider().resolveCredentials();
  }

  private static void assertKeys(String accessKeyId, String secretAccessKey, AwsCredentials credentials) {
    assertEquals(accessKeyId, credentials.accessKeyId());
    assertEquals(secretAccessKey, credentials.secretAccessKey());
  }

  @Test
  void staticTakesUserPasswordAndSessionToken() {
    // Provider names match regardless of case (static and Static). With SessionToken the
    // credentials are session credentials, and without it they are basic ones.
    AwsCredentials credentials = resolve("CredentialsProvider=static;User=AKIA1;Password=secret1;SessionToken=tok1");
    assertKeys("AKIA1", "secret1", credentials);
    assertEquals("tok1", ((AwsSessionCredentials) credentials).sessionToken());
    assertTrue(resolve("CredentialsProvider=Static;User=AKIA1;Password=secret1") instanceof AwsBasicCredentials);
    // A missing Password raises an IllegalArgumentException that names the parameter.
    assertEquals("The Password parameter must be specified",
        assertThrows(IllegalArgumentException.class, () -> resolve("CredentialsProvider=Static;User=AKIA1"))
            .getMessage());
  }

  @Test
  void profileReadsTheNamedSectionOfTheCredentialsFile(@TempDir Path folder) throws Exception {
    // dev is the second section, with a comment line and no spaces around =, so the file has to be
    // read correctly in both spellings.
    Path file = Files.writeString(folder.resolve("credentials"), "[default]\naws_access_key_id = AKIADEF\n"
        + "aws_secret_access_key = secretdef\n\n[dev]\n# comment\naws_access_key_id=AKIADEV\n"
        + "aws_secret_access_key=secretdev\naws_session_token=tokdev\n");
    systemProperties.set("aws.sharedCredentialsFile", file.toString());
    AwsCredentials credentials = resolve("CredentialsProvider=Profile;ProfileName=dev");
    assertKeys("AKIADEV", "secretdev", credentials);
    assertEquals("tokdev", ((AwsSessionCredentials) credentials).sessionToken());
    // An unknown profile raises an IllegalStateException that names the profile and the file path.
    assertEquals("Profile prod not found in " + file, assertThrows(IllegalStateException.class,
        () -> resolve("CredentialsProvider=Profile;ProfileName=prod")).getMessage());
    // Profile without ProfileName fails as a missing parameter.
    assertThrows(IllegalArgumentException.class, () -> resolve("CredentialsProvider=Profile"));
  }

  @Test
  void defaultTakesSystemPropertiesThenTheCredentialsFile(@TempDir Path folder) throws Exception {
    systemProperties.set("aws.accessKeyId", "AKIAPROP");
    systemProperties.set("aws.secretAccessKey", "secretprop");
    // An empty pair string leaves CredentialsProvider unset, so the default chain is used and
    // takes the system properties first.
    assertKeys("AKIAPROP", "secretprop", resolve(""));

    // Skipped when AWS_ACCESS_KEY_ID is in the environment, because the chain would find those
    // keys before the file.
    assumeTrue(System.getenv("AWS_ACCESS_KEY_ID") == null, "the environment holds credentials");
    // Clearing the access key moves the chain past system properties, and clearing the metadata
    // endpoint keeps it from reaching instance metadata.
    systemProperties.set("aws.accessKeyId", null);
    systemProperties.set("aws.profile", "ci");
    systemProperties.set("aws.ec2MetadataServiceEndpoint", null);
    // The path names a file that does not exist yet, so the first resolve fails. Writing the file
    // with a [ci] section then lets aws.profile=ci resolve.
    systemProperties.set("aws.sharedCredentialsFile", folder.resolve("none").toString());
    assertTrue(assertThrows(IllegalStateException.class, () -> resolve("CredentialsProvider=Default"))
        .getMessage().startsWith("Unable to load credentials"));
    Files.writeString(folder.resolve("none"), "[ci]\naws_access_key_id=AKIACI\naws_secret_access_key=secretci\n");
    assertKeys("AKIACI", "secretci", resolve("CredentialsProvider=Default"));
  }

  @Test
  void instanceProfileAsksTheMetadataStandInOverHttps() {
    systemProperties.set("aws.ec2MetadataServiceEndpoint", null);
    // Without an endpoint, resolving fails with an IllegalStateException.
    assertTrue(assertThrows(IllegalStateException.class, () -> resolve("CredentialsProvider=InstanceProfile"))
        .getMessage().startsWith("No instance metadata endpoint is configured"));

    systemProperties.set("aws.ec2MetadataServiceEndpoint", HttpsStandInServer.shared().baseUrl());
    // The role name the metadata server reports; the returned keys are checked against strings
    // built from it.
    systemProperties.set("standin.imds.role", "report-reader");
    AwsSessionCredentials credentials = (AwsSessionCredentials) resolve("CredentialsProvider=InstanceProfile");
    assertKeys("ASIAREPORTREADER", "secret-reportreader", credentials);
    Duration left = Duration.between(Instant.now(), credentials.expirationTime().get());
    // The expiry is about an hour ahead. toMinutes truncates, so the range 58 to 60 leaves room
    // for the time that passes between issuing and checking.
    assertTrue(left.toMinutes() >= 58 && left.toMinutes() <= 60, left.toString());
  }

  @Test
  void customBuildsTheNamedClassWithTheArguments() {
    String custom = "CredentialsProvider=Custom;CredentialsProviderClass=" + KeysProvider.class.getName();
    // Arguments are split on the comma and the space after it is dropped, so the constructor gets
    // AKIACUSTOM and secretcustom.
    assertKeys("AKIACUSTOM", "secretcustom", resolve(custom + ";CredentialsProviderArguments=AKIACUSTOM, secretcustom"));
    // A single argument finds no constructor taking one String, and the message names the class
    // and the argument count.
    assertEquals(KeysProvider.class.getName() + " has no public constructor taking 1 String argument(s)",
        assertThrows(IllegalArgumentException.class, () -> resolve(custom + ";CredentialsProviderArguments=x"))
            .getMessage());
    // A class that does not implement AwsCredentialsProvider is rejected with an
    // IllegalArgumentException.
    assertEquals("java.lang.String does not implement " + AwsCredentialsProvider.class.getName(),
        assertThrows(IllegalArgumentException.class, () -> resolve(
            "CredentialsProvider=Custom;CredentialsProviderClass=java.lang.String")).getMessage());
  }
}
