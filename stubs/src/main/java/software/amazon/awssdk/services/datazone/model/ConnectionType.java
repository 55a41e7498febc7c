// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.datazone.model;

/**
 * Only ATHENA, unlike the SDK enum, which has many more types.
 */
public enum ConnectionType {
  ATHENA
}
