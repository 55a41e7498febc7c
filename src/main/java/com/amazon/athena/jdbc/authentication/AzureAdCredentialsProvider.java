package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.utils.AzureAdAuthUtils;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.AuthenticationException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the user and password to the Azure AD token endpoint (host login.microsoftonline.com unless
 * IdpHost names another) and presents the SAML assertion it answers.
 */
public class AzureAdCredentialsProvider extends SamlCredentialsProvider {
  private final String tenantId;
  private final String clientId;
  private final String clientSecret;
  private final String host;
  private final int port;

  AzureAdCredentialsProvider(Map<ConnectionParameter<?>, String> parameters) {
    super(parameters);
    this.tenantId = AzureAdCredentialsProviderFactory.AZURE_AD_TENANT_ID.findValue(parameters).get();
    this.clientId = AzureAdCredentialsProviderFactory.AZURE_AD_CLIENT_ID.findValue(parameters).get();
    this.clientSecret = AzureAdCredentialsProviderFactory.AZURE_AD_CLIENT_SECRET.findValue(parameters).get();
    this.host = IDP_HOST_PARAMETER.findValue(parameters).orElse("login.microsoftonline.com");
    this.port = IDP_PORT_PARAMETER.findValue(parameters).get();
  }

  @Override
  protected String getSamlAssertion() {
    try (CloseableHttpClient client = createHttpClient(parameters)) {
      HttpPost post = new HttpPost(idpUri(host, port, "/" + tenantId + "/oauth2/token").build());
      post.addHeader("Accept", ContentType.APPLICATION_JSON.toString());
      post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
          new BasicNameValuePair("grant_type", "password"),
          new BasicNameValuePair("requested_token_type", "urn:ietf:params:oauth:token-type:saml2"),
          new BasicNameValuePair("scope", "openid"),
          new BasicNameValuePair("resource", clientId),
          new BasicNameValuePair("client_id", clientId),
          new BasicNameValuePair("client_secret", clientSecret),
          new BasicNameValuePair("username", user),
          new BasicNameValuePair("password", password)), StandardCharsets.UTF_8));
      try (CloseableHttpResponse response = client.execute(post)) {
        String content = EntityUtils.toString(response.getEntity());
        if (response.getStatusLine().getStatusCode() != 200) {
          AzureAdAuthUtils.throwOnBadAzureAdSamlResponse(content);
        }
        return AzureAdAuthUtils.wrapAndEncodeAssertion(AzureAdAuthUtils.extractAzureAdSamlAssertion(content));
      }
    } catch (IOException | URISyntaxException e) {
      throw new AuthenticationException("Unable to obtain a SAML assertion from Azure AD.", e);
    }
  }
}
