/*
 * Tests that UrlParser recognises JDBC URLs under a current prefix or any legacy prefix and turns
 * them into a map keyed by known ConnectionParameter. Values come from the URL's host part and its
 * semicolon-separated name=value pairs, and driver Properties fill in the rest. The tests cover
 * case-insensitive names, trimming, ignored unknown names, precedence of URL values, and URLs that
 * belong to other drivers.
 */
package com.amazon.athena.jdbc.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class UrlParserTest {
  /**
   * Built with "jdbc:athena" as the current prefix, "jdbc:awsathena" as the only legacy prefix,
   * and the full set of known parameters to match names against.
   */
  private final UrlParser parser = new UrlParser("jdbc:athena", Collections.singleton("jdbc:awsathena"),
      ConnectionParameters.connectionParameters());

  /**
   * Properties is passed through a raw-type cast, so at run time its values need not be Strings
   * (see the Integer FetchSize below). orElseThrow makes a non-matching URL fail the test.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<ConnectionParameter<?>, String> parse(String url, Properties properties) {
    return parser.parseUrl(url, (Map<String, String>) (Map) properties).orElseThrow();
  }

  @Test
  void parsesBothPrefixesWithHostAndCaseInsensitiveNames() {
    // This URL exercises trimming around both name and value, an upper-case name, an unknown name
    // and a trailing ';'. The size of 3 shows that Unknown is dropped.
    Map<ConnectionParameter<?>, String> current = parse(
        "jdbc:athena://athena.example.com:444;region=us-west-2; WORKGROUP = analysts ;Unknown=1;", null);
    assertEquals("athena.example.com:444", current.get(ConnectionParameters.HOST_PARAMETER));
    assertEquals("us-west-2", current.get(ConnectionParameters.REGION_PARAMETER));
    assertEquals("analysts", current.get(ConnectionParameters.WORK_GROUP_PARAMETER));
    assertEquals(3, current.size());

    // With an empty host after "//", no Host entry is produced.
    Map<ConnectionParameter<?>, String> old = parse("jdbc:awsathena://;Region=eu-west-1", null);
    assertEquals(Map.of(ConnectionParameters.REGION_PARAMETER, "eu-west-1"), old);
    assertTrue(parser.isMatchingUrl("jdbc:athena"));
    assertTrue(parser.isMatchingUrl("jdbc:awsathena://"));
  }

  @Test
  void propertiesFillWhatTheUrlDoesNotGive() {
    Properties properties = new Properties();
    // The URL also sets Region, so this property value must lose.
    properties.setProperty("Region", "ignored-1");
    properties.setProperty("catalog", "sales");
    // A non-String value is stored with put; it comes back as "50", so the parser converts
    // property values to text.
    properties.put("FetchSize", 50);
    properties.setProperty("not-a-parameter", "x");
    Map<ConnectionParameter<?>, String> parameters = parse("jdbc:athena://;Region=us-east-2", properties);
    assertEquals(Map.of(ConnectionParameters.REGION_PARAMETER, "us-east-2", ConnectionParameters.CATALOG_PARAMETER,
        "sales", ConnectionParameters.FETCH_SIZE_PARAMETER, "50"), parameters);
  }

  @Test
  void foreignUrlGivesNothing() {
    // A URL from another driver gives an empty result, not an exception.
    assertTrue(parser.parseUrl("jdbc:h2:mem:test", Map.of()).isEmpty());
    // The prefix must be followed by "://" or end there; a longer word such as "athenax" does not
    // match.
    assertFalse(parser.isMatchingUrl("jdbc:athenax://"));
    assertFalse(parser.isMatchingUrl(null));
  }

  @Test
  void malformedPairIsRejected() {
    // A pair with an empty name is an error, not silently skipped.
    assertThrows(IllegalArgumentException.class, () -> parse("jdbc:athena://;=x", null));
  }
}
