// Stands in for the AWS SDK class of this name: asks the instance metadata endpoint a setting names.
package software.amazon.awssdk.auth.credentials;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * The endpoint comes from the system property aws.ec2MetadataServiceEndpoint or the environment
 * variable AWS_EC2_METADATA_SERVICE_ENDPOINT; there is no built-in address. GET
 * {@code /latest/meta-data/iam/security-credentials/} names the role, then GET of that path plus
 * the role gives the credentials JSON.
 */
public final class InstanceProfileCredentialsProvider implements AwsCredentialsProvider {
  private static final String CREDENTIALS_PATH = "/latest/meta-data/iam/security-credentials/";

  private InstanceProfileCredentialsProvider() {
  }

  public static InstanceProfileCredentialsProvider create() {
    return new InstanceProfileCredentialsProvider();
  }

  static String endpoint() {
    return System.getProperty("aws.ec2MetadataServiceEndpoint", System.getenv("AWS_EC2_METADATA_SERVICE_ENDPOINT"));
  }

  /**
   * Every call makes two fresh HTTP requests and caches nothing, and no session token is requested
   * first. The SDK's provider instead fetches a metadata token, then caches the credentials until
   * they near expiry.
   */
  @Override
  public AwsCredentials resolveCredentials() {
    String endpoint = endpoint();
    if (endpoint == null) {
      throw new IllegalStateException("No instance metadata endpoint is configured: set the system property "
          + "aws.ec2MetadataServiceEndpoint or AWS_EC2_METADATA_SERVICE_ENDPOINT");
    }
    String base = endpoint.replaceAll("/+$", "") + CREDENTIALS_PATH;
    String role = get(base).trim();
    Map<String, String> fields = parseFlatJson(get(base + role));
    return AwsSessionCredentials.builder()
        .accessKeyId(fields.get("AccessKeyId"))
        .secretAccessKey(fields.get("SecretAccessKey"))
        .sessionToken(fields.get("Token"))
        .expirationTime(fields.containsKey("Expiration") ? Instant.parse(fields.get("Expiration")) : null)
        .build();
  }

  private static String get(String url) {
    try {
      HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
          .send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).build(),
              HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        throw new IllegalStateException("Instance metadata " + url + " answered " + response.statusCode());
      }
      return response.body();
    } catch (IOException e) {
      throw new IllegalStateException("Cannot reach the instance metadata endpoint " + url, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while calling " + url, e);
    }
  }

  private static Map<String, String> parseFlatJson(String json) {
    Map<String, String> fields = new HashMap<>();
    try (JsonParser parser = new JsonFactory().createParser(json)) {
      JsonToken token;
      while ((token = parser.nextToken()) != null) {
        if (token.isScalarValue() && parser.currentName() != null) {
          fields.put(parser.currentName(), parser.getText());
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException("Malformed instance metadata credentials", e);
    }
    return fields;
  }
}
