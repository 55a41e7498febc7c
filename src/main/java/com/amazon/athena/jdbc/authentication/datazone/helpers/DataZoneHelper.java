/*
 * Turns an SSO access token into credentials for one DataZone environment. First
 * SsoRedeemTokenService exchanges the token for domain credentials; then those credentials sign a
 * GetEnvironmentCredentials call for the configured domain and environment. The factory builds a
 * new DataZoneClient for each call, and that client is closed before the method returns.
 */
package com.amazon.athena.jdbc.authentication.datazone.helpers;

import com.amazon.athena.jdbc.authentication.datazone.SsoRedeemTokenService;

import java.util.function.Function;

import org.apache.http.client.HttpClient;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.datazone.DataZoneClient;
import software.amazon.awssdk.services.datazone.model.GetEnvironmentCredentialsRequest;
import software.amazon.awssdk.services.datazone.model.GetEnvironmentCredentialsResponse;

/** The DataZone calls of the environment flow: redeem the access token, then get the environment's credentials. */
public class DataZoneHelper {
  private final String domainId;
  private final String environmentId;
  private final SsoRedeemTokenService redeemTokenService;
  /**
   * The factory takes a credentials provider because the client can only be built after the token
   * has been redeemed and the domain credentials are known.
   */
  private final Function<AwsCredentialsProvider, DataZoneClient> dataZoneClientFactory;

  /** The domain region is that of the endpoint, which already names it. */
  public DataZoneHelper(String domainId, String environmentId, String domainRegion, String endpoint,
                        HttpClient httpClient, Function<AwsCredentialsProvider, DataZoneClient> dataZoneClientFactory) {
    this.domainId = domainId;
    this.environmentId = environmentId;
    this.redeemTokenService = new SsoRedeemTokenService(domainId, endpoint, httpClient);
    this.dataZoneClientFactory = dataZoneClientFactory;
  }

  /**
   * The domain credentials that the access token redeems sign GetEnvironmentCredentials.
   *
   * @throws com.amazon.athena.jdbc.support.AuthenticationException The token is refused.
   */
  public AwsSessionCredentials getEnvironmentCredentials(String accessToken) {
    AwsSessionCredentials domainCredentials = redeemTokenService.redeemAccessToken(accessToken);
    // The static provider means this client signs only with the redeemed domain credentials, never
    // with any other credentials source.
    DataZoneClient client = dataZoneClientFactory.apply(StaticCredentialsProvider.create(domainCredentials));
    try {
      GetEnvironmentCredentialsResponse response = client.getEnvironmentCredentials(
          GetEnvironmentCredentialsRequest.builder().domainIdentifier(domainId).environmentIdentifier(environmentId)
              .build());
      // The expiration is copied so that callers can tell when these environment credentials need
      // fetching again.
      return AwsSessionCredentials.builder()
          .accessKeyId(response.accessKeyId())
          .secretAccessKey(response.secretAccessKey())
          .sessionToken(response.sessionToken())
          .expirationTime(response.expiration())
          .build();
    } finally {
      // Closing in finally releases the per-call client even when the request throws.
      client.close();
    }
  }
}
