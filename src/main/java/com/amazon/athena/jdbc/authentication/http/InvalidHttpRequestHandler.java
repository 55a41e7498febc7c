/*
 * Answers a rejected request with a fixed HTML page and status 400. Nothing from the request, and
 * no reason for the rejection, appears in the response.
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

/// Generates an HTTP response to return to the browser after rejecting a request that failed validation.
public class InvalidHttpRequestHandler implements HttpRequestHandler {

    /**
     * A constant body, so nothing from the rejected request can reach the page.
     */
    private static final String INVALID_RESPONSE =
            "<!DOCTYPE html>" +
            "<html>" +
            "<body>" +
            "<p>The request could not be processed.</p>" +
            "</body>" +
            "</html>";

    @Override
    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) {
        response.setEntity(new StringEntity(INVALID_RESPONSE, StandardCharsets.UTF_8));
        // The header declares text/html with UTF-8, which matches the encoding used for the body
        // above.
        response.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.TEXT_HTML.withCharset(StandardCharsets.UTF_8).toString());
        response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
    }

}
