// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.glue.model;

import java.util.List;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class GetCatalogsResponse {
  List<Catalog> catalogList;
  String nextToken;

  /**
   * An unset list stays null here. The SDK returns an empty list, and hasCatalogList() is false
   * for it.
   */
  public boolean hasCatalogList() {
    return catalogList != null;
  }
}
