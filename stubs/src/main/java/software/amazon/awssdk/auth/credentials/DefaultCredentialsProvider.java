// Stands in for the AWS SDK class of this name: the default chain of credentials sources.
package software.amazon.awssdk.auth.credentials;

/**
 * Tries, in order: the system properties aws.accessKeyId / aws.secretAccessKey / aws.sessionToken;
 * the environment variables AWS_ACCESS_KEY_ID / AWS_SECRET_ACCESS_KEY / AWS_SESSION_TOKEN; the
 * profile named by aws.profile or AWS_PROFILE (default "default") in the shared credentials file;
 * the instance metadata endpoint, when its setting is given.
 */
public final class DefaultCredentialsProvider implements AwsCredentialsProvider {
  private DefaultCredentialsProvider() {
  }

  /**
   * Gives a new instance per call; the SDK returns one shared instance.
   */
  public static DefaultCredentialsProvider create() {
    return new DefaultCredentialsProvider();
  }

  @Override
  public AwsCredentials resolveCredentials() {
    AwsCredentials fromProperties = fromKeys(System.getProperty("aws.accessKeyId"),
        System.getProperty("aws.secretAccessKey"), System.getProperty("aws.sessionToken"));
    if (fromProperties != null) {
      return fromProperties;
    }
    AwsCredentials fromEnvironment = fromKeys(System.getenv("AWS_ACCESS_KEY_ID"),
        System.getenv("AWS_SECRET_ACCESS_KEY"), System.getenv("AWS_SESSION_TOKEN"));
    if (fromEnvironment != null) {
      return fromEnvironment;
    }
    // No web identity or container credentials steps, unlike the SDK.
    String profile = System.getProperty("aws.profile", System.getenv().getOrDefault("AWS_PROFILE", "default"));
    if (ProfileCredentialsProvider.readProfile(ProfileCredentialsProvider.credentialsFile(), profile) != null) {
      return ProfileCredentialsProvider.create(profile).resolveCredentials();
    }
    if (InstanceProfileCredentialsProvider.endpoint() != null) {
      return InstanceProfileCredentialsProvider.create().resolveCredentials();
    }
    throw new IllegalStateException("Unable to load credentials from system properties, environment variables, "
        + "the credentials file or the instance metadata endpoint");
  }

  private static AwsCredentials fromKeys(String accessKeyId, String secretAccessKey, String sessionToken) {
    if (accessKeyId == null || secretAccessKey == null) {
      return null;
    }
    return sessionToken == null
        ? AwsBasicCredentials.create(accessKeyId, secretAccessKey)
        : AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken);
  }
}
