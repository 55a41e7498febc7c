// Stand-in: the in-process STS service behind StsClient.
package software.amazon.awssdk.services.sts;

import java.util.Map;

import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlResponse;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithWebIdentityRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithWebIdentityResponse;
import software.amazon.awssdk.services.sts.model.Credentials;
import software.amazon.awssdk.services.sts.model.ProvidedContext;
import software.amazon.awssdk.services.sts.model.StsException;
import standin.SamlDocuments;
import standin.TemporaryCredentials;
import standin.Tokens;

class StandInStsClient implements StsClient {
  private final StsClientBuilder settings;

  StandInStsClient(StsClientBuilder settings) {
    this.settings = settings;
  }

  /** Refuses a role the assertion does not name; the session is named by its RoleSessionName. */
  @Override
  public AssumeRoleWithSamlResponse assumeRoleWithSAML(AssumeRoleWithSamlRequest request) {
    settings.resolveCredentials();
    String session = SamlDocuments.checkRole(request.samlAssertion(), request.roleArn(), request.principalArn(),
        StsException::new);
    return AssumeRoleWithSamlResponse.builder()
        .credentials(issue(request.roleArn(), session, request.durationSeconds())).build();
  }

  @Override
  public void close() {
  }

  // AssumeRole and AssumeRoleWithWebIdentity
  private static final String IDENTITY_CENTER_PROVIDER = "arn:aws:iam::aws:contextProvider/IdentityCenter";

  /** Unsigned: the web identity token must be an unexpired JWT of the stand-in issuers. */
  @Override
  public AssumeRoleWithWebIdentityResponse assumeRoleWithWebIdentity(AssumeRoleWithWebIdentityRequest request) {
    settings.resolveCredentials();
    Map<String, String> claims;
    try {
      claims = Tokens.jwtClaims(request.webIdentityToken());
    } catch (IllegalArgumentException e) {
      // This surfaces as an IllegalArgumentException whose message names the error, not as the
      // SDK's InvalidIdentityTokenException.
      throw new IllegalArgumentException("InvalidIdentityToken: " + e.getMessage(), e);
    }
    // The session becomes RoleSessionName/sub, where STS names it by RoleSessionName alone.
    return AssumeRoleWithWebIdentityResponse.builder().credentials(
        issue(request.roleArn(), request.roleSessionName() + "/" + claims.get("sub"), request.durationSeconds())).build();
  }

  /**
   * Signed. An Identity Center context must be one the stand-in SSO OIDC service issued; the
   * session then names its user.
   */
  @Override
  public AssumeRoleResponse assumeRole(AssumeRoleRequest request) {
    if (settings.resolveCredentials().accessKeyId() == null) {
      throw new IllegalArgumentException("MissingAuthenticationToken: AssumeRole needs signed credentials");
    }
    String session = request.roleSessionName();
    if (request.providedContexts() != null) {
      for (ProvidedContext context : request.providedContexts()) {
        if (!IDENTITY_CENTER_PROVIDER.equals(context.providerArn())) {
          throw new IllegalArgumentException("InvalidParameterValue: unknown context provider " + context.providerArn());
        }
        session += "/" + Tokens.decode(context.contextAssertion(), "identity-context").get("user");
      }
    }
    return AssumeRoleResponse.builder().credentials(issue(request.roleArn(), session, request.durationSeconds())).build();
  }

  private static Credentials issue(String roleArn, String session, Integer durationSeconds) {
    TemporaryCredentials issued = TemporaryCredentials.issue(roleArn, session, durationSeconds);
    return Credentials.builder().accessKeyId(issued.accessKeyId).secretAccessKey(issued.secretAccessKey)
        .sessionToken(issued.sessionToken).expiration(issued.expiration).build();
  }
}
