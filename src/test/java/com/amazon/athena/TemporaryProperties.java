package com.amazon.athena;

import java.util.HashMap;
import java.util.Map;

/** System properties a test sets (null clears one); restore() puts back what was there before. */
public final class TemporaryProperties {
  private final Map<String, String> saved = new HashMap<>();

  public void set(String name, String value) {
    // putIfAbsent keeps the value from before the first set, so setting a name twice still
    // restores the original; a saved null clears the property on restore.
    saved.putIfAbsent(name, System.getProperty(name));
    put(name, value);
  }

  public void restore() {
    saved.forEach(TemporaryProperties::put);
    saved.clear();
  }

  private static void put(String name, String value) {
    if (value == null) {
      System.clearProperty(name);
    } else {
      System.setProperty(name, value);
    }
  }
}
