/*
 * Parses an OpenID Connect token response into a JwtTokenCacheEntry and creates the random values
 * a login flow needs: a URL-safe verifier, its SHA-256 challenge and a nonce.
 * extractTokensFromResponse depends on two private helpers: extractField treats absent or empty
 * fields as missing, and extractExpiresIn requires a whole-number expires_in.
 * generateCodeChallenge hashes whatever verifier it is given, such as one from
 * generateRandomString.
 */
package com.amazon.athena.jdbc.authentication.utils;

import com.amazon.athena.jdbc.cache.JwtTokenCacheEntry;
import com.amazon.athena.jdbc.support.AuthenticationException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;
import software.amazon.awssdk.utils.StringUtils;

public class OpenIdConnectUtils {

  private static final String EXPIRES_IN_FIELD_NAME = "expires_in";

  /**
   * Only id_token and expires_in are required; each other field becomes null when absent or empty.
   * Expiration is counted from the moment of parsing, so expires_in of 3600 yields now plus one
   * hour.
   */
  public static JwtTokenCacheEntry extractTokensFromResponse(String responseBody) {
    JsonNode jsonNode = JsonNodeParser.create().parse(responseBody);

    // Extract the ID token - mandatory
    String idToken =
        extractField(jsonNode, "id_token")
            .orElseThrow(() -> new AuthenticationException("Missing or empty idToken in response"));

    Optional<String> accessToken = extractField(jsonNode, "access_token");
    Optional<String> tokenType = extractField(jsonNode, "token_type");
    Optional<String> scope = extractField(jsonNode, "scope");
    Optional<String> refreshToken = extractField(jsonNode, "refresh_token");
    long expiresIn = extractExpiresIn(jsonNode);
    Instant expiration = Instant.now().plusSeconds(expiresIn);

    return JwtTokenCacheEntry.builder()
        .idToken(idToken)
        .expiration(expiration)
        .accessToken(accessToken.orElse(null))
        .tokenType(tokenType.orElse(null))
        .scope(scope.orElse(null))
        .refreshToken(refreshToken.orElse(null))
        .build();
  }

  public static String generateRandomString() {
    // 32 random bytes are 256 bits, which encode to 43 unpadded URL-safe Base64 characters.
    byte[] byteArray = new byte[32];
    new SecureRandom().nextBytes(byteArray);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(byteArray);
  }

  public static String generateCodeChallenge(String codeVerifier) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The verifier is hashed as UTF-8 bytes; the 32-byte digest also encodes to 43 characters.
      byte[] bytes = digest.digest(codeVerifier.getBytes(StandardCharsets.UTF_8));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    } catch (NoSuchAlgorithmException e) {
      throw new AuthenticationException("Failed to generate code challenge", e);
    }
  }

  public static String generateNonce() {
    return UUID.randomUUID().toString();
  }

  private static Optional<String> extractField(JsonNode jsonNode, String fieldName) {
    // The filter makes an empty string count as missing, so a mandatory field set to "" is
    // rejected like an absent one.
    return jsonNode.field(fieldName).map(JsonNode::text).filter(text -> !StringUtils.isEmpty(text));
  }

  private static long extractExpiresIn(JsonNode jsonNode) {
    return jsonNode
        .field(EXPIRES_IN_FIELD_NAME)
        .map(
            node -> {
              try {
                // "3600" parses, but "3600.5" or text fails and is reported as invalid rather than
                // missing.
                return Long.parseLong(node.text());
              } catch (NumberFormatException e) {
                throw new AuthenticationException("Invalid expires_in value in response");
              }
            })
        .orElseThrow(() -> new AuthenticationException("Missing expires_in in response"));
  }
}
