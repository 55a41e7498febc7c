// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.utils;

import org.slf4j.Logger;

public final class IoUtils {
  private IoUtils() {
  }

  /** Closes the resource; a failure is only logged at debug level. */
  public static void closeQuietly(AutoCloseable closeable, Logger logger) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (Exception e) {
      if (logger != null) {
        logger.debug("Ignore failure in closing the Closeable", e);
      }
    }
  }
}
