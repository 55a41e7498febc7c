// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena.model;

/**
 * Lacks the SDK's UNKNOWN_TO_SDK_VERSION constant.
 */
public enum ColumnNullable {
  NOT_NULL, NULLABLE, UNKNOWN
}
