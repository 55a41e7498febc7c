// Stand-in (no SDK class): the EC2 instance metadata credentials endpoint.
package standin.https;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import standin.Settings;

/**
 * Lists the role named by the setting standin.imds.role (STANDIN_IMDS_ROLE, default
 * "StandInInstanceRole") and answers its credentials, derived from the role name, valid for one
 * hour from now. Any other role is not found.
 */
public class InstanceMetadataHandler extends StandInHandler {
  @Override
  public String path() {
    return "/latest/meta-data/iam/security-credentials/";
  }

  @Override
  protected void serve(HttpExchange exchange) throws IOException {
    String role = Settings.get("standin.imds.role", "STANDIN_IMDS_ROLE", "StandInInstanceRole");
    String asked = exchange.getRequestURI().getPath().substring(path().length());
    if (asked.isEmpty()) {
      send(exchange, 200, "text/plain", role);
    } else if (!asked.equals(role)) {
      send(exchange, 404, "text/plain", "No such role: " + asked);
    } else {
      Instant expiration = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
      String key = role.toUpperCase().replaceAll("[^A-Z0-9]", "");
      String token = Base64.getEncoder().encodeToString(("role=" + role + ";expires=" + expiration)
          .getBytes(StandardCharsets.UTF_8));
      // Unlike the EC2 metadata service, this answer has no LastUpdated field, and no metadata
      // token header is checked.
      send(exchange, 200, "application/json", String.format("{\"Code\":\"Success\",\"Type\":\"AWS-HMAC\","
          + "\"AccessKeyId\":\"ASIA%s\",\"SecretAccessKey\":\"secret-%s\",\"Token\":\"%s\",\"Expiration\":\"%s\"}",
          key, key.toLowerCase(), token, expiration));
    }
  }
}
