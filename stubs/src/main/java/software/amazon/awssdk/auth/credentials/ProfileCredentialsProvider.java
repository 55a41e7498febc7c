// Stands in for the AWS SDK class of this name: reads a profile of the shared credentials file.
package software.amazon.awssdk.auth.credentials;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The file is {@code aws.sharedCredentialsFile} (system property), else
 * {@code AWS_SHARED_CREDENTIALS_FILE}, else {@code ~/.aws/credentials}. Keys read from the profile's
 * section: aws_access_key_id, aws_secret_access_key and optionally aws_session_token.
 */
public final class ProfileCredentialsProvider implements AwsCredentialsProvider {
  private final String profileName;

  private ProfileCredentialsProvider(String profileName) {
    this.profileName = profileName;
  }

  public static ProfileCredentialsProvider create(String profileName) {
    return new ProfileCredentialsProvider(profileName);
  }

  @Override
  public AwsCredentials resolveCredentials() {
    // Reads only the shared credentials file, not the shared config file that the SDK also reads,
    // and a missing profile throws IllegalStateException here rather than SdkClientException.
    Path file = credentialsFile();
    Map<String, String> profile = readProfile(file, profileName);
    if (profile == null) {
      throw new IllegalStateException("Profile " + profileName + " not found in " + file);
    }
    String accessKeyId = profile.get("aws_access_key_id");
    String secretAccessKey = profile.get("aws_secret_access_key");
    if (accessKeyId == null || secretAccessKey == null) {
      throw new IllegalStateException("Profile " + profileName + " in " + file + " has no access key and secret");
    }
    String sessionToken = profile.get("aws_session_token");
    return sessionToken == null
        ? AwsBasicCredentials.create(accessKeyId, secretAccessKey)
        : AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken);
  }

  static Path credentialsFile() {
    String file = System.getProperty("aws.sharedCredentialsFile", System.getenv("AWS_SHARED_CREDENTIALS_FILE"));
    return file != null ? Paths.get(file) : Paths.get(System.getProperty("user.home"), ".aws", "credentials");
  }

  /** The keys of one [section] of an INI file; null when the file or the section is missing. */
  static Map<String, String> readProfile(Path file, String name) {
    if (!Files.isRegularFile(file)) {
      return null;
    }
    Map<String, String> section = null;
    try {
      for (String line : Files.readAllLines(file)) {
        line = line.trim();
        if (line.startsWith("[") && line.endsWith("]")) {
          if (section != null) {
            break;
          }
          if (line.substring(1, line.length() - 1).trim().equals(name)) {
            section = new HashMap<>();
          }
        } else if (section != null && line.contains("=") && !line.startsWith("#") && !line.startsWith(";")) {
          int eq = line.indexOf('=');
          section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + file, e);
    }
    return section;
  }
}
