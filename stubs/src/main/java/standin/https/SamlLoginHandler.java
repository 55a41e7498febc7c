// Stand-in (no SDK class): the IdP-initiated SAML sign-on pages (Ping, ADFS, a browser login URL).
package standin.https;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import standin.SamlDocuments;

/**
 * After the login, answers a form posting SAMLResponse (naming the user's roles) to the "acs"
 * query parameter of the login URL, else to the AWS sign-in address (which nothing here calls).
 */
class SamlLoginHandler extends LoginFormHandler {
  private final String path;

  SamlLoginHandler(String path, String userField, String passwordField) {
    super(userField, passwordField);
    this.path = path;
  }

  @Override
  public String path() {
    return path;
  }

  @Override
  protected void signedIn(HttpExchange exchange, String user, List<String> roles, Map<String, String> fields)
      throws IOException {
    String action = fields.getOrDefault("acs", "https://signin.aws.amazon.com/saml");
    send(exchange, 200, "text/html", postForm(action, Map.of("SAMLResponse", SamlDocuments.response(user, roles))));
  }
}
