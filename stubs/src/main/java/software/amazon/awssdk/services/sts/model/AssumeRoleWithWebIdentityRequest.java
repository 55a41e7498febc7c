// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sts.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class AssumeRoleWithWebIdentityRequest {
  String webIdentityToken;
  String roleArn;
  String roleSessionName;
  Integer durationSeconds;
}
