// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.regions;

import java.net.URI;

public final class ServiceMetadata {
  private final String serviceId;

  private ServiceMetadata(String serviceId) {
    this.serviceId = serviceId;
  }

  public static ServiceMetadata of(String serviceId) {
    return new ServiceMetadata(serviceId);
  }

  /** The service's host in the region, without a scheme. */
  public URI endpointFor(Region region) {
    // Always amazonaws.com, even for China regions, unlike the SDK.
    return URI.create(serviceId + "." + region.id() + ".amazonaws.com");
  }
}
