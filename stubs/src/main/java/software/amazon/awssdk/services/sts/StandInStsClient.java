// Stand-in: the in-process STS service behind StsClient.
package software.amazon.awssdk.services.sts;

class StandInStsClient implements StsClient {
  private final StsClientBuilder settings;

  StandInStsClient(StsClientBuilder settings) {
    this.settings = settings;
  }

  @Override
  public void close() {
  }
}
