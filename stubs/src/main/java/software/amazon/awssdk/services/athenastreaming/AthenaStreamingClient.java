// Stands in for the client of the GetQueryResultsStream API, which has no public SDK class.
package software.amazon.awssdk.services.athenastreaming;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.athenastreaming.model.GetQueryResultsStreamRequest;
import software.amazon.awssdk.services.athenastreaming.model.GetQueryResultsStreamResponse;

/**
 * Reads a finished query's results a page at a time as lines: the metadata JSON, one
 * {@code {"data":[{"varCharValue":..},..]}} per row, then the next page's token (blank on the last page).
 */
public interface AthenaStreamingClient {
  static AthenaStreamingClientBuilder builder() {
    return new AthenaStreamingClientBuilder();
  }

  ResponseInputStream<GetQueryResultsStreamResponse> getQueryResultsStream(GetQueryResultsStreamRequest request);
}
