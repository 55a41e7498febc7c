// Stand-in: the in-process SSO Admin (IAM Identity Center) service behind SsoAdminClient.
package software.amazon.awssdk.services.ssoadmin;

import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.ssoadmin.model.ListTagsForResourceRequest;
import software.amazon.awssdk.services.ssoadmin.model.ListTagsForResourceResponse;
import software.amazon.awssdk.services.ssoadmin.model.Tag;
import standin.Pages;
import standin.Settings;

/** The tags of a resource are the rows {@code arn|key|value} of the setting standin.tags (STANDIN_TAGS). */
class StandInSsoAdminClient implements SsoAdminClient {
  private final SsoAdminClientBuilder settings;

  StandInSsoAdminClient(SsoAdminClientBuilder settings) {
    this.settings = settings;
  }

  @Override
  public ListTagsForResourceResponse listTagsForResource(ListTagsForResourceRequest request) {
    settings.resolveCredentials();
    List<Tag> tags = Settings.rows("standin.tags", "STANDIN_TAGS", request.resourceArn()).stream()
        .map(row -> Tag.builder().key(row[1]).value(row[2]).build()).collect(Collectors.toList());
    return ListTagsForResourceResponse.builder().tags(Pages.page(tags, request.nextToken()))
        .nextToken(Pages.next(tags, request.nextToken())).build();
  }

  @Override
  public void close() {
  }
}
