/*
 * Exchanges an SSO access token for DataZone domain execution role credentials over plain HTTP.
 * redeemAccessToken builds a JSON body holding the domain id and the token and posts it to the
 * endpoint's /sso/redeem-token path. It requires a 2xx status, then reads the access key, secret
 * key and session token from the response's credentials object. Transport, status and
 * response-shape problems all reach the caller as AuthenticationException, with the service's
 * message field used when credentials are absent.
 */
package com.amazon.athena.jdbc.authentication.datazone;

import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;
import software.amazon.awssdk.protocols.jsoncore.JsonWriter;

public class SsoRedeemTokenService {

  private static final AthenaLogger logger = AthenaLogger.of(SsoRedeemTokenService.class);

  private final String domainId;
  private final String endpoint;
  private final HttpClient httpClient;
  /**
   * Created once per service and reused for every response it parses.
   */
  private final JsonNodeParser jsonNodeParser;

  public SsoRedeemTokenService(String domainId, String endpoint, HttpClient httpClient) {
    this.domainId = domainId;
    this.endpoint = endpoint;
    this.httpClient = httpClient;
    this.jsonNodeParser = JsonNodeParser.create();
  }

  /**
   * Calls DataZone RedeemAccessToken API using raw HTTP to get Domain Execution Role credentials using the SSO access
   * token.
   *
   * @param accessToken The SSO/OIDC access token
   * @return AwsSessionCredentials with Domain Execution Role credentials
   */
  public AwsSessionCredentials redeemAccessToken(String accessToken) {
    logger.trace("Redeeming access token for Domain Execution Role credentials");
    String responseString = callRedeemAccessTokenWithHttp(accessToken);

    try {
      AwsSessionCredentials credentials = parseCredentialsFromResponse(responseString);
      logger.info("Successfully retrieved Domain Execution Role credentials");
      return credentials;
    } catch (AuthenticationException e) {
      throw e;
    } catch (Exception e) {
      throw new AuthenticationException("Failed to parse RedeemAccessToken response: " + e.getMessage());
    }
  }

  private String callRedeemAccessTokenWithHttp(String accessToken) {
    String payload = buildPayload(domainId, accessToken);
    String redeemAccessTokenEndpoint = endpoint + "/sso/redeem-token";

    HttpPost httpPost = new HttpPost(redeemAccessTokenEndpoint);
    StringEntity stringEntity = new StringEntity(payload, ContentType.APPLICATION_JSON);
    httpPost.setEntity(stringEntity);

    HttpResponse httpResponse;
    try {
      // On an IOException only the exception's message is kept; the IOException itself is not
      // attached to the AuthenticationException.
      httpResponse = httpClient.execute(httpPost);
    } catch (IOException e) {
      logger.debug("Failed to call RedeemAccessToken");
      throw new AuthenticationException(e.getMessage());
    }

    HttpEntity httpEntity = httpResponse.getEntity();
    int statusCode = httpResponse.getStatusLine().getStatusCode();
    String responseBody;

    try {
      responseBody = EntityUtils.toString(httpEntity);
    } catch (IOException e) {
      logger.debug("Failed to parse RedeemAccessToken response string from HTTP Entity");
      throw new AuthenticationException(e.getMessage());
    }

    // The body is read before the status check so that a failed call's message can include it: a
    // 403 yields "RedeemAccessToken request failed with HTTP 403: " followed by the body.
    if (statusCode < 200 || statusCode >= 300) {
      logger.debug("RedeemAccessToken returned HTTP " + statusCode);
      throw new AuthenticationException(
          String.format("RedeemAccessToken request failed with HTTP %d: %s", statusCode, responseBody));
    }

    return responseBody;
  }

  private AwsSessionCredentials parseCredentialsFromResponse(String response) {
    final JsonNode jsonNode = jsonNodeParser.parse(response);

    // Reads the credentials object's accessKeyId, secretAccessKey and sessionToken, and sets no
    // expiration on the result. When the credentials field is absent, the exception is built from
    // the body's message field instead.
    return jsonNode.field("credentials")
        .map(JsonNode::asObject)
        .map(c -> AwsSessionCredentials.create(
            c.get("accessKeyId").asString(),
            c.get("secretAccessKey").asString(),
            c.get("sessionToken").asString()))
        .orElseThrow(() -> createRedeemAccessTokenException(jsonNode));
  }

  /**
   * Uses the SDK JSON writer so the token and domain id are escaped as JSON strings, producing
   * {"domainId": ..., "accessToken": ...}.
   */
  private String buildPayload(String domainId, String accessToken) {
    JsonWriter jsonWriter = JsonWriter.create();
    jsonWriter.writeStartObject();
    jsonWriter.writeFieldName("domainId");
    jsonWriter.writeValue(domainId);
    jsonWriter.writeFieldName("accessToken");
    jsonWriter.writeValue(accessToken);
    jsonWriter.writeEndObject();

    return new String(jsonWriter.getBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Prefers the service's message field; a body that carries neither credentials nor a message
   * yields the generic text at the end.
   */
  private AuthenticationException createRedeemAccessTokenException(JsonNode jsonNode) {
    Optional<JsonNode> error = jsonNode.field("message");

    if (error.isPresent()) {
      logger.info("Error occurred calling RedeemAccessToken: " + error.get().asString());
      return new AuthenticationException(
          String.format("Failed to retrieve DataZone domain execution role credentials: %s", error.get().asString()));
    }

    logger.info("Unable to determine error from RedeemAccessToken");
    return new AuthenticationException("Unrecognized error while retrieving DataZone domain execution role credentials");
  }
}
