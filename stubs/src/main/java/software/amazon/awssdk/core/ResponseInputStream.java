// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.core;

import java.io.FilterInputStream;
import java.io.InputStream;

public final class ResponseInputStream<ResponseT> extends FilterInputStream {
  private final ResponseT response;

  public ResponseInputStream(ResponseT response, InputStream body) {
    super(body);
    this.response = response;
  }

  public ResponseT response() {
    return response;
  }
}
