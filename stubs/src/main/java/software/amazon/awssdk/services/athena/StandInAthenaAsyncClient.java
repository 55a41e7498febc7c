// Stand-in for the Athena service: the in-process client that AthenaAsyncClient.builder() builds.
package software.amazon.awssdk.services.athena;

class StandInAthenaAsyncClient implements AthenaAsyncClient {
  private final AthenaAsyncClientBuilder builder;

  StandInAthenaAsyncClient(AthenaAsyncClientBuilder builder) {
    this.builder = builder;
  }
}
