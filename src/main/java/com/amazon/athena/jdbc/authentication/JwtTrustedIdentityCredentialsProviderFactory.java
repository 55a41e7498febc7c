/*
 * Turns a web identity token into a JwtTrustedIdentityCredentialsProvider that runs the whole
 * trusted identity propagation chain. The one-argument create takes the token from
 * WebIdentityToken. The package-private overload accepts a token obtained by another flow, checks
 * the remaining parameters and builds the utils object with every endpoint override. The static
 * helpers endpoint and roleSessionName are also used by JwtCredentialsProviderFactory.
 */
package com.amazon.athena.jdbc.authentication;

import static com.amazon.athena.jdbc.authentication.JwtCredentialsProviderFactory.STS_ENDPOINT_PARAMETER;
import static com.amazon.athena.jdbc.authentication.JwtCredentialsProviderFactory.WEB_IDENTITY_TOKEN_PARAMETER;

import com.amazon.athena.jdbc.authentication.utils.JwtTrustedIdentityProviderUtils;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.support.EndpointHelper;
import com.amazon.athena.jdbc.support.ProxyHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * The trusted identity propagation chain of {@link JwtTrustedIdentityCredentialsProvider}: the web
 * identity token becomes application role credentials, an IAM Identity Center token (kept in the
 * driver's cache) and the identity-enhanced credentials of the access role.
 */
public class JwtTrustedIdentityCredentialsProviderFactory implements CredentialsProviderFactory {
  public static final ConnectionParameter<String> APPLICATION_ROLE_ARN_PARAMETER =
      ConnectionParameter.<String>builder().name("ApplicationRoleArn").build();
  public static final ConnectionParameter<String> WORKGROUP_ARN_PARAMETER =
      ConnectionParameter.<String>builder().name("WorkgroupArn").build();
  public static final ConnectionParameter<String> CUSTOMER_IDC_APPLICATION_ARN_PARAMETER =
      ConnectionParameter.<String>builder().name("CustomerIdcApplicationArn").build();
  public static final ConnectionParameter<String> ACCESS_ROLE_ARN_PARAMETER =
      ConnectionParameter.<String>builder().name("AccessRoleArn").build();
  public static final ConnectionParameter<String> SSO_OIDC_ENDPOINT_PARAMETER =
      ConnectionParameter.<String>builder().name("SsoOidcEndpoint").build();
  public static final ConnectionParameter<String> SSO_ADMIN_ENDPOINT_PARAMETER =
      ConnectionParameter.<String>builder().name("SsoAdminEndpoint").build();

  /**
   * One cache object given to every provider this factory creates.
   */
  private final Cache driverCache;

  public JwtTrustedIdentityCredentialsProviderFactory(Cache driverCache) {
    this.driverCache = driverCache;
  }

  @Override
  public String name() {
    return "JWT_TIP";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    // Only the token is checked here; the overload checks the rest, so callers that bring their
    // own token get the same checks.
    ConnectionParameters.checkIfPresentAndThrow(Arrays.asList(WEB_IDENTITY_TOKEN_PARAMETER), parameters);
    return create(WEB_IDENTITY_TOKEN_PARAMETER.findValue(parameters).get(), parameters);
  }

  /** The chain for a web identity token obtained elsewhere, e.g. in a browser. */
  JwtTrustedIdentityCredentialsProvider create(String webIdentityToken, Map<ConnectionParameter<?>, String> parameters) {
    // With CustomerIdcApplicationArn given, only ApplicationRoleArn is required; without it,
    // WorkgroupArn is required as well.
    List<ConnectionParameter<?>> required = new ArrayList<>(Arrays.asList(APPLICATION_ROLE_ARN_PARAMETER));
    // The workgroup's tags are read only to find the IdC application when none is given.
    if (CUSTOMER_IDC_APPLICATION_ARN_PARAMETER.findValue(parameters).isEmpty()) {
      required.add(WORKGROUP_ARN_PARAMETER);
    }
    ConnectionParameters.checkIfPresentAndThrow(required, parameters);
    // The host and the Athena endpoint are passed as Optionals, while the three endpoint overrides
    // are URIs that are null when absent.
    JwtTrustedIdentityProviderUtils utils = new JwtTrustedIdentityProviderUtils(
        ConnectionParameters.REGION_PARAMETER.findValue(parameters).get(),
        endpoint(STS_ENDPOINT_PARAMETER, parameters),
        ProxyHelper.getSyncProxyConfiguration(parameters).orElse(null),
        ConnectionParameters.HOST_PARAMETER.findValue(parameters),
        ConnectionParameters.ATHENA_ENDPOINT_PARAMETER.findValue(parameters),
        endpoint(SSO_OIDC_ENDPOINT_PARAMETER, parameters),
        endpoint(SSO_ADMIN_ENDPOINT_PARAMETER, parameters));
    // Optional parameters that are absent reach the provider as null, including the duration.
    return new JwtTrustedIdentityCredentialsProvider(webIdentityToken,
        APPLICATION_ROLE_ARN_PARAMETER.findValue(parameters).get(),
        WORKGROUP_ARN_PARAMETER.findValue(parameters).orElse(null),
        CUSTOMER_IDC_APPLICATION_ARN_PARAMETER.findValue(parameters).orElse(null),
        ACCESS_ROLE_ARN_PARAMETER.findValue(parameters).orElse(null),
        roleSessionName(parameters),
        ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER.findValue(parameters).orElse(null),
        utils,
        driverCache);
  }

  /** The endpoint override a parameter gives, or null. */
  static URI endpoint(ConnectionParameter<String> parameter, Map<ConnectionParameter<?>, String> parameters) {
    // Turns the value into a URI through EndpointHelper, which also receives the parameter's name;
    // an absent parameter gives null rather than an empty Optional.
    return parameter.findValue(parameters).map(value -> EndpointHelper.constructEndpointUri(value, parameter.name()))
        .orElse(null);
  }

  /** STS needs a session name; without one, the session is named after the driver and the time. */
  static String roleSessionName(Map<ConnectionParameter<?>, String> parameters) {
    // orElseGet reads the clock only when no name is given; two providers made in the same
    // millisecond get the same default name.
    return ConnectionParameters.JWT_ROLE_SESSION_NAME_PARAMETER.findValue(parameters)
        .orElseGet(() -> "AthenaJDBC-" + System.currentTimeMillis());
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    // Also lists WebIdentityToken, although it is required only by the one-argument create.
    return Arrays.asList(WEB_IDENTITY_TOKEN_PARAMETER, APPLICATION_ROLE_ARN_PARAMETER, WORKGROUP_ARN_PARAMETER,
        CUSTOMER_IDC_APPLICATION_ARN_PARAMETER, ACCESS_ROLE_ARN_PARAMETER,
        ConnectionParameters.JWT_ROLE_SESSION_NAME_PARAMETER, ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER,
        STS_ENDPOINT_PARAMETER, SSO_OIDC_ENDPOINT_PARAMETER, SSO_ADMIN_ENDPOINT_PARAMETER);
  }
}
