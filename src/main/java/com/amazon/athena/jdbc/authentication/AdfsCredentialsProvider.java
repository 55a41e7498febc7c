package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;

import java.util.Map;

/** Posts the login form of ADFS's IdP-initiated sign-on page and takes SAMLResponse out of the answer. */
public class AdfsCredentialsProvider extends SamlCredentialsProvider {
  private final String loginToRp;

  AdfsCredentialsProvider(Map<ConnectionParameter<?>, String> parameters) {
    super(parameters);
    this.loginToRp = AdfsCredentialsProviderFactory.ADFS_RELYING_PARTY.findValue(parameters).get();
  }

  @Override
  protected String getSamlAssertion() {
    return signInWithForm("/adfs/ls/IdpInitiatedSignOn.aspx", "loginToRp", loginToRp, "UserName", "Password", "ADFS");
  }
}
