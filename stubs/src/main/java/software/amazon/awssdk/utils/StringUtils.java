// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.utils;

public final class StringUtils {
  private StringUtils() {
  }

  public static boolean isEmpty(CharSequence value) {
    return value == null || value.length() == 0;
  }
}
