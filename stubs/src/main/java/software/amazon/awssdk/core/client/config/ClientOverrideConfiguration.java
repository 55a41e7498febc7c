// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.core.client.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only advanced options and offers no getter, unlike the SDK class.
 */
public final class ClientOverrideConfiguration {
  private final Map<SdkAdvancedClientOption<?>, Object> advancedOptions;

  private ClientOverrideConfiguration(Map<SdkAdvancedClientOption<?>, Object> advancedOptions) {
    this.advancedOptions = Map.copyOf(advancedOptions);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private final Map<SdkAdvancedClientOption<?>, Object> advancedOptions = new HashMap<>();

    public <T> Builder putAdvancedOption(SdkAdvancedClientOption<T> option, T value) {
      advancedOptions.put(option, value);
      return this;
    }

    public ClientOverrideConfiguration build() {
      return new ClientOverrideConfiguration(advancedOptions);
    }
  }
}
