// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.core;

import java.nio.ByteBuffer;

public final class ResponseBytes<ResponseT> {
  private final ResponseT response;
  private final byte[] bytes;

  private ResponseBytes(ResponseT response, byte[] bytes) {
    this.response = response;
    this.bytes = bytes;
  }

  /**
   * The caller's array is kept as is, while the SDK's fromByteArray copies it.
   */
  public static <ResponseT> ResponseBytes<ResponseT> fromByteArray(ResponseT response, byte[] bytes) {
    return new ResponseBytes<>(response, bytes);
  }

  public ResponseT response() {
    return response;
  }

  public ByteBuffer asByteBuffer() {
    return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
  }
}
