/*
 * Helpers for reading an Azure AD SAML exchange. One wraps a SAML assertion in a protocol Response
 * with a Success status and Base64-encodes it. One takes the access_token field of a JSON reply
 * and Base64-decodes it back to assertion text. One turns a reply without a usable token into an
 * AuthenticationException.
 */
package com.amazon.athena.jdbc.authentication.utils;

import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;

public class AzureAdAuthUtils {
  private static final AthenaLogger logger = AthenaLogger.of(AzureAdAuthUtils.class);

  public static String wrapAndEncodeAssertion(String samlAssertion) {

    // Wrap the SAML assertion in a successful SAML response element.
    String samlAssertionString = "<samlp:Response "
        + "xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
        + "<samlp:Status>"
        + "<samlp:StatusCode "
        + "Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>"
        + "</samlp:Status>"
        + samlAssertion
        + "</samlp:Response>";
    // The wrapped XML is turned into UTF-8 bytes, Base64-encoded, and the encoded bytes are read
    // back as a UTF-8 string.
    return StringUtils.newStringUtf8(Base64.encodeBase64(StringUtils.getBytesUtf8(samlAssertionString)));
  }

  public static String extractAzureAdSamlAssertion(String content) {
    JsonNode entityJson = JsonNodeParser.create().parse(content);

    JsonNode accessTokenField =
        entityJson.field("access_token")
            .orElseThrow(
                () -> new AuthenticationException(
                    "Failed to find access_token in response from Azure AD"));

    String encodedSamlAssertion = accessTokenField.text();
    // isEmpty is true for both null and "", so a present but blank access_token is rejected here
    // too.
    if (software.amazon.awssdk.utils.StringUtils.isEmpty(encodedSamlAssertion)) {
      throw new AuthenticationException(
          "Empty access_token in the response from Azure AD");
    }

    return new String(Base64.decodeBase64(encodedSamlAssertion), Charset.forName("UTF-8"));
  }

  public static void throwOnBadAzureAdSamlResponse(String content) {
    JsonNode entityJson = JsonNodeParser.create().parse(content);
    // A missing error_description becomes "", which sends control to the generic failure branch
    // below.
    String description = entityJson.field("error_description").map(JsonNode::text).orElse("");
    if (!software.amazon.awssdk.utils.StringUtils.isEmpty(description)) {
      // Only CRLF pairs become a space, so "a\r\nb" gives "a b", while a lone \n is kept.
      description = description.replaceAll("\r\n", " ");
      String errorName = entityJson.field("error").map(JsonNode::text).orElse("");
      String message = String.format("AzureAD responded with error. Error: %s, Description: %s",
          errorName,
          description);
      // Both branches throw, so this method never returns normally.
      throw new AuthenticationException(message);
    } else {
      logger.warn("Unexpected response from AzureAD.", content);
      throw new AuthenticationException(
          "Failed to get SAML assertion from Azure AD.");
    }
  }
}
