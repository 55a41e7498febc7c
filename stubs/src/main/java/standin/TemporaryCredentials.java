// Stand-in: temporary credentials as the stand-in sign-in services (STS, Lake Formation, SSO,
// DataZone) issue them.
package standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

/**
 * Credentials derived from the request: the session token names the role and the session, so a
 * caller can tell which role was assumed, and the expiry is now plus the requested duration.
 */
public final class TemporaryCredentials {
  public static final int DEFAULT_DURATION_SECONDS = 3600;

  public final String accessKeyId;
  public final String secretAccessKey;
  public final String sessionToken;
  public final Instant expiration;

  private TemporaryCredentials(String role, String sessionName, Integer durationSeconds) {
    this.accessKeyId = "ASIA" + Integer.toHexString((role + "/" + sessionName).hashCode()).toUpperCase();
    this.secretAccessKey = UUID.randomUUID().toString();
    this.sessionToken = Base64.getEncoder().encodeToString((role + "/" + sessionName).getBytes(StandardCharsets.UTF_8));
    // Any duration is used as given, even zero or negative; STS refuses one under 900 seconds.
    this.expiration = Instant.now().plusSeconds(durationSeconds == null ? DEFAULT_DURATION_SECONDS : durationSeconds);
  }

  public static TemporaryCredentials issue(String role, String sessionName, Integer durationSeconds) {
    return new TemporaryCredentials(role, sessionName, durationSeconds);
  }

  /** The role and session name that a session token issued here names. */
  public static String roleAndSessionOf(String sessionToken) {
    return new String(Base64.getDecoder().decode(sessionToken), StandardCharsets.UTF_8);
  }
}
