// Stand-in: the in-process SSO portal service behind SsoClient.
package software.amazon.awssdk.services.sso;

import java.util.Map;

import software.amazon.awssdk.services.sso.model.GetRoleCredentialsRequest;
import software.amazon.awssdk.services.sso.model.GetRoleCredentialsResponse;
import software.amazon.awssdk.services.sso.model.RoleCredentials;
import standin.TemporaryCredentials;
import standin.Tokens;

/**
 * GetRoleCredentials is unsigned: the bearer is an unexpired access token of the stand-in SSO OIDC
 * service with the sso:account:access scope; the session is named after its user.
 */
class StandInSsoClient implements SsoClient {
  @Override
  public GetRoleCredentialsResponse getRoleCredentials(GetRoleCredentialsRequest request) {
    Map<String, String> token = Tokens.decodeValid(request.accessToken(), "access");
    if (!token.get("scope").contains("sso:account:access")) {
      // The service answers this with UnauthorizedException; this stub throws
      // IllegalArgumentException.
      throw new IllegalArgumentException("Unauthorized: the access token lacks the sso:account:access scope");
    }
    TemporaryCredentials issued = TemporaryCredentials.issue(
        "arn:aws:iam::" + request.accountId() + ":role/" + request.roleName(), token.get("user"), null);
    return GetRoleCredentialsResponse.builder().roleCredentials(RoleCredentials.builder()
        .accessKeyId(issued.accessKeyId).secretAccessKey(issued.secretAccessKey).sessionToken(issued.sessionToken)
        .expiration(issued.expiration.toEpochMilli()).build()).build();
  }

  @Override
  public void close() {
  }
}
