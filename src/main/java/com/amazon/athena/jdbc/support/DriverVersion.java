package com.amazon.athena.jdbc.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The driver's version, which the build writes into driver-version.properties from the pom. */
public final class DriverVersion {
  /**
   * Loaded once when the class initializes; any exception from load() fails class initialization,
   * and later uses of the class then fail with NoClassDefFoundError.
   */
  private static final DriverVersion INSTANCE = load();

  private final String fullVersion;
  private final int majorVersion;
  private final int minorVersion;

  private DriverVersion(String fullVersion) {
    // Splits on dots and hyphens, so "2.1.0-SNAPSHOT" gives major 2 and minor 1; a non-numeric
    // first or second part throws NumberFormatException.
    String[] parts = fullVersion.split("[.-]");
    this.fullVersion = fullVersion;
    this.majorVersion = Integer.parseInt(parts[0]);
    // A version with no dot or hyphen, such as "3", has minor 0.
    this.minorVersion = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
  }

  public static DriverVersion instance() {
    return INSTANCE;
  }

  public String fullVersion() {
    return fullVersion;
  }

  public int majorVersion() {
    return majorVersion;
  }

  public int minorVersion() {
    return minorVersion;
  }

  private static DriverVersion load() {
    // A relative name, so the file is looked up in this class's package.
    try (InputStream in = DriverVersion.class.getResourceAsStream("driver-version.properties")) {
      Properties properties = new Properties();
      properties.load(in);
      return new DriverVersion(properties.getProperty("version"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
