package com.amazon.athena.jdbc.authentication.utils;

import java.security.SecureRandom;

/**
 * Random strings for values that must not be guessed, such as the OAuth state.
 */
public final class RandomString {
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  private RandomString() {
  }

  public static String generateRandomString(int length) {
    // A negative length throws from this constructor; zero returns an empty string.
    StringBuilder result = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      // 62 symbols give about 5.95 bits each, so 32 characters carry about 190 bits.
      result.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
    }
    return result.toString();
  }
}
