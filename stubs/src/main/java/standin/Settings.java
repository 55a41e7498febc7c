// Stand-in (no SDK class): the run's settings read by the stand-in services and the HTTPS stand-in.
package standin;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Each setting is a system property, else an environment variable, else a fallback. */
public final class Settings {
  private Settings() {
  }

  public static String get(String property, String environmentVariable, String fallback) {
    String value = System.getProperty(property, System.getenv(environmentVariable));
    return value != null ? value : fallback;
  }

  /** The folder under which the S3 stand-in keeps its objects. */
  public static Path s3Root() {
    return Paths.get(get("standin.s3.root", "STANDIN_S3_ROOT",
        Paths.get(System.getProperty("java.io.tmpdir"), "athena-standin-s3").toString()));
  }

  /** The person who signs in at the stand-in authorize pages. */
  public static String user() {
    return get("standin.user", "STANDIN_USER", "standin-user");
  }

  /** Lifetime of the tokens the stand-ins issue, in seconds. */
  public static long tokenSeconds() {
    return Long.parseLong(get("standin.tokenSeconds", "STANDIN_TOKEN_SECONDS", "3600"));
  }

  /** The SSO OIDC service endpoint (authorize page and token path), by default the regional one. */
  public static String ssoOidcEndpoint(String region) {
    return get("standin.ssooidc.endpoint", "STANDIN_SSOOIDC_ENDPOINT", "https://oidc." + region + ".amazonaws.com");
  }

  /**
   * The rows of a list setting: entries separated by ";", fields by "|", e.g. tags
   * {@code arn|key|value} or connections {@code project|connectionId|name}; the first field must match.
   */
  public static List<String[]> rows(String property, String environmentVariable, String first) {
    List<String[]> rows = new ArrayList<>();
    for (String entry : get(property, environmentVariable, "").split(";")) {
      String[] fields = entry.trim().split("\\|", -1);
      if (fields.length > 1 && fields[0].equals(first)) {
        rows.add(fields);
      }
    }
    return rows;
  }
}
