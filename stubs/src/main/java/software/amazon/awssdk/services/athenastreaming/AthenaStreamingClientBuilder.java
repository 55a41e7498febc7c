// Stands in for the builder of the GetQueryResultsStream API's client, which has no public SDK class.
package software.amazon.awssdk.services.athenastreaming;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

public class AthenaStreamingClientBuilder extends StandInClientBuilder<AthenaStreamingClientBuilder, AthenaStreamingClient> {
  AthenaStreamingClientBuilder() {
  }

  @Override
  public AthenaStreamingClient build() {
    return new StandInAthenaStreamingClient(this);
  }
}
