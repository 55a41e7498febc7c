// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.thirdparty.jackson.core;

import java.io.IOException;

public class JsonParseException extends IOException {
  public JsonParseException(String message) {
    super(message);
  }
}
