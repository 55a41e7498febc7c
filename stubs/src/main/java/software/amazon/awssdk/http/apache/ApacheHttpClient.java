// Stands in for the AWS SDK class of this name: only the proxy settings are kept.
package software.amazon.awssdk.http.apache;

public final class ApacheHttpClient {
  private ApacheHttpClient() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ProxyConfiguration proxyConfiguration;

    public Builder proxyConfiguration(ProxyConfiguration proxyConfiguration) {
      this.proxyConfiguration = proxyConfiguration;
      return this;
    }

    public ProxyConfiguration proxyConfiguration() {
      return proxyConfiguration;
    }
  }
}
