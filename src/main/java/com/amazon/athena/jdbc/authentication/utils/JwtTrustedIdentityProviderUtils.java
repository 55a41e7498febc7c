package com.amazon.athena.jdbc.authentication.utils;

import com.amazon.athena.jdbc.support.DriverVersion;
import com.amazon.athena.jdbc.support.EndpointHelper;

import java.net.URI;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.athena.AthenaClient;
import software.amazon.awssdk.services.athena.AthenaClientBuilder;
import software.amazon.awssdk.services.sso.SsoClient;
import software.amazon.awssdk.services.sso.SsoClientBuilder;
import software.amazon.awssdk.services.ssoadmin.SsoAdminClient;
import software.amazon.awssdk.services.ssoadmin.SsoAdminClientBuilder;
import software.amazon.awssdk.services.ssooidc.SsoOidcClient;
import software.amazon.awssdk.services.ssooidc.SsoOidcClientBuilder;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.model.Credentials;

/** This class holds all AWS client creation utility methods for common usages. */
public class JwtTrustedIdentityProviderUtils {

  /**
   * Endpoint URIs may be null, in which case the SDK resolves the endpoint from the region. host
   * and athenaEndpoint are Optionals and must not be null themselves.
   */
  private final Optional<String> host;
  private final URI stsEndpoint;
  private final Optional<String> athenaEndpoint;
  private final URI ssoOidcEndpoint;
  private final URI ssoEndpoint;
  private final URI ssoAdminEndpoint;

  private final Region region;
  private final ProxyConfiguration proxyConfiguration;

  /**
   * Creates a new instance of the JwtTrustedIdentityProviderUtils class.
   *
   * @param region The AWS region to use for clients
   * @param stsEndpoint Optional custom STS endpoint
   * @param proxyConfiguration Optional proxy configuration
   * @param host Optional host for Athena endpoint
   * @param athenaEndpoint Optional custom Athena endpoint
   * @param ssoOidcEndpoint Optional custom SSO OIDC endpoint
   * @param ssoAdminEndpoint Optional custom SSO Admin endpoint
   */
  public JwtTrustedIdentityProviderUtils(
      Region region,
      URI stsEndpoint,
      ProxyConfiguration proxyConfiguration,
      Optional<String> host,
      Optional<String> athenaEndpoint,
      URI ssoOidcEndpoint,
      URI ssoAdminEndpoint) {
    // This constructor leaves ssoEndpoint null, so SSO clients use the SDK default endpoint for
    // the region.
    this(
        region,
        stsEndpoint,
        proxyConfiguration,
        host,
        athenaEndpoint,
        ssoOidcEndpoint,
        null,
        ssoAdminEndpoint);
  }

  /**
   * Creates a new instance of the JwtTrustedIdentityProviderUtils class.
   *
   * @param region The AWS region to use for clients
   * @param stsEndpoint Optional custom STS endpoint
   * @param proxyConfiguration Optional proxy configuration
   * @param host Optional host for Athena endpoint
   * @param athenaEndpoint Optional custom Athena endpoint
   * @param ssoOidcEndpoint Optional custom SSO OIDC endpoint
   * @param ssoEndpoint Optional custom SSO endpoint
   * @param ssoAdminEndpoint Optional custom SSO Admin endpoint
   */
  public JwtTrustedIdentityProviderUtils(
      Region region,
      URI stsEndpoint,
      ProxyConfiguration proxyConfiguration,
      Optional<String> host,
      Optional<String> athenaEndpoint,
      URI ssoOidcEndpoint,
      URI ssoEndpoint,
      URI ssoAdminEndpoint) {

    this.region = region;
    this.host = host;
    this.stsEndpoint = stsEndpoint;
    this.athenaEndpoint = athenaEndpoint;
    this.proxyConfiguration = proxyConfiguration;
    this.ssoOidcEndpoint = ssoOidcEndpoint;
    this.ssoEndpoint = ssoEndpoint;
    this.ssoAdminEndpoint = ssoAdminEndpoint;
  }

  /**
   * Creates a new SSO Admin client based on the provided IAM credentials. This method builds an
   * SSO Admin client with the specified region and optional proxy configuration.
   *
   * @param iamCredentials The AWS IAM credentials to use for authentication
   * @return A configured SsoAdminClient instance
   */
  public SsoAdminClient createSsoAdminClient(Credentials iamCredentials) {
    // Each create method builds a new client with its own HTTP client. The caller owns the result
    // and is responsible for closing it.
    SsoAdminClientBuilder ssoAdminClientBuilder = SsoAdminClient.builder();
    ssoAdminClientBuilder.region(this.region);
    Optional.ofNullable(ssoAdminEndpoint).ifPresent(ssoAdminClientBuilder::endpointOverride);

    // A proxy requires an explicit Apache HTTP client. Without one, the SDK picks its default HTTP
    // client.
    if (proxyConfiguration != null) {
      ApacheHttpClient.Builder httpClientBuilder =
          ApacheHttpClient.builder().proxyConfiguration(proxyConfiguration);
      ssoAdminClientBuilder.httpClientBuilder(httpClientBuilder);
    }

    return ssoAdminClientBuilder
        .credentialsProvider(getSessionCredentialProvider(iamCredentials))
        .build();
  }

  /**
   * Builds a base SSO OIDC client builder with common configuration.
   *
   * @return A configured SsoOidcClientBuilder instance
   */
  private SsoOidcClientBuilder buildBaseSsoOidcClient() {
    // Shared by both createSsoOidcClient variants, so the region, endpoint and proxy settings stay
    // identical between them.
    SsoOidcClientBuilder builder = SsoOidcClient.builder();
    builder.region(this.region);
    Optional.ofNullable(ssoOidcEndpoint).ifPresent(builder::endpointOverride);

    if (proxyConfiguration != null) {
      ApacheHttpClient.Builder httpClientBuilder =
          ApacheHttpClient.builder().proxyConfiguration(proxyConfiguration);
      builder.httpClientBuilder(httpClientBuilder);
    }

    return builder;
  }

  /**
   * Creates an AWS SSO OIDC client with the provided IAM credentials.
   *
   * @param iamCredentials IAM credentials to use for the client
   * @return A configured SsoOidcClient instance
   */
  public SsoOidcClient createSsoOidcClient(Credentials iamCredentials) {
    SsoOidcClientBuilder builder = buildBaseSsoOidcClient();
    builder.credentialsProvider(getSessionCredentialProvider(iamCredentials));
    return builder.build();
  }

  /**
   * Creates an AWS SSO OIDC client without explicitly provided credentials.
   *
   * @return A configured SsoOidcClient instance
   */
  public SsoOidcClient createSsoOidcClient() {
    // No credentials provider is set, so the SDK default provider chain applies.
    return buildBaseSsoOidcClient().build();
  }

  /**
   * Creates a new SSO client. This method builds an SSO client with the specified region and
   * optional proxy configuration.
   *
   * @return A configured SsoClient instance
   */
  public SsoClient createSsoClient() {
    // This client is built without credentials, so the SDK default provider chain applies.
    SsoClientBuilder ssoClientBuilder = SsoClient.builder();
    ssoClientBuilder.region(this.region);
    Optional.ofNullable(ssoEndpoint).ifPresent(ssoClientBuilder::endpointOverride);

    if (proxyConfiguration != null) {
      ApacheHttpClient.Builder httpClientBuilder =
          ApacheHttpClient.builder().proxyConfiguration(proxyConfiguration);
      ssoClientBuilder.httpClientBuilder(httpClientBuilder);
    }

    return ssoClientBuilder.build();
  }

  /**
   * Creates an AWS Athena client based on the provided IAM credentials. This method builds an
   * Athena client with the specified region and optional proxy configuration.
   *
   * @param iamCredentials The AWS IAM credentials to use for authentication
   * @return A configured AthenaClient instance
   */
  public AthenaClient createAthenaClient(Credentials iamCredentials) {
    AthenaClientBuilder athenaClientBuilder = AthenaClient.builder();
    athenaClientBuilder.region(this.region);

    // Use 'EndpointHelper' to parse the Athena endpoint input and build an endpoint override
    // Will throw an 'IllegalArgumentException' if trying to set the endpoint in both host and
    // endpoint parameters
    this.getAthenaEndpoint().ifPresent(athenaClientBuilder::endpointOverride);

    // Prefix the user agent with the driver version
    ClientOverrideConfiguration.Builder clientOverrideConfigurationBuilder =
        ClientOverrideConfiguration.builder();
    clientOverrideConfigurationBuilder
        .putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, getUserAgentString());
    // The prefix has the form "AthenaJDBC/" + full driver version + "(AthenaTIPConvenience: true),
    // ".
    athenaClientBuilder.overrideConfiguration(clientOverrideConfigurationBuilder.build());

    if (proxyConfiguration != null) {
      ApacheHttpClient.Builder httpClientBuilder =
          ApacheHttpClient.builder().proxyConfiguration(proxyConfiguration);
      athenaClientBuilder.httpClientBuilder(httpClientBuilder);
    }
    return athenaClientBuilder
        .credentialsProvider(getSessionCredentialProvider(iamCredentials))
        .build();
  }

  /**
   * Creates an STS client with the provided credentials.
   *
   * @param credentials AWS credentials
   * @return A configured STS client
   */
  public StsClient createStsClient(Credentials credentials) {
    StsClientBuilder stsClientBuilder = StsClient.builder();
    stsClientBuilder.region(this.region);
    Optional.ofNullable(stsEndpoint).ifPresent(stsClientBuilder::endpointOverride);
    if (proxyConfiguration != null) {
      ApacheHttpClient.Builder httpClientBuilder =
          ApacheHttpClient.builder().proxyConfiguration(proxyConfiguration);
      stsClientBuilder.httpClientBuilder(httpClientBuilder);
    }
    // StaticCredentialsProvider never refreshes. Once these session credentials expire, the
    // client's calls fail, and a new client is needed.
    stsClientBuilder.credentialsProvider(getSessionCredentialProvider(credentials));
    return stsClientBuilder.build();
  }

  /**
   * Creates an STS client that uses anonymous credentials, allowing unauthenticated API calls
   * to AWS STS.
   *
   * @return A configured StsClient instance using anonymous credentials
   */
  public StsClient createAnonymousStsClient() {
    StsClientBuilder stsClientBuilder = StsClient.builder();
    stsClientBuilder.region(this.region);
    Optional.ofNullable(stsEndpoint).ifPresent(stsClientBuilder::endpointOverride);

    if (proxyConfiguration != null) {
      ApacheHttpClient.Builder httpClientBuilder =
          ApacheHttpClient.builder().proxyConfiguration(proxyConfiguration);
      stsClientBuilder.httpClientBuilder(httpClientBuilder);
    }
    // Requests go unsigned, so this client works only for STS operations that need no signature,
    // such as AssumeRoleWithWebIdentity.
    stsClientBuilder.credentialsProvider(AnonymousCredentialsProvider.create());
    return stsClientBuilder.build();
  }

  /**
   * Creates a credential provider from STS temporary credentials.
   *
   * @param credentials STS temporary credentials
   * @return A configured StaticCredentialsProvider
   */
  private StaticCredentialsProvider getSessionCredentialProvider(Credentials credentials) {
    // A null Credentials argument throws NullPointerException here.
    AwsSessionCredentials awsSessionCredentials =
        AwsSessionCredentials.builder()
            .accessKeyId(credentials.accessKeyId())
            .secretAccessKey(credentials.secretAccessKey())
            .sessionToken(credentials.sessionToken())
            .expirationTime(credentials.expiration())
            .build();
    return StaticCredentialsProvider.create(awsSessionCredentials);
  }

  /**
   * Get athena endpoint from either host or endpoint url.
   *
   * @return An endpoint URI as an Optional object.
   */
  private Optional<URI> getAthenaEndpoint() {
    // Host and endpoint parameter are mutually exclusive. If neither is set, the result is empty
    // and the SDK uses the regional default endpoint.
    if (host.isPresent() && athenaEndpoint.isPresent()) {
      throw new IllegalArgumentException(
          "The Athena endpoint cannot be specified both in the host part "
              + "of the connection string and as an endpoint parameter");
    }
    if (host.isPresent()) {
      return host.map(h -> EndpointHelper.constructEndpointUri(h, "Athena"));
    } else {
      return athenaEndpoint.map(e -> EndpointHelper.constructEndpointUri(e, "Athena"));
    }
  }

  /**
   * Generates the user agent string for AWS API calls.
   *
   * <p>The string contains the JDBC driver name and version followed by the
   * AthenaTIPConvenience marker.
   *
   * @return A formatted user agent string
   */
  private String getUserAgentString() {
    StringBuilder userAgent = new StringBuilder("AthenaJDBC/").append(DriverVersion.instance()
        .fullVersion());

    // The trailing ", " stays part of the prefix.
    userAgent.append("(AthenaTIPConvenience: true), ");

    return userAgent.toString();
  }
}
