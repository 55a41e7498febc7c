// Stand-in for the Glue service: the in-process client that GlueAsyncClient.builder() builds.
package software.amazon.awssdk.services.glue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.glue.model.AccessDeniedException;
import software.amazon.awssdk.services.glue.model.Catalog;
import software.amazon.awssdk.services.glue.model.EntityNotFoundException;
import software.amazon.awssdk.services.glue.model.GetCatalogsRequest;
import software.amazon.awssdk.services.glue.model.GetCatalogsResponse;
import standin.Pages;
import standin.Settings;

/**
 * GetCatalogs lists the catalog ids of the setting {@code standin.glue.catalogs} /
 * {@code STANDIN_GLUE_CATALOGS} (comma separated, e.g. {@code 123456789012:sales,lake/nested}; a
 * {@code /} marks a nested catalog, listed only when the request is recursive), in pages of
 * {@code standin.glue.pageSize} / {@code STANDIN_GLUE_PAGE_SIZE} ids (default 100); the next token
 * is the index of the page's first id. {@code standin.glue.failure} / {@code STANDIN_GLUE_FAILURE}
 * set to {@code AccessDenied} or {@code EntityNotFound} makes the call fail with that exception.
 */
class StandInGlueAsyncClient implements GlueAsyncClient {
  private final GlueAsyncClientBuilder builder;

  StandInGlueAsyncClient(GlueAsyncClientBuilder builder) {
    this.builder = builder;
  }


  @Override
  public CompletableFuture<GetCatalogsResponse> getCatalogs(GetCatalogsRequest request) {
    CompletableFuture<GetCatalogsResponse> result = new CompletableFuture<>();
    try {
      builder.resolveCredentials();
      String failure = Settings.get("standin.glue.failure", "STANDIN_GLUE_FAILURE", "");
      if (failure.equals("AccessDenied")) {
        throw AccessDeniedException.builder().message("Not authorized to perform glue:GetCatalogs").build();
      }
      if (failure.equals("EntityNotFound")) {
        throw EntityNotFoundException.builder().message("The parent catalog was not found").build();
      }
      List<String> ids = Arrays.stream(Settings.get("standin.glue.catalogs", "STANDIN_GLUE_CATALOGS", "").split(","))
          .map(String::trim)
          .filter(id -> !id.isEmpty() && (request.recursive() || id.indexOf('/') < 0))
          .collect(Collectors.toList());
      int pageSize = Integer.parseInt(Settings.get("standin.glue.pageSize", "STANDIN_GLUE_PAGE_SIZE", "100"));
      result.complete(GetCatalogsResponse.builder()
          .catalogList(Pages.page(ids, request.nextToken(), pageSize).stream()
              .map(id -> Catalog.builder().catalogId(id).build())
              .collect(Collectors.toList()))
          .nextToken(Pages.next(ids, request.nextToken(), pageSize))
          .build());
    } catch (RuntimeException e) {
      result.completeExceptionally(e);
    }
    return result;
  }
}
