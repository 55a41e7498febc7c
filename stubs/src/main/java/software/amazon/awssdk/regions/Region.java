// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.regions;

import java.util.List;
import java.util.Objects;

public final class Region {
  private static final List<Region> REGIONS = List.of(
      of("us-east-1"), of("us-east-2"), of("us-west-1"), of("us-west-2"), of("ca-central-1"),
      of("eu-west-1"), of("eu-west-2"), of("eu-west-3"), of("eu-central-1"), of("eu-north-1"),
      of("ap-northeast-1"), of("ap-northeast-2"), of("ap-southeast-1"), of("ap-southeast-2"),
      of("ap-south-1"), of("sa-east-1"));

  private final String id;

  private Region(String id) {
    this.id = id;
  }

  /** Accepts any id, as the SDK does; {@link #regions()} lists the known ones. */
  public static Region of(String id) {
    // Takes a null or blank id; the SDK rejects both.
    return new Region(id);
  }

  public static List<Region> regions() {
    return REGIONS;
  }

  public String id() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Region && ((Region) o).id.equals(id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  @Override
  public String toString() {
    return id;
  }
}
