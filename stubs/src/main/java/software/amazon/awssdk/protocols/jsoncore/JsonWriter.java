// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.protocols.jsoncore;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Writes JSON with jackson-core into a byte array. */
public final class JsonWriter {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final JsonGenerator generator;

  private JsonWriter() {
    try {
      generator = new JsonFactory().createGenerator(bytes);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static JsonWriter create() {
    return new JsonWriter();
  }

  public JsonWriter writeStartObject() {
    return write(JsonGenerator::writeStartObject);
  }

  public JsonWriter writeEndObject() {
    return write(JsonGenerator::writeEndObject);
  }

  public JsonWriter writeFieldName(String name) {
    return write(g -> g.writeFieldName(name));
  }

  /**
   * Writes strings only; the SDK writer also writes numbers, booleans, nulls and arrays.
   */
  public JsonWriter writeValue(String value) {
    return write(g -> g.writeString(value));
  }

  public byte[] getBytes() {
    write(JsonGenerator::flush);
    return bytes.toByteArray();
  }

  private interface Step {
    void apply(JsonGenerator generator) throws IOException;
  }

  private JsonWriter write(Step step) {
    try {
      step.apply(generator);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return this;
  }
}
