// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.lakeformation;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

public class LakeFormationClientBuilder extends StandInClientBuilder<LakeFormationClientBuilder, LakeFormationClient> {
  @Override
  public LakeFormationClient build() {
    return new StandInLakeFormationClient(this);
  }
}
