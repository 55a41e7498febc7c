// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sts.model;

import java.util.Arrays;
import java.util.List;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class AssumeRoleRequest {
  String roleArn;
  String roleSessionName;
  Integer durationSeconds;
  /**
   * Unset, this is null here, whereas the SDK model returns an empty list.
   */
  List<ProvidedContext> providedContexts;

  public static class Builder {
    public Builder providedContexts(ProvidedContext... providedContexts) {
      this.providedContexts = Arrays.asList(providedContexts);
      return this;
    }
  }
}
