package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.http.ProxyAwareHttpClientFactory;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.jdbc.support.ProxyHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Base of the credentials providers that sign in at an identity provider over HTTPS.
 */
public abstract class IdpCredentialsProvider {
  public static final ConnectionParameter<String> IDP_HOST_PARAMETER =
      ConnectionParameter.<String>builder().name("IdpHost").build();
  public static final ConnectionParameter<Integer> IDP_PORT_PARAMETER =
      ConnectionParameter.<Integer>builder().name("IdpPort").converter(Integer::valueOf).defaultValue(443).build();

  /**
   * HTML is scanned with patterns, not parsed. Tags are found anywhere in the text, including
   * inside comments or scripts.
   */
  private static final Pattern FORM = Pattern.compile("<form\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern INPUT = Pattern.compile("<input\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  /**
   * Only quoted attribute values match. An unquoted value such as value=abc is skipped, as if the
   * attribute were absent.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w.:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

  /**
   * An HTTP client that goes through the proxy of the connection parameters, if any.
   *
   * @throws IllegalArgumentException The proxy settings are not usable.
   */
  public static CloseableHttpClient createHttpClient(Map<ConnectionParameter<?>, String> parameters) {
    try {
      return new ProxyAwareHttpClientFactory(ProxyHelper.getSyncProxyConfiguration(parameters).orElse(null))
          .createClient();
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid proxy settings: " + e.getMessage(), e);
    }
  }

  /** The value of the first pair with that name; later duplicates are ignored. */
  protected static Optional<String> findValueInNameValuePairs(String name, List<NameValuePair> pairs) {
    // Names are compared case-sensitively.
    return pairs.stream().filter(pair -> name.equals(pair.getName())).findFirst().map(NameValuePair::getValue);
  }

  protected static URIBuilder idpUri(String host, int port, String path) {
    // The scheme is always https; the port comes from the caller, 443 by default for IdpPort.
    return new URIBuilder().setScheme("https").setHost(host).setPort(port).setPath(path);
  }

  /** The body of a successful answer; an error status is an AuthenticationException. */
  protected static String fetch(CloseableHttpClient client, HttpUriRequest request, String idpName)
      throws IOException {
    try (CloseableHttpResponse response = client.execute(request)) {
      // The body is read before the status is checked. On an error the body is discarded and only
      // the status and path are reported.
      String body = EntityUtils.toString(response.getEntity());
      int status = response.getStatusLine().getStatusCode();
      // Any status below 400, including 3xx, counts as success and returns the body.
      if (status >= 400) {
        throw new AuthenticationException(String.format("%s answered HTTP %d to %s", idpName, status,
            request.getURI().getPath()));
      }
      return body;
    }
  }

  /** The named inputs of an HTML page's form, in page order. */
  protected static List<NameValuePair> formInputs(String html) {
    List<NameValuePair> inputs = new ArrayList<>();
    Matcher input = INPUT.matcher(html);
    // Inputs are taken from the whole page, not only from inside the first form. Inputs without a
    // name are skipped, and a missing value becomes "".
    while (input.find()) {
      Map<String, String> attributes = attributes(input.group());
      if (attributes.containsKey("name")) {
        inputs.add(new BasicNameValuePair(attributes.get("name"), attributes.getOrDefault("value", "")));
      }
    }
    return inputs;
  }

  /** The action of the first form of the page, resolved against the page's address. */
  protected static URI formAction(String html, URI page) {
    Matcher form = FORM.matcher(html);
    if (!form.find()) {
      throw new AuthenticationException("The identity provider's page holds no form.");
    }
    // A relative action such as "login" is resolved against the page's address.
    return page.resolve(attributes(form.group()).getOrDefault("action", ""));
  }

  /** The SAMLResponse field of the page's form; none means that the login failed. */
  protected static String samlResponseOf(String html, String idpName) {
    // An empty SAMLResponse is treated the same as a missing one.
    return findValueInNameValuePairs("SAMLResponse", formInputs(html))
        .filter(value -> !value.isEmpty())
        .orElseThrow(() -> new AuthenticationException(String.format(
            "Login to %s failed: it returned no SAML response. Check the User and Password.", idpName)));
  }

  private static Map<String, String> attributes(String tag) {
    Map<String, String> attributes = new HashMap<>();
    Matcher attribute = ATTRIBUTE.matcher(tag);
    while (attribute.find()) {
      String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
      // Names are lower-cased, so NAME= and name= match alike, and the first occurrence of a name
      // wins. &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
      attributes.putIfAbsent(attribute.group(1).toLowerCase(), value.replace("&quot;", "\"").replace("&#39;", "'")
          .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
    }
    return attributes;
  }
}
