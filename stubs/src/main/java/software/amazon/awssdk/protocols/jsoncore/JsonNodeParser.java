// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.protocols.jsoncore;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.thirdparty.jackson.core.JsonParseException;

/** Reads one JSON value with jackson-core; malformed input fails with an UncheckedIOException. */
public final class JsonNodeParser {
  private static final JsonFactory FACTORY = new JsonFactory();

  private JsonNodeParser() {
  }

  public static JsonNodeParser create() {
    return new JsonNodeParser();
  }

  public JsonNode parse(String content) {
    try (JsonParser parser = FACTORY.createParser(content)) {
      JsonToken token = parser.nextToken();
      if (token == null) {
        throw new JsonParseException("No JSON value in the input");
      }
      JsonNode node = read(parser, token);
      if (parser.nextToken() != null) {
        throw new JsonParseException("Unexpected content after the JSON value at " + parser.currentLocation());
      }
      return node;
    } catch (JsonParseException e) {
      throw new UncheckedIOException(e);
    } catch (IOException e) {
      throw new UncheckedIOException(new JsonParseException(e.getMessage()));
    }
  }

  private JsonNode read(JsonParser parser, JsonToken token) throws IOException {
    switch (token) {
      case START_OBJECT:
        Map<String, JsonNode> fields = new LinkedHashMap<>();
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
          String name = parser.currentName();
          fields.put(name, read(parser, parser.nextToken()));
        }
        return new JsonNode(JsonNode.Kind.OBJECT, fields);
      case START_ARRAY:
        List<JsonNode> items = new ArrayList<>();
        for (JsonToken next = parser.nextToken(); next != JsonToken.END_ARRAY; next = parser.nextToken()) {
          items.add(read(parser, next));
        }
        return new JsonNode(JsonNode.Kind.ARRAY, items);
      case VALUE_STRING:
        return new JsonNode(JsonNode.Kind.STRING, parser.getText());
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
        return new JsonNode(JsonNode.Kind.NUMBER, parser.getText());
      case VALUE_TRUE:
      case VALUE_FALSE:
        return new JsonNode(JsonNode.Kind.BOOLEAN, parser.getText());
      case VALUE_NULL:
        return new JsonNode(JsonNode.Kind.NULL, null);
      default:
        throw new JsonParseException("Unexpected JSON token " + token);
    }
  }
}
