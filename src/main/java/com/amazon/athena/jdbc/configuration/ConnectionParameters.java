package com.amazon.athena.jdbc.configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import software.amazon.awssdk.regions.Region;

/**
 * The connection parameters shared by the driver and its credentials providers, and the global
 * list of every known parameter. A credentials provider's own parameters live in its factory and
 * join the list when the factory is registered.
 */
public final class ConnectionParameters {
  /**
   * Region has no default; the connection requires it through checkIfPresentAndThrow.
   */
  public static final ConnectionParameter<Region> REGION_PARAMETER =
      ConnectionParameter.<Region>builder().name("Region").converter(Region::of).build();
  /**
   * The default names the registry entry used when no provider is given.
   */
  public static final ConnectionParameter<String> CREDENTIALS_PROVIDER_PARAMETER =
      ConnectionParameter.<String>builder().name("CredentialsProvider").defaultValue("Default").build();
  /**
   * User, Password and SessionToken are not in the base list below; they join it only when a
   * provider registers them.
   */
  public static final ConnectionParameter<String> USER_PARAMETER =
      ConnectionParameter.<String>builder().name("User").build();
  public static final ConnectionParameter<String> PASSWORD_PARAMETER =
      ConnectionParameter.<String>builder().name("Password").build();
  public static final ConnectionParameter<String> SESSION_TOKEN_PARAMETER =
      ConnectionParameter.<String>builder().name("SessionToken").build();
  /**
   * No default here; ConnectionConfiguration falls back to "primary".
   */
  public static final ConnectionParameter<String> WORK_GROUP_PARAMETER =
      ConnectionParameter.<String>builder().name("Workgroup").build();
  public static final ConnectionParameter<String> CATALOG_PARAMETER =
      ConnectionParameter.<String>builder().name("Catalog").defaultValue("AwsDataCatalog").build();
  public static final ConnectionParameter<String> DATABASE_PARAMETER =
      ConnectionParameter.<String>builder().name("Database").defaultValue("default").build();
  /**
   * No default, so an absent location stays empty.
   */
  public static final ConnectionParameter<String> OUTPUT_LOCATION_PARAMETER =
      ConnectionParameter.<String>builder().name("OutputLocation").build();
  /** SSE_S3, SSE_KMS or CSE_KMS. */
  public static final ConnectionParameter<String> OUTPUT_ENCRYPTION_OPTION_PARAMETER =
      ConnectionParameter.<String>builder().name("OutputEncryptionOption").converter(String::toUpperCase).build();
  public static final ConnectionParameter<String> OUTPUT_ENCRYPTION_KMS_KEY_PARAMETER =
      ConnectionParameter.<String>builder().name("OutputEncryptionKmsKey").build();
  /** The host part of the URL. */
  public static final ConnectionParameter<String> HOST_PARAMETER =
      ConnectionParameter.<String>builder().name("Host").build();
  /**
   * Exclusive with Host; giving both fails when the configuration is built.
   */
  public static final ConnectionParameter<String> ATHENA_ENDPOINT_PARAMETER =
      ConnectionParameter.<String>builder().name("AthenaEndpoint").build();
  public static final ConnectionParameter<String> PROXY_HOST_PARAMETER =
      ConnectionParameter.<String>builder().name("ProxyHost").build();
  /**
   * Any int is accepted here, with no port range check; a non-number fails with the parameter's
   * name in the message.
   */
  public static final ConnectionParameter<Integer> PROXY_PORT_PARAMETER =
      ConnectionParameter.<Integer>builder().name("ProxyPort").converter(Integer::valueOf).build();
  public static final ConnectionParameter<String> PROXY_USERNAME_PARAMETER =
      ConnectionParameter.<String>builder().name("ProxyUsername").build();
  public static final ConnectionParameter<String> PROXY_PASSWORD_PARAMETER =
      ConnectionParameter.<String>builder().name("ProxyPassword").build();
  /** Seconds. */
  public static final ConnectionParameter<Integer> API_REQUEST_TIMEOUT_PARAMETER =
      ConnectionParameter.<Integer>builder().name("ApiRequestTimeout").converter(Integer::valueOf).defaultValue(30)
          .build();
  /** How query results are read; the query layer names the values, "auto" picks for itself. */
  public static final ConnectionParameter<String> RESULT_FETCHER_PARAMETER =
      ConnectionParameter.<String>builder().name("ResultFetcher").defaultValue("auto").build();
  /**
   * Values below 1 are rejected by ConnectionConfiguration.
   */
  public static final ConnectionParameter<Integer> FETCH_SIZE_PARAMETER =
      ConnectionParameter.<Integer>builder().name("FetchSize").converter(Integer::valueOf).defaultValue(1000).build();

  /**
   * This and the parameters down to SsoLoginUrl are absent from the base list and count as known
   * only after a provider registers them.
   */
  public static final ConnectionParameter<String> PREFERRED_ROLE_PARAMETER =
      ConnectionParameter.<String>builder().name("PreferredRole").build();
  /** Seconds. */
  public static final ConnectionParameter<Integer> ROLE_SESSION_DURATION_PARAMETER =
      ConnectionParameter.<Integer>builder().name("RoleSessionDuration").converter(Integer::valueOf).build();
  public static final ConnectionParameter<String> JWT_ROLE_SESSION_NAME_PARAMETER =
      ConnectionParameter.<String>builder().name("RoleSessionName").build();
  /** Seconds. */
  public static final ConnectionParameter<Integer> IDP_RESPONSE_TIMEOUT =
      ConnectionParameter.<Integer>builder().name("IdpResponseTimeout").converter(Integer::valueOf).build();
  public static final ConnectionParameter<Integer> LISTEN_PORT =
      ConnectionParameter.<Integer>builder().name("ListenPort").converter(Integer::valueOf).build();
  /**
   * Only true or false in any case are accepted; the default is false.
   */
  public static final ConnectionParameter<Boolean> LAKE_FORMATION_ENABLED_PARAMETER =
      ConnectionParameter.<Boolean>builder().name("LakeFormationEnabled").converter(ConnectionParameter::toBoolean)
          .defaultValue(false).build();
  public static final ConnectionParameter<Boolean> ENABLE_TOKEN_CACHING_PARAMETER =
      ConnectionParameter.<Boolean>builder().name("EnableTokenCaching").converter(ConnectionParameter::toBoolean)
          .defaultValue(false).build();
  public static final ConnectionParameter<String> SSO_LOGIN_URL =
      ConnectionParameter.<String>builder().name("SsoLoginUrl").build();

  /** The parameters of the connection itself; providers add theirs on registration. */
  private static final Set<ConnectionParameter<?>> PARAMETERS = new CopyOnWriteArraySet<>(Arrays.asList(
      REGION_PARAMETER, CREDENTIALS_PROVIDER_PARAMETER, WORK_GROUP_PARAMETER, CATALOG_PARAMETER, DATABASE_PARAMETER,
      OUTPUT_LOCATION_PARAMETER, OUTPUT_ENCRYPTION_OPTION_PARAMETER, OUTPUT_ENCRYPTION_KMS_KEY_PARAMETER,
      HOST_PARAMETER, ATHENA_ENDPOINT_PARAMETER, PROXY_HOST_PARAMETER, PROXY_PORT_PARAMETER,
      PROXY_USERNAME_PARAMETER, PROXY_PASSWORD_PARAMETER, API_REQUEST_TIMEOUT_PARAMETER, RESULT_FETCHER_PARAMETER,
      FETCH_SIZE_PARAMETER));

  /**
   * Holds only constants and static methods.
   */
  private ConnectionParameters() {
  }

  /** A live view: parameters registered later show in it. */
  public static Collection<ConnectionParameter<?>> connectionParameters() {
    // Iterating the view walks a snapshot, so registration during iteration never throws
    // ConcurrentModificationException.
    return Collections.unmodifiableSet(PARAMETERS);
  }

  public static void registerConnectionParameters(Collection<ConnectionParameter<?>> parameters) {
    // Equality is by name, so a parameter whose name is already present is ignored, and the
    // earlier converter and default stay.
    PARAMETERS.addAll(parameters);
  }

  /**
   * Names every required parameter that has no value.
   *
   * @throws IllegalArgumentException Some required parameter has no value.
   */
  public static void checkIfPresentAndThrow(
      List<ConnectionParameter<?>> required, Map<ConnectionParameter<?>, String> parameters) {
    // Every missing name is reported in one message, joined with "; ". A parameter with a default
    // never counts as missing, and an unconvertible value throws from findValue first.
    String missing = required.stream()
        .filter(parameter -> parameter.findValue(parameters).isEmpty())
        .map(parameter -> String.format("The %s parameter must be specified", parameter.name()))
        .collect(Collectors.joining("; "));
    if (!missing.isEmpty()) {
      throw new IllegalArgumentException(missing);
    }
  }
}
