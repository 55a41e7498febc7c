// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.utils;

import java.util.concurrent.CompletableFuture;

public final class CompletableFutureUtils {
  private CompletableFutureUtils() {
  }

  public static <T> CompletableFuture<T> failedFuture(Throwable error) {
    CompletableFuture<T> future = new CompletableFuture<>();
    future.completeExceptionally(error);
    return future;
  }
}
