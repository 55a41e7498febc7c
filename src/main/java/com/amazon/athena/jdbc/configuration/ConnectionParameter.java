package com.amazon.athena.jdbc.configuration;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * A connection parameter: the user-visible name, how its raw string value is converted, and the
 * value used when none is given. Parameters are equal when their names are.
 *
 * @param <T> The type of the converted value.
 */
@Builder
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class ConnectionParameter<T> {
  @NonNull
  @EqualsAndHashCode.Include
  private final String name;
  /** Converts the raw value; none means the raw string itself. */
  private final Function<String, T> converter;
  private final T defaultValue;

  /**
   * The converted value given for this parameter, else the default value, else empty.
   *
   * @throws IllegalArgumentException The given value cannot be converted.
   */
  @SuppressWarnings("unchecked")
  public Optional<T> findValue(Map<ConnectionParameter<?>, String> parameters) {
    // Lookup works by name, since equality uses only the name field.
    String raw = parameters.get(this);
    if (raw == null) {
      return Optional.ofNullable(defaultValue);
    }
    try {
      // Converters see the trimmed value but raw strings do not: " 42 " gives 42 for an Integer
      // parameter, while a plain string keeps its spaces. NumberFormatException extends
      // IllegalArgumentException, so bad numbers are wrapped below.
      return Optional.of(converter == null ? (T) raw : converter.apply(raw.trim()));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(String.format("Invalid value for %s: \"%s\"", name, raw), e);
    }
  }

  @Override
  public String toString() {
    return name;
  }

  /** Converts "true" or "false", ignoring case. */
  public static Boolean toBoolean(String value) {
    // The value arrives trimmed from findValue; "TRUE" passes, "yes" throws.
    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
      throw new IllegalArgumentException("expected true or false");
    }
    return Boolean.valueOf(value);
  }
}
