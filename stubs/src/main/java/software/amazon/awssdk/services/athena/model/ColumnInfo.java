// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class ColumnInfo {
  String catalogName;
  String schemaName;
  String tableName;
  String name;
  String label;
  String type;
  /**
   * These are int here, so unset gives 0. The SDK's Integer gives null.
   */
  int precision;
  int scale;
  ColumnNullable nullable;
  boolean caseSensitive;
}
