package com.amazon.athena.jdbc.support;

import java.text.ParseException;

/**
 * Carries a parse error through code that cannot throw checked exceptions.
 */
public class UncheckedParseException extends RuntimeException {
  /**
   * The error offset stays reachable through getCause().
   */
  public UncheckedParseException(ParseException cause) {
    super(cause.getMessage(), cause);
  }

  public UncheckedParseException(String message) {
    super(message);
  }
}
