package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.AuthenticationException;

import java.net.URISyntaxException;
import java.util.Map;

/** Posts the login form of Ping's IdP-initiated sign-on page and takes SAMLResponse out of the answer. */
public class PingCredentialsProvider extends SamlCredentialsProvider {
  private final String host;
  private final int port;
  private final String partnerSpId;

  PingCredentialsProvider(Map<ConnectionParameter<?>, String> parameters) {
    super(parameters);
    this.host = IDP_HOST_PARAMETER.findValue(parameters).get();
    this.port = IDP_PORT_PARAMETER.findValue(parameters).get();
    this.partnerSpId = PingCredentialsProviderFactory.PING_PARTNER_SP_ID.findValue(parameters).get();
  }

  @Override
  protected String getSamlAssertion() {
    try {
      return signInWithForm(idpUri(host, port, "/idp/startSSO.ping").addParameter("PartnerSpId", partnerSpId).build(),
          "pf.username", "pf.pass", "Ping");
    } catch (URISyntaxException e) {
      throw new AuthenticationException("Invalid Ping address: " + e.getMessage(), e);
    }
  }
}
