// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.core.async;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Of the SdkPublisher operators the SDK class offers, such as map, filter and subscribe(Consumer),
 * only flatMapIterable is given here.
 */
public final class ResponsePublisher<ResponseT> implements Publisher<ByteBuffer> {
  private final ResponseT response;
  private final Publisher<ByteBuffer> body;

  public ResponsePublisher(ResponseT response, Publisher<ByteBuffer> body) {
    this.response = response;
    this.body = body;
  }

  public ResponseT response() {
    return response;
  }

  @Override
  public void subscribe(Subscriber<? super ByteBuffer> subscriber) {
    body.subscribe(subscriber);
  }

  /**
   * Maps each chunk to any number of items. One chunk is requested at a time, and only when the
   * items of the previous one are delivered and more are requested; the mapper is not called
   * again before its last iterable is used up.
   */
  public <U> Publisher<U> flatMapIterable(Function<ByteBuffer, Iterable<U>> mapper) {
    return subscriber -> body.subscribe(new FlatMapIterableSubscriber<>(subscriber, mapper));
  }

  private static final class FlatMapIterableSubscriber<U> implements Subscriber<ByteBuffer>, Subscription {
    private final Subscriber<? super U> downstream;
    private final Function<ByteBuffer, Iterable<U>> mapper;
    private final AtomicLong demand = new AtomicLong();
    private final AtomicInteger drains = new AtomicInteger();
    private Subscription upstream;
    private volatile Iterator<U> mapped;
    private volatile Throwable error;
    private volatile boolean done;
    private volatile boolean cancelled;
    private Iterator<U> current;
    private boolean awaitingChunk;

    FlatMapIterableSubscriber(Subscriber<? super U> downstream, Function<ByteBuffer, Iterable<U>> mapper) {
      this.downstream = downstream;
      this.mapper = mapper;
    }

    @Override
    public void onSubscribe(Subscription subscription) {
      upstream = subscription;
      downstream.onSubscribe(this);
    }

    @Override
    public void onNext(ByteBuffer chunk) {
      try {
        mapped = mapper.apply(chunk).iterator();
      } catch (RuntimeException e) {
        // the mapper may have reused the previous chunk's iterable, so none of it is delivered
        mapped = Collections.emptyIterator();
        upstream.cancel();
        error = e;
        done = true;
      }
      drain();
    }

    @Override
    public void onError(Throwable t) {
      error = t;
      done = true;
      drain();
    }

    @Override
    public void onComplete() {
      done = true;
      drain();
    }

    @Override
    public void request(long n) {
      if (n <= 0) {
        cancel();
        downstream.onError(new IllegalArgumentException("Requested " + n + " items, the count must be positive"));
        return;
      }
      demand.getAndUpdate(d -> d + n < 0 ? Long.MAX_VALUE : d + n);
      drain();
    }

    @Override
    public void cancel() {
      cancelled = true;
      upstream.cancel();
    }

    /** Runs on one thread at a time; a call made meanwhile (e.g. from onNext) makes it loop again. */
    private void drain() {
      if (drains.getAndIncrement() != 0) {
        return;
      }
      do {
        while (!cancelled) {
          if (mapped != null) {
            current = mapped;
            mapped = null;
            awaitingChunk = false;
          }
          if (current != null && current.hasNext()) {
            if (demand.get() == 0) {
              break;
            }
            demand.decrementAndGet();
            downstream.onNext(current.next());
          } else if (done && mapped == null) {
            cancelled = true;
            if (error != null) {
              downstream.onError(error);
            } else {
              downstream.onComplete();
            }
          } else if (demand.get() > 0 && !awaitingChunk) {
            awaitingChunk = true;
            upstream.request(1);
          } else {
            break;
          }
        }
      } while (drains.decrementAndGet() != 0);
    }
  }
}
