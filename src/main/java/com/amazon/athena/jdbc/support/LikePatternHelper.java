package com.amazon.athena.jdbc.support;

import java.util.regex.Pattern;

/**
 * SQL LIKE patterns as the DatabaseMetaData methods take them: {@code %} is any run of characters,
 * {@code _} any one character, and a backslash makes the next character literal. A null pattern is
 * no restriction.
 */
public final class LikePatternHelper {
  private static final char ESCAPE = '\\';

  private LikePatternHelper() {
  }

  /** The pattern with its escaped wildcards made plain characters; null stays null. */
  public static String unescapeWildcards(String pattern) {
    if (pattern == null) {
      return null;
    }
    StringBuilder result = new StringBuilder(pattern.length());
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // Only a backslash before % or _ is dropped: "a\_b" becomes "a_b", while "a\b" and a
      // trailing backslash stay as they are.
      if (c == ESCAPE && i + 1 < pattern.length() && isWildcard(pattern.charAt(i + 1))) {
        c = pattern.charAt(++i);
      }
      result.append(c);
    }
    return result.toString();
  }

  /** Whether the value matches the pattern, without regard to case; a null pattern matches all. */
  public static boolean matches(String likePattern, String value) {
    if (likePattern == null) {
      return true;
    }
    if (value == null) {
      return false;
    }
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < likePattern.length(); i++) {
      char c = likePattern.charAt(i);
      // Unlike unescapeWildcards, a backslash here makes any following character literal; a
      // trailing backslash falls to the last branch and matches itself.
      if (c == ESCAPE && i + 1 < likePattern.length()) {
        // Pattern.quote keeps regex metacharacters such as . or ( literal.
        regex.append(Pattern.quote(String.valueOf(likePattern.charAt(++i))));
      } else if (c == '%') {
        regex.append(".*");
      } else if (c == '_') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    // DOTALL lets % and _ match line breaks too; UNICODE_CASE extends case folding past ASCII. The
    // regex is compiled on every call.
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
        .matcher(value).matches();
  }

  private static boolean isWildcard(char c) {
    return c == '%' || c == '_';
  }
}
