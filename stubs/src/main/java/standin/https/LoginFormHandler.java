// Stand-in (no SDK class): the login page of a stand-in identity provider.
package standin.https;

import static standin.SamlDocuments.escape;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * GET answers a login form that posts back to the same path with the query parameters as hidden
 * fields; a POST with a right user and password goes to {@link #signedIn}, a wrong one gets the form
 * again with an error.
 */
abstract class LoginFormHandler extends StandInHandler {
  private final String userField;
  private final String passwordField;

  LoginFormHandler(String userField, String passwordField) {
    this.userField = userField;
    this.passwordField = passwordField;
  }

  protected abstract void signedIn(HttpExchange exchange, String user, List<String> roles, Map<String, String> fields)
      throws IOException;

  @Override
  protected void serve(HttpExchange exchange) throws IOException {
    Map<String, String> fields = parameters(exchange);
    String user = fields.remove(userField);
    String password = fields.remove(passwordField);
    if (!"POST".equals(exchange.getRequestMethod())) {
      send(exchange, 200, "text/html", page(exchange, fields, ""));
    } else if (!IdpUsers.valid(user, password)) {
      send(exchange, 200, "text/html", page(exchange, fields, "<p class=\"error\">Invalid username or password.</p>"));
    } else {
      signedIn(exchange, user, IdpUsers.rolesOf(user).get(), fields);
    }
  }

  private String page(HttpExchange exchange, Map<String, String> fields, String error) {
    return "<html><body>" + error + "<form method=\"post\" action=\"" + escape(exchange.getRequestURI().getPath())
        + "\">" + hidden(fields) + "<input type=\"text\" name=\"" + userField + "\" value=\"\"/>"
        + "<input type=\"password\" name=\"" + passwordField + "\" value=\"\"/></form></body></html>";
  }

  /** A page whose form posts the fields to the action as soon as a browser loads it. */
  static String postForm(String action, Map<String, String> fields) {
    return "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + escape(action)
        + "\">" + hidden(fields) + "</form></body></html>";
  }

  private static String hidden(Map<String, String> fields) {
    StringBuilder inputs = new StringBuilder();
    fields.forEach((name, value) -> inputs.append("<input type=\"hidden\" name=\"").append(escape(name))
        .append("\" value=\"").append(escape(value)).append("\"/>"));
    return inputs.toString();
  }
}
