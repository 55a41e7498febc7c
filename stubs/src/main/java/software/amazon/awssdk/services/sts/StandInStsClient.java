// Stand-in: the in-process STS service behind StsClient.
package software.amazon.awssdk.services.sts;

import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlResponse;
import software.amazon.awssdk.services.sts.model.Credentials;
import software.amazon.awssdk.services.sts.model.StsException;
import standin.SamlDocuments;
import standin.TemporaryCredentials;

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
    TemporaryCredentials issued = TemporaryCredentials.issue(request.roleArn(), session, request.durationSeconds());
    return AssumeRoleWithSamlResponse.builder().credentials(Credentials.builder()
        .accessKeyId(issued.accessKeyId)
        .secretAccessKey(issued.secretAccessKey)
        .sessionToken(issued.sessionToken)
        .expiration(issued.expiration)
        .build()).build();
  }

  @Override
  public void close() {
  }
}
