// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sts;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

public class StsClientBuilder extends StandInClientBuilder<StsClientBuilder, StsClient> {
  @Override
  public StsClient build() {
    return new StandInStsClient(this);
  }
}
