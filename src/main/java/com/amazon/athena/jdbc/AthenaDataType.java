package com.amazon.athena.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The Athena type names, with the JDBC type and the Java class that getObject returns for each. */
public enum AthenaDataType {
  BOOLEAN("boolean", Types.BOOLEAN, Boolean.class),
  TINYINT("tinyint", Types.TINYINT, Byte.class),
  SMALLINT("smallint", Types.SMALLINT, Short.class),
  INTEGER("integer", Types.INTEGER, Integer.class, "int"),
  BIGINT("bigint", Types.BIGINT, Long.class),
  REAL("real", Types.REAL, Float.class, "float"),
  DOUBLE("double", Types.DOUBLE, Double.class),
  DECIMAL("decimal", Types.DECIMAL, BigDecimal.class),
  CHAR("char", Types.CHAR, String.class),
  VARCHAR("varchar", Types.VARCHAR, String.class),
  STRING("string", Types.VARCHAR, String.class),
  DATE("date", Types.DATE, Date.class),
  TIMESTAMP("timestamp", Types.TIMESTAMP, Timestamp.class),
  TIME("time", Types.TIME, Time.class),
  VARBINARY("varbinary", Types.VARBINARY, String.class, "binary"),
  ARRAY("array", Types.ARRAY, String.class),
  MAP("map", Types.JAVA_OBJECT, String.class),
  ROW("row", Types.STRUCT, String.class, "struct"),
  JSON("json", Types.OTHER, String.class),
  /** Any other type name; its values read as strings. */
  UNKNOWN("unknown", Types.OTHER, String.class);

  private static final Map<String, AthenaDataType> BY_NAME = new HashMap<>();

  static {
    for (AthenaDataType type : values()) {
      BY_NAME.put(type.athenaName, type);
      for (String alias : type.aliases) {
        BY_NAME.put(alias, type);
      }
    }
  }

  private final String athenaName;
  private final int jdbcType;
  private final Class<?> javaClass;
  private final String[] aliases;

  AthenaDataType(String athenaName, int jdbcType, Class<?> javaClass, String... aliases) {
    this.athenaName = athenaName;
    this.jdbcType = jdbcType;
    this.javaClass = javaClass;
    this.aliases = aliases;
  }

  public String athenaName() {
    return athenaName;
  }

  /** One of {@link java.sql.Types}. */
  public int jdbcType() {
    return jdbcType;
  }

  public Class<?> javaClass() {
    return javaClass;
  }

  /**
   * The type of a name such as {@code VARCHAR}, {@code decimal(10,2)} or {@code array<int>}: case and
   * parameters are ignored; null or an unknown name (also {@code timestamp with time zone}) gives
   * UNKNOWN.
   */
  public static AthenaDataType fromAthenaName(String name) {
    if (name == null) {
      return UNKNOWN;
    }
    String base = name.toLowerCase(Locale.ROOT).split("[(<]", 2)[0].trim();
    return BY_NAME.getOrDefault(base, UNKNOWN);
  }
}
