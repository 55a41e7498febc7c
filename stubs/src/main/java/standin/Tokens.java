// Stand-in (no SDK class): the self-describing tokens, codes and JWTs of the stand-in sign-in
// services, so that one process can check what another issued with no shared state.
package standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;

/**
 * A token is the unpadded base64url of a flat JSON object (strings and numbers); a JWT is three such
 * parts, header, claims and an HS256 signature. Expiry is the "exp" claim in epoch seconds.
 */
public final class Tokens {
  private static final byte[] JWT_KEY = "standin-jwt-key".getBytes(StandardCharsets.UTF_8);

  private Tokens() {
  }

  /** A flat JSON object: Numbers as numbers, anything else as strings; nulls are left out. */
  public static String json(Map<String, ?> fields) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JsonGenerator generator = new JsonFactory().createGenerator(bytes)) {
      generator.writeStartObject();
      for (Map.Entry<String, ?> field : fields.entrySet()) {
        if (field.getValue() instanceof Number) {
          generator.writeNumberField(field.getKey(), ((Number) field.getValue()).longValue());
        } else if (field.getValue() != null) {
          generator.writeStringField(field.getKey(), field.getValue().toString());
        }
      }
      generator.writeEndObject();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toString(StandardCharsets.UTF_8);
  }

  public static String encode(Map<String, ?> claims) {
    return base64(json(claims).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The claims of a token, numbers as their text.
   *
   * @throws IllegalArgumentException The value is no token of this kind.
   */
  public static Map<String, String> decode(String token, String type) {
    Map<String, String> claims = new LinkedHashMap<>();
    try {
      JsonNodeParser.create().parse(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8))
          .asObject().forEach((name, value) -> claims.put(name, value.text()));
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Malformed " + type);
    }
    if (type != null && !type.equals(claims.get("type"))) {
      throw new IllegalArgumentException("Not a " + type);
    }
    return claims;
  }

  /** Like {@link #decode}, and refuses an expired token. */
  public static Map<String, String> decodeValid(String token, String type) {
    Map<String, String> claims = decode(token, type);
    if (isExpired(claims)) {
      throw new IllegalArgumentException("Expired " + type);
    }
    return claims;
  }

  public static String jwt(Map<String, ?> claims) {
    String signed = encode(Map.of("alg", "HS256", "typ", "JWT")) + "." + encode(claims);
    return signed + "." + base64(hmac(signed));
  }

  /**
   * The claims of an unexpired JWT signed by these stand-ins.
   *
   * @throws IllegalArgumentException The token is malformed, wrongly signed or expired.
   */
  public static Map<String, String> jwtClaims(String jwt) {
    String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
    if (parts.length != 3 || !base64(hmac(parts[0] + "." + parts[1])).equals(parts[2])) {
      throw new IllegalArgumentException("Invalid JWT");
    }
    return decodeValid(parts[1], null);
  }

  public static boolean isExpired(Map<String, String> claims) {
    String exp = claims.get("exp");
    return exp == null || Instant.ofEpochSecond(Long.parseLong(exp)).isBefore(Instant.now());
  }

  public static long epochSecondsIn(long seconds) {
    return Instant.now().getEpochSecond() + seconds;
  }

  /** The PKCE S256 challenge of a verifier. */
  public static String challenge(String verifier) {
    return base64(sha256(verifier));
  }

  /** The secret that belongs to a client id issued by the stand-in SSO OIDC service. */
  public static String secretOf(String clientId) {
    return base64(sha256("standin-client-secret:" + clientId));
  }

  private static String base64(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static byte[] sha256(String value) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] hmac(String value) {
    try {
      javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
      mac.init(new javax.crypto.spec.SecretKeySpec(JWT_KEY, "HmacSHA256"));
      return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
