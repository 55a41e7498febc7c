/*
 * One-method abstraction for creating Apache HTTP clients, where creation may fail on a malformed
 * URI.
 */
package com.amazon.athena.jdbc.authentication.http;

import java.net.URISyntaxException;

import org.apache.http.impl.client.CloseableHttpClient;

public interface HttpClientFactory {
    CloseableHttpClient createClient() throws URISyntaxException;
}
