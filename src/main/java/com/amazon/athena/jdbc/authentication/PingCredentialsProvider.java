package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;

import java.util.Map;

/** Posts the login form of Ping's IdP-initiated sign-on page and takes SAMLResponse out of the answer. */
public class PingCredentialsProvider extends SamlCredentialsProvider {
  private final String partnerSpId;

  PingCredentialsProvider(Map<ConnectionParameter<?>, String> parameters) {
    super(parameters);
    this.partnerSpId = PingCredentialsProviderFactory.PING_PARTNER_SP_ID.findValue(parameters).get();
  }

  @Override
  protected String getSamlAssertion() {
    // pf.username and pf.pass are the form fields that receive user and password. Any values the
    // page gives those fields are dropped.
    return signInWithForm("/idp/startSSO.ping", "PartnerSpId", partnerSpId, "pf.username", "pf.pass", "Ping");
  }
}
