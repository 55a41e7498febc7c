// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.utils.internal.async;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/** A subscription with nothing to deliver; the publisher signals completion or an error itself. */
public class EmptySubscription implements Subscription {
  private final Subscriber<?> subscriber;
  private volatile boolean cancelled;

  public EmptySubscription(Subscriber<?> subscriber) {
    this.subscriber = subscriber;
  }

  @Override
  public void request(long n) {
    // A positive request does nothing here; the SDK's EmptySubscription completes the subscriber
    // on the first request.
    if (n <= 0 && !cancelled) {
      cancelled = true;
      subscriber.onError(new IllegalArgumentException("Requested " + n + " items, the count must be positive"));
    }
  }

  @Override
  public void cancel() {
    cancelled = true;
  }
}
