package com.amazon.athena.jdbc.support;

/**
 * Failure to obtain credentials from an identity provider or an authentication flow.
 */
public class AuthenticationException extends RuntimeException {
  public AuthenticationException(String message) {
    super(message);
  }

  /**
   * The provider's exception stays reachable through getCause().
   */
  public AuthenticationException(String message, Throwable cause) {
    super(message, cause);
  }
}
