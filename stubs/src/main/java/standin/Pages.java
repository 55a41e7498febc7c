// Stand-in (no SDK class): the pages of a paginated list call, as the SDK's paginators give them.
package standin;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Fetches each page when the one before it has been read; a null next token ends the pages. */
public class Pages<P> implements Iterable<P> {
  public static final int PAGE_SIZE = 10;

  private final Function<String, P> fetch;
  private final Function<P, String> nextToken;

  protected Pages(Function<String, P> fetch, Function<P, String> nextToken) {
    this.fetch = fetch;
    this.nextToken = nextToken;
  }

  @Override
  public Iterator<P> iterator() {
    return new Iterator<>() {
      private P next = fetch.apply(null);

      @Override
      public boolean hasNext() {
        return next != null;
      }

      @Override
      public P next() {
        if (next == null) {
          throw new NoSuchElementException();
        }
        P page = next;
        String token = nextToken.apply(page);
        next = token == null ? null : fetch.apply(token);
        return page;
      }
    };
  }

  public Stream<P> stream() {
    return StreamSupport.stream(spliterator(), false);
  }

  /** The page of a list that a token (the index of its first row, null for 0) starts. */
  public static <T> List<T> page(List<T> all, String token) {
    return page(all, token, PAGE_SIZE);
  }

  public static <T> List<T> page(List<T> all, String token, int size) {
    int from = token == null ? 0 : Integer.parseInt(token);
    return all.subList(from, Math.min(all.size(), from + size));
  }

  /** The token of the page after the one that a token starts, null after the last. */
  public static String next(List<?> all, String token) {
    return next(all, token, PAGE_SIZE);
  }

  public static String next(List<?> all, String token, int size) {
    int to = (token == null ? 0 : Integer.parseInt(token)) + size;
    return to < all.size() ? String.valueOf(to) : null;
  }
}
