/*
 * Answers an accepted browser callback with a fixed HTML page saying the window can be closed. The
 * page is sent as UTF-8 text/html with status 200, and the request and context are ignored.
 */
package com.amazon.athena.jdbc.authentication.http;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/// Generates an HTTP response to return to the browser after handling a valid request.
public class ValidHttpRequestHandler implements HttpRequestHandler {

    private static final String VALID_RESPONSE =
            "<!DOCTYPE html>" +
            "<html>" +
            "<body>" +
            "<p>Thank you for using Amazon Athena! You can now close this window.</p>" +
            "</body>" +
            "</html>";

    @Override
    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) {
        // A StringEntity built with a charset carries a text/plain type.
        response.setEntity(new StringEntity(VALID_RESPONSE, StandardCharsets.UTF_8));
        // Setting Content-Type explicitly means the ResponseContent interceptor keeps this header
        // instead of copying the entity's text/plain type.
        response.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.TEXT_HTML.withCharset(StandardCharsets.UTF_8).toString());
        response.setStatusCode(HttpStatus.SC_OK);
    }

}
