// Stand-in (no SDK class): the DataZone endpoint that redeems an SSO access token.
package standin.https;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;
import standin.TemporaryCredentials;
import standin.Tokens;

/**
 * POST /sso/redeem-token with {"domainId":..,"accessToken":..}: an unexpired access token of the
 * stand-in SSO OIDC service with a DataZone domain access scope gives the credentials of the
 * domain execution role "datazone-domain/<domainId>" for a session named after the token's user;
 * anything else is refused with 401 and a message.
 */
public class RedeemTokenHandler extends StandInHandler {
  @Override
  public String path() {
    return "/sso/redeem-token";
  }

  @Override
  protected void serve(HttpExchange exchange) throws IOException {
    JsonNode request = JsonNodeParser.create().parse(
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String domainId = request.field("domainId").map(JsonNode::text).orElse(null);
    Map<String, String> token;
    try {
      token = Tokens.decodeValid(request.field("accessToken").map(JsonNode::text).orElse(null), "access");
      if (domainId == null || !String.valueOf(token.get("scope")).contains(":domain:access")) {
        throw new IllegalArgumentException("The access token does not grant access to a DataZone domain");
      }
    } catch (IllegalArgumentException e) {
      send(exchange, 401, "application/json", Tokens.json(Map.of("message", e.getMessage())));
      return;
    }
    TemporaryCredentials issued = TemporaryCredentials.issue("datazone-domain/" + domainId, token.get("user"), null);
    send(exchange, 200, "application/json", "{\"credentials\":" + Tokens.json(Map.of("accessKeyId",
        issued.accessKeyId, "secretAccessKey", issued.secretAccessKey, "sessionToken", issued.sessionToken,
        "expiration", issued.expiration.toString())) + "}");
  }
}
