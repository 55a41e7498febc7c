// Stand-in for the GetQueryResultsStream API: the in-process client that AthenaStreamingClient.builder() builds.
package software.amazon.awssdk.services.athenastreaming;

import com.amazon.athena.client.results.AthenaMetadataParser;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.athenastreaming.model.GetQueryResultsStreamRequest;
import software.amazon.awssdk.services.athenastreaming.model.GetQueryResultsStreamResponse;
import standin.athena.AthenaEngine;

/** Writes the {@link AthenaEngine}'s result pages in the line format, after resolving the credentials. */
class StandInAthenaStreamingClient implements AthenaStreamingClient {
  private static final JsonFactory JSON = new JsonFactory();

  private final AthenaStreamingClientBuilder builder;

  StandInAthenaStreamingClient(AthenaStreamingClientBuilder builder) {
    this.builder = builder;
  }

  @Override
  public ResponseInputStream<GetQueryResultsStreamResponse> getQueryResultsStream(GetQueryResultsStreamRequest request) {
    builder.resolveCredentials();
    AthenaEngine.Page page = AthenaEngine.get().page(request.queryExecutionId(), request.nextToken(),
        request.maxResults());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      out.write(AthenaMetadataParser.write(page.metadata(), page.updateCount()));
      out.write('\n');
      for (String[] row : page.rows()) {
        try (JsonGenerator json = JSON.createGenerator(out)) {
          json.writeStartObject();
          json.writeArrayFieldStart("data");
          for (String value : row) {
            json.writeStartObject();
            if (value != null) {
              json.writeStringField("varCharValue", value);
            }
            json.writeEndObject();
          }
          json.writeEndArray();
          json.writeEndObject();
        }
        out.write('\n');
      }
      if (page.nextToken() != null) {
        out.write(page.nextToken().getBytes(StandardCharsets.UTF_8));
        out.write('\n');
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new ResponseInputStream<>(GetQueryResultsStreamResponse.builder().updateCount(page.updateCount()).build(),
        new ByteArrayInputStream(out.toByteArray()));
  }
}
