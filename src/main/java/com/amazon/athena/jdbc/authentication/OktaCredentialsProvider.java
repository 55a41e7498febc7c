/*
 * Gets a SAML assertion from Okta in two HTTP steps over one client that goes through the
 * connection's proxy. First, the user and password are posted as JSON to /api/v1/authn, and the
 * session token is taken from the JSON answer. Then /app/amazon_aws/<app id>/sso/saml is fetched
 * with that token as onetimetoken, and the non-empty SAMLResponse field of the returned form is
 * returned. Each failure (a non-200 authn status, a missing token, an HTTP error, a page without
 * SAMLResponse, or an I/O or URI error) ends in AuthenticationException.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.AuthenticationException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;
import software.amazon.awssdk.protocols.jsoncore.JsonWriter;

/**
 * Authenticates at Okta's authentication API for a session token, then opens the AWS application's
 * SAML endpoint with it and takes SAMLResponse out of the form it answers.
 */
public class OktaCredentialsProvider extends SamlCredentialsProvider {
  private final String host;
  private final int port;
  private final String appId;

  /**
   * The port falls back to 443 through the parameter's default value.
   */
  OktaCredentialsProvider(Map<ConnectionParameter<?>, String> parameters) {
    super(parameters);
    this.host = IDP_HOST_PARAMETER.findValue(parameters).get();
    this.port = IDP_PORT_PARAMETER.findValue(parameters).get();
    this.appId = OktaCredentialsProviderFactory.OKTA_APP_ID.findValue(parameters).get();
  }

  @Override
  protected String getSamlAssertion() {
    // One client per sign-in, closed when the assertion has been obtained or the sign-in has
    // failed.
    try (CloseableHttpClient client = createHttpClient(parameters)) {
      HttpPost authn = new HttpPost(idpUri(host, port, "/api/v1/authn").build());
      authn.addHeader("Accept", ContentType.APPLICATION_JSON.toString());
      // JsonWriter escapes the user and password inside the JSON; the bytes it produces are read
      // back as UTF-8 for the request entity.
      authn.setEntity(new StringEntity(new String(JsonWriter.create().writeStartObject()
          .writeFieldName("username").writeValue(user).writeFieldName("password").writeValue(password)
          .writeEndObject().getBytes(), StandardCharsets.UTF_8), ContentType.APPLICATION_JSON));
      String sessionToken;
      try (CloseableHttpResponse response = client.execute(authn)) {
        // The body is parsed before the status is checked, so a failure can report Okta's
        // errorSummary, or the status line when that field is absent.
        JsonNode body = JsonNodeParser.create().parse(EntityUtils.toString(response.getEntity()));
        if (response.getStatusLine().getStatusCode() != 200) {
          throw new AuthenticationException("Okta authentication failed: "
              + body.field("errorSummary").map(JsonNode::text).orElse("HTTP " + response.getStatusLine()));
        }
        // A 200 answer without sessionToken is still a failure; its message includes the answer's
        // status field.
        sessionToken = body.field("sessionToken").map(JsonNode::text).orElseThrow(() -> new AuthenticationException(
            "Okta authentication failed: no session token, status "
                + body.field("status").map(JsonNode::text).orElse("unknown")));
      }
      // The app id goes into the path as given, and the session token is added as the onetimetoken
      // query parameter.
      HttpGet saml = new HttpGet(idpUri(host, port, "/app/amazon_aws/" + appId + "/sso/saml")
          .addParameter("onetimetoken", sessionToken).build());
      // fetch rejects any HTTP status of 400 or above; samlResponseOf rejects a form without a
      // non-empty SAMLResponse.
      return samlResponseOf(fetch(client, saml, "Okta"), "Okta");
    } catch (IOException | URISyntaxException e) {
      // I/O and URI errors from either step are wrapped with their message, and the original error
      // is kept as the cause.
      throw new AuthenticationException("Unable to sign in at Okta: " + e.getMessage(), e);
    }
  }
}
