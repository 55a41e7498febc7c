/*
 * Handles the browser's callback request. A GET or POST whose path begins with callbackPath is
 * accepted: its parameters are parsed and stored, and a confirmation page is returned. Any other
 * request goes to InvalidHttpRequestHandler. GET parameters come unchanged from the URI query,
 * while POST form fields pass through requestProcessLogic first. Callers read the stored list
 * through getResult afterwards.
 */
package com.amazon.athena.jdbc.authentication.http;

import com.amazon.athena.logging.AthenaLogger;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.RequestLine;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/// Handler for requests received by the local HTTP server when using plugins that open the browser for authentication.
public class RequestHandler implements HttpRequestHandler {

    private static final AthenaLogger logger = AthenaLogger.of(RequestHandler.class);

    private final Function<List<NameValuePair>, List<NameValuePair>> requestProcessLogic;
    private final HttpRequestHandler invalidRequestHandler;
    private final HttpRequestHandler validRequestHandler;
    private final String callbackPath;
    /**
     * Null until a valid request has been handled; each later valid request replaces it.
     */
    private List<NameValuePair> result;

    public RequestHandler(final Function<List<NameValuePair>, List<NameValuePair>> requestProcessLogic,
            final String callbackPath) {
        this.requestProcessLogic = requestProcessLogic;
        this.invalidRequestHandler = new InvalidHttpRequestHandler();
        this.validRequestHandler = new ValidHttpRequestHandler();
        this.callbackPath = callbackPath;
    }

    private void logHeaders(HttpRequest request) {
        for (Header h : request.getAllHeaders()) {
            logger.trace("Received header {} with value {}", h.getName(), h.getValue());
        }
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        logHeaders(request);
        final RequestLine requestLine = request.getRequestLine();
        final String httpMethod = requestLine.getMethod();
        final String uri = requestLine.getUri();

        if (isRequestValid(request)) {
            // Only the exact upper-case GET takes this branch. Any other accepted method, which
            // validation compares ignoring case, reaches the form-body parsing below.
            if (httpMethod.equals("GET")) {
                // Decodes the query as UTF-8. For example, /athena?code=abc&state=xyz gives
                // [code=abc, state=xyz].
                this.result = URLEncodedUtils.parse(URI.create(uri), StandardCharsets.UTF_8);
                validRequestHandler.handle(request, response, context);
                return;
            }
            // Reads the url-encoded form fields from the request body, then lets
            // requestProcessLogic transform the list before it is stored.
            this.result = requestProcessLogic.apply(
                    URLEncodedUtils.parse(((BasicHttpEntityEnclosingRequest)request).getEntity()));
            validRequestHandler.handle(request, response, context);
        } else {
            invalidRequestHandler.handle(request, response, context);
        }
    }

    private boolean isRequestValid(HttpRequest request) {
        final RequestLine requestLine = request.getRequestLine();
        final String httpMethod = requestLine.getMethod();
        final String uri = requestLine.getUri();

        // The query string may carry authentication data, so only the path is logged
        final int queryStart = uri.indexOf('?');
        logger.info("Validating request URI {} and method {}", queryStart < 0 ? uri : uri.substring(0, queryStart),
                httpMethod);
        // The path is checked as a prefix. With callbackPath "/athena", both /athena?code=1 and
        // /athena/extra are accepted.
        return (httpMethod.equalsIgnoreCase("POST") || httpMethod.equalsIgnoreCase("GET")) &&
                requestLine.getUri().startsWith(callbackPath);
    }

    public List<NameValuePair> getResult() {
        return result;
    }

    public static final String ATHENA_PATH = "/athena";
}
