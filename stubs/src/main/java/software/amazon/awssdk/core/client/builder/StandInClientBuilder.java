// Stand-in: the common state of the stand-in clients' builders (no SDK counterpart is used).
package software.amazon.awssdk.core.client.builder;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;

/**
 * Keeps what a client builder is given. The stand-in clients run in process, so region, endpoint
 * and HTTP settings are only kept; the credentials are resolved before every call, as request
 * signing would, so a failing credentials provider makes the call fail.
 */
public abstract class StandInClientBuilder<B extends StandInClientBuilder<B, C>, C> implements SdkSyncClientBuilder<B, C> {
  protected Region region;
  protected AwsCredentialsProvider credentialsProvider;
  protected URI endpointOverride;
  protected ApacheHttpClient.Builder httpClientBuilder;

  @SuppressWarnings("unchecked")
  private B self() {
    return (B) this;
  }

  @Override
  public B region(Region region) {
    this.region = region;
    return self();
  }

  @Override
  public B credentialsProvider(AwsCredentialsProvider credentialsProvider) {
    this.credentialsProvider = credentialsProvider;
    return self();
  }

  @Override
  public B endpointOverride(URI endpointOverride) {
    this.endpointOverride = endpointOverride;
    return self();
  }

  @Override
  public B httpClientBuilder(ApacheHttpClient.Builder httpClientBuilder) {
    this.httpClientBuilder = httpClientBuilder;
    return self();
  }

  public Region region() {
    return region;
  }

  /** Resolves the credentials as a signed request would; without a provider, the default chain's. */
  public AwsCredentials resolveCredentials() {
    return (credentialsProvider == null ? DefaultCredentialsProvider.create() : credentialsProvider).resolveCredentials();
  }
}
