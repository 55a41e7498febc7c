// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.auth.credentials;

import java.time.Instant;
import java.util.Optional;

import lombok.ToString;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class AwsSessionCredentials implements AwsCredentials {
  String accessKeyId;
  @ToString.Exclude
  String secretAccessKey;
  @ToString.Exclude
  String sessionToken;
  Instant expirationTime;

  /**
   * Null keys are accepted here, while the SDK's builder rejects a null key, secret or token.
   */
  public static AwsSessionCredentials create(String accessKeyId, String secretAccessKey, String sessionToken) {
    return builder().accessKeyId(accessKeyId).secretAccessKey(secretAccessKey).sessionToken(sessionToken).build();
  }

  public Optional<Instant> expirationTime() {
    return Optional.ofNullable(expirationTime);
  }
}
