package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.AuthenticationException;

import java.net.URISyntaxException;
import java.util.Map;

/** Posts the login form of ADFS's IdP-initiated sign-on page and takes SAMLResponse out of the answer. */
public class AdfsCredentialsProvider extends SamlCredentialsProvider {
  private final String host;
  private final int port;
  private final String loginToRp;

  AdfsCredentialsProvider(Map<ConnectionParameter<?>, String> parameters) {
    super(parameters);
    this.host = IDP_HOST_PARAMETER.findValue(parameters).get();
    this.port = IDP_PORT_PARAMETER.findValue(parameters).get();
    this.loginToRp = AdfsCredentialsProviderFactory.ADFS_RELYING_PARTY.findValue(parameters).get();
  }

  @Override
  protected String getSamlAssertion() {
    try {
      return signInWithForm(idpUri(host, port, "/adfs/ls/IdpInitiatedSignOn.aspx").addParameter("loginToRp", loginToRp).build(),
          "UserName", "Password", "ADFS");
    } catch (URISyntaxException e) {
      throw new AuthenticationException("Invalid ADFS address: " + e.getMessage(), e);
    }
  }
}
