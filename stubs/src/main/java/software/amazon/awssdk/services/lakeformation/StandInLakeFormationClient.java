// Stand-in: the in-process Lake Formation service behind LakeFormationClient.
package software.amazon.awssdk.services.lakeformation;

import software.amazon.awssdk.services.lakeformation.model.AssumeDecoratedRoleWithSamlRequest;
import software.amazon.awssdk.services.lakeformation.model.AssumeDecoratedRoleWithSamlResponse;
import software.amazon.awssdk.services.lakeformation.model.LakeFormationException;
import standin.SamlDocuments;
import standin.TemporaryCredentials;

class StandInLakeFormationClient implements LakeFormationClient {
  private final LakeFormationClientBuilder settings;

  StandInLakeFormationClient(LakeFormationClientBuilder settings) {
    this.settings = settings;
  }

  /** Refuses a role the assertion does not name; the session is "LakeFormation-" + its RoleSessionName. */
  @Override
  public AssumeDecoratedRoleWithSamlResponse assumeDecoratedRoleWithSAML(AssumeDecoratedRoleWithSamlRequest request) {
    settings.resolveCredentials();
    String session = SamlDocuments.checkRole(request.samlAssertion(), request.roleArn(), request.principalArn(),
        LakeFormationException::new);
    TemporaryCredentials credentials =
        TemporaryCredentials.issue(request.roleArn(), "LakeFormation-" + session, request.durationSeconds());
    return AssumeDecoratedRoleWithSamlResponse.builder()
        .accessKeyId(credentials.accessKeyId)
        .secretAccessKey(credentials.secretAccessKey)
        .sessionToken(credentials.sessionToken)
        .expiration(credentials.expiration)
        .build();
  }

  /**
   * Empty, unlike the SDK client's close, which releases HTTP resources.
   */
  @Override
  public void close() {
  }
}
