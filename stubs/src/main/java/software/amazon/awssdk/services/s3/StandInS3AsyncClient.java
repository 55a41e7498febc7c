// Stand-in for the S3 service: the in-process client that S3AsyncClient.builder() builds.
package software.amazon.awssdk.services.s3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import standin.Settings;

/**
 * Objects are files: {@code s3://bucket/key} is {@code <root>/bucket/key}, the root being the
 * setting {@code standin.s3.root} (system property) or {@code STANDIN_S3_ROOT} (environment),
 * by default {@code ${java.io.tmpdir}/athena-standin-s3}. Bodies are published in chunks of
 * {@code standin.s3.chunkSize} / {@code STANDIN_S3_CHUNK_SIZE} bytes (default 65536), one per
 * requested item.
 */
class StandInS3AsyncClient implements S3AsyncClient {
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

  private final S3AsyncClientBuilder builder;

  StandInS3AsyncClient(S3AsyncClientBuilder builder) {
    this.builder = builder;
  }



  @Override
  public <T> CompletableFuture<T> getObject(GetObjectRequest request,
                                            AsyncResponseTransformer<GetObjectResponse, T> transformer) {
    CompletableFuture<T> result = new CompletableFuture<>();
    try {
      builder.resolveCredentials();
      Path file = Settings.s3Root().resolve(request.bucket()).resolve(request.key());
      if (!Files.isRegularFile(file)) {
        // A missing key gives a plain S3Exception with status 404 here, where the SDK throws its
        // NoSuchKeyException subclass.
        throw S3Exception.builder().statusCode(404)
            .message("The specified key does not exist: s3://" + request.bucket() + "/" + request.key()).build();
      }
      long size = Files.size(file);
      long offset = 0;
      if (request.range() != null) {
        Matcher range = RANGE.matcher(request.range());
        // Only the open-ended form bytes=N- is accepted here; ranges such as bytes=0-99 or
        // bytes=-500, which S3 serves, fail in this stub with status 416.
        if (!range.matches() || (offset = Long.parseLong(range.group(1))) >= size && size > 0) {
          throw S3Exception.builder().statusCode(416).message("Invalid range: " + request.range()).build();
        }
      }
      int chunkSize = Integer.parseInt(Settings.get("standin.s3.chunkSize", "STANDIN_S3_CHUNK_SIZE", "65536"));
      // Only the content length is filled in; the SDK's response also carries fields such as the
      // ETag and content range.
      GetObjectResponse response = GetObjectResponse.builder().contentLength(size - offset).build();
      return transformer.transform(response, new FileBody(file, offset, size, chunkSize));
    } catch (RuntimeException | IOException e) {
      result.completeExceptionally(e);
    }
    return result;
  }

  /** Publishes a file from an offset, one chunk per requested item. */
  private static final class FileBody implements Publisher<ByteBuffer> {
    private final Path file;
    private final long offset;
    private final long size;
    private final int chunkSize;

    FileBody(Path file, long offset, long size, int chunkSize) {
      this.file = file;
      this.offset = offset;
      this.size = size;
      this.chunkSize = chunkSize;
    }

    @Override
    public void subscribe(Subscriber<? super ByteBuffer> subscriber) {
      subscriber.onSubscribe(new Subscription() {
        private final AtomicLong demand = new AtomicLong();
        private final AtomicInteger emitting = new AtomicInteger();
        private volatile boolean done;
        private long position = offset;
        private FileChannel channel;

        @Override
        public void request(long n) {
          if (n <= 0) {
            finish(new IllegalArgumentException("Requested " + n + " items, the count must be positive"));
            return;
          }
          demand.getAndUpdate(d -> d + n < 0 ? Long.MAX_VALUE : d + n);
          if (emitting.getAndIncrement() != 0) {
            return;
          }
          do {
            try {
              while (!done && position < size && demand.get() > 0) {
                if (channel == null) {
                  channel = FileChannel.open(file, StandardOpenOption.READ);
                }
                ByteBuffer chunk = ByteBuffer.allocate((int) Math.min(chunkSize, size - position));
                while (chunk.hasRemaining() && channel.read(chunk, position + chunk.position()) >= 0) {
                  // read until the chunk is full
                }
                chunk.flip();
                position += chunk.remaining();
                demand.decrementAndGet();
                subscriber.onNext(chunk);
              }
              if (!done && position >= size) {
                finish(null);
              }
            } catch (IOException e) {
              finish(e);
            }
          } while (emitting.decrementAndGet() != 0);
        }

        @Override
        public void cancel() {
          done = true;
          close();
        }

        private void finish(Throwable error) {
          if (done) {
            return;
          }
          done = true;
          close();
          if (error == null) {
            subscriber.onComplete();
          } else {
            subscriber.onError(error);
          }
        }

        private void close() {
          try {
            if (channel != null) {
              channel.close();
            }
          } catch (IOException e) {
            // nothing left to read from it
          }
        }
      });
    }
  }
}
