// Stand-in (no SDK class): the SAML documents of the stand-in identity providers, and their reading
// by the stand-in STS and Lake Formation services.
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An assertion names its user (NameID and the RoleSessionName attribute) and, in the Role attribute,
 * each of the user's roles with the principal "arn:aws:iam::ACCOUNT:saml-provider/StandInIdP" of
 * the role's account; every second value is written principal first, as identity providers may.
 */
public final class SamlDocuments {
  public static final String ROLE_ATTRIBUTE = "https://aws.amazon.com/SAML/Attributes/Role";
  public static final String SESSION_ATTRIBUTE = "https://aws.amazon.com/SAML/Attributes/RoleSessionName";

  private SamlDocuments() {
  }

  public static String principalOf(String roleArn) {
    String[] parts = roleArn.split(":");
    return "arn:aws:iam::" + (parts.length > 4 ? parts[4] : "") + ":saml-provider/StandInIdP";
  }

  public static String assertion(String user, List<String> roles) {
    StringBuilder values = new StringBuilder();
    for (int i = 0; i < roles.size(); i++) {
      String role = roles.get(i);
      String pair = i % 2 == 0 ? role + "," + principalOf(role) : principalOf(role) + "," + role;
      values.append("<saml:AttributeValue>").append(escape(pair)).append("</saml:AttributeValue>");
    }
    return "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
        + "<saml:Subject><saml:NameID>" + escape(user) + "</saml:NameID></saml:Subject><saml:AttributeStatement>"
        + "<saml:Attribute Name=\"" + SESSION_ATTRIBUTE + "\"><saml:AttributeValue>" + escape(user)
        + "</saml:AttributeValue></saml:Attribute><saml:Attribute Name=\"" + ROLE_ATTRIBUTE + "\">" + values
        + "</saml:Attribute></saml:AttributeStatement></saml:Assertion>";
  }

  /** Base64 of a successful response holding the user's assertion. */
  public static String response(String user, List<String> roles) {
    String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"><samlp:Status>"
        + "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
        + assertion(user, roles) + "</samlp:Response>";
    return Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The session name of a base64 SAML response that names the role with the principal.
   *
   * @throws RuntimeException made by refusal, when the response is unreadable or names no such pair.
   */
  public static String checkRole(String samlResponse, String roleArn, String principalArn,
                                 Function<String, ? extends RuntimeException> refusal) {
    List<String> pairs;
    List<String> sessions;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Element root = factory.newDocumentBuilder()
          .parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlResponse))).getDocumentElement();
      pairs = values(root, ROLE_ATTRIBUTE);
      sessions = values(root, SESSION_ATTRIBUTE);
    } catch (Exception e) {
      throw refusal.apply("Invalid SAML response: " + e.getMessage());
    }
    // Only the role and principal pair is checked here; STS also requires the assertion to be
    // signed by the registered identity provider.
    if (!pairs.contains(roleArn + "," + principalArn) && !pairs.contains(principalArn + "," + roleArn)) {
      throw refusal.apply("Not authorized: the SAML assertion does not name role " + roleArn + " with principal "
          + principalArn);
    }
    // Without a RoleSessionName the session becomes "saml" here; STS refuses such an assertion.
    return sessions.isEmpty() ? "saml" : sessions.get(0);
  }

  private static List<String> values(Element root, String attributeName) {
    List<String> values = new ArrayList<>();
    NodeList attributes = root.getElementsByTagNameNS("*", "Attribute");
    for (int i = 0; i < attributes.getLength(); i++) {
      Element attribute = (Element) attributes.item(i);
      if (attributeName.equals(attribute.getAttribute("Name"))) {
        NodeList found = attribute.getElementsByTagNameNS("*", "AttributeValue");
        for (int j = 0; j < found.getLength(); j++) {
          values.add(found.item(j).getTextContent().trim());
        }
      }
    }
    return values;
  }

  public static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
