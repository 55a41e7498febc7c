// Stand-in: the in-process Athena service behind the synchronous AthenaClient (ListTagsForResource).
package software.amazon.awssdk.services.athena;

import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.athena.model.ListTagsForResourceRequest;
import software.amazon.awssdk.services.athena.model.ListTagsForResourceResponse;
import software.amazon.awssdk.services.athena.model.Tag;
import standin.Pages;
import standin.Settings;

/** The tags of a resource are the rows {@code arn|key|value} of the setting standin.tags (STANDIN_TAGS). */
class StandInAthenaClient implements AthenaClient {
  /**
   * Credentials are resolved but their result is never checked, so a call without credentials
   * still succeeds.
   */
  private final AthenaClientBuilder settings;

  StandInAthenaClient(AthenaClientBuilder settings) {
    this.settings = settings;
  }

  @Override
  public ListTagsForResourceResponse listTagsForResource(ListTagsForResourceRequest request) {
    settings.resolveCredentials();
    List<Tag> tags = Settings.rows("standin.tags", "STANDIN_TAGS", request.resourceARN()).stream()
        .map(row -> Tag.builder().key(row[1]).value(row[2]).build()).collect(Collectors.toList());
    return ListTagsForResourceResponse.builder().tags(Pages.page(tags, request.nextToken()))
        .nextToken(Pages.next(tags, request.nextToken())).build();
  }

  /**
   * Does nothing, unlike the SDK client, which releases its HTTP resources.
   */
  @Override
  public void close() {
  }
}
