// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena.model;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Builder takes columns only as varargs; the SDK's also accepts a Collection.
 */
@EqualsAndHashCode
@ToString
public final class ResultSetMetadata {
  private final List<ColumnInfo> columnInfo;

  private ResultSetMetadata(List<ColumnInfo> columnInfo) {
    this.columnInfo = columnInfo;
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<ColumnInfo> columnInfo() {
    return columnInfo;
  }

  public static final class Builder {
    private List<ColumnInfo> columnInfo = List.of();

    public Builder columnInfo(ColumnInfo... columnInfo) {
      this.columnInfo = List.of(columnInfo);
      return this;
    }

    public ResultSetMetadata build() {
      return new ResultSetMetadata(columnInfo);
    }
  }
}
