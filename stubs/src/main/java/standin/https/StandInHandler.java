// Stand-in (no SDK class): the base of each endpoint of the HTTPS stand-in server.
package standin.https;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One endpoint: answers the requests under {@link #path()}; a failure becomes a 500 answer. */
public abstract class StandInHandler implements HttpHandler {
  /** The path prefix this endpoint answers. */
  public abstract String path();

  protected abstract void serve(HttpExchange exchange) throws IOException;

  @Override
  public final void handle(HttpExchange exchange) throws IOException {
    try {
      serve(exchange);
    } catch (RuntimeException e) {
      send(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
    } finally {
      exchange.close();
    }
  }

  protected static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The query parameters, then those of a form body. */
  protected static Map<String, String> parameters(HttpExchange exchange) throws IOException {
    Map<String, String> parameters = new LinkedHashMap<>();
    decode(exchange.getRequestURI().getRawQuery(), parameters);
    decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parameters);
    return parameters;
  }

  /** The server's own address, e.g. for links and redirects in answers. */
  protected static String baseUrl(HttpExchange exchange) {
    return "https://127.0.0.1:" + exchange.getLocalAddress().getPort();
  }


  private static void decode(String encoded, Map<String, String> into) {
    if (encoded == null || encoded.isEmpty()) {
      return;
    }
    for (String pair : encoded.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
          eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
  }
}
