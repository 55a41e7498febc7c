// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.core.client.config;

public final class SdkAdvancedClientOption<T> {
  public static final SdkAdvancedClientOption<String> USER_AGENT_PREFIX = new SdkAdvancedClientOption<>("USER_AGENT_PREFIX");

  private final String name;

  private SdkAdvancedClientOption(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
