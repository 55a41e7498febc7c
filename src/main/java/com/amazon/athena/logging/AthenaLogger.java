package com.amazon.athena.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger of the driver, over SLF4J: messages use {} placeholders, and a Throwable after the
 * arguments is logged with its stack trace.
 */
public final class AthenaLogger {
  private final Logger logger;

  private AthenaLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * The SLF4J logger is named after the class, so per-package logging configuration applies.
   */
  public static AthenaLogger of(Class<?> type) {
    return new AthenaLogger(LoggerFactory.getLogger(type));
  }

  /**
   * For callers that need SLF4J methods these wrappers do not pass on.
   */
  public Logger wrappedLogger() {
    return logger;
  }

  public void trace(String message, Object... args) {
    logger.trace(message, args);
  }

  public void debug(String message, Object... args) {
    logger.debug(message, args);
  }

  public void info(String message, Object... args) {
    logger.info(message, args);
  }

  public void warn(String message, Object... args) {
    logger.warn(message, args);
  }
}
