// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.auth.credentials;

import lombok.ToString;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
public class AwsBasicCredentials implements AwsCredentials {
  String accessKeyId;
  @ToString.Exclude
  String secretAccessKey;

  /**
   * The SDK rejects null or blank keys; this stub keeps them.
   */
  public static AwsBasicCredentials create(String accessKeyId, String secretAccessKey) {
    return new AwsBasicCredentials(accessKeyId, secretAccessKey);
  }
}
