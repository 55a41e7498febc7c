// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.core.async;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.core.ResponseBytes;

/** Turns a response and its body, a publisher of byte chunks, into the result of a call. */
@FunctionalInterface
public interface AsyncResponseTransformer<ResponseT, ResultT> {
  /**
   * The SDK interface has no such method; it splits this into prepare, onResponse, onStream and
   * exceptionOccurred.
   */
  CompletableFuture<ResultT> transform(ResponseT response, Publisher<ByteBuffer> body);

  /** Collects the whole body in memory. */
  static <ResponseT> AsyncResponseTransformer<ResponseT, ResponseBytes<ResponseT>> toBytes() {
    return (response, body) -> {
      CompletableFuture<ResponseBytes<ResponseT>> result = new CompletableFuture<>();
      body.subscribe(new Subscriber<ByteBuffer>() {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public void onSubscribe(Subscription subscription) {
          subscription.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(ByteBuffer chunk) {
          byte[] array = new byte[chunk.remaining()];
          chunk.get(array);
          bytes.write(array, 0, array.length);
        }

        @Override
        public void onError(Throwable error) {
          result.completeExceptionally(error);
        }

        @Override
        public void onComplete() {
          result.complete(ResponseBytes.fromByteArray(response, bytes.toByteArray()));
        }
      });
      return result;
    };
  }

  /** Hands the body on unread, for the caller to subscribe to. */
  static <ResponseT> AsyncResponseTransformer<ResponseT, ResponsePublisher<ResponseT>> toPublisher() {
    return (response, body) -> CompletableFuture.completedFuture(new ResponsePublisher<>(response, body));
  }
}
