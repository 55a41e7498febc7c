// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.protocols.jsoncore;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A parsed JSON value. {@link #text()} gives the text of a string, number or boolean (numbers as
 * written) and null otherwise.
 */
public final class JsonNode {
  enum Kind { OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL }

  private final Kind kind;
  private final Object value;

  JsonNode(Kind kind, Object value) {
    this.kind = kind;
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  public Optional<JsonNode> field(String name) {
    return kind == Kind.OBJECT ? Optional.ofNullable(((Map<String, JsonNode>) value).get(name)) : Optional.empty();
  }

  public String text() {
    return kind == Kind.STRING || kind == Kind.NUMBER || kind == Kind.BOOLEAN ? (String) value : null;
  }

  @SuppressWarnings("unchecked")
  public List<JsonNode> asArray() {
    return (List<JsonNode>) expect(Kind.ARRAY);
  }

  @SuppressWarnings("unchecked")
  public Map<String, JsonNode> asObject() {
    return (Map<String, JsonNode>) expect(Kind.OBJECT);
  }

  public String asString() {
    return (String) expect(Kind.STRING);
  }

  private Object expect(Kind expected) {
    if (kind != expected) {
      throw new UnsupportedOperationException("A JSON " + kind + " is not a JSON " + expected);
    }
    return value;
  }

  @Override
  public String toString() {
    return kind + ":" + value;
  }
}
