/*
 * Builds Apache HTTP clients with one-minute timeouts, lax redirects, standard cookie handling and
 * JVM system properties. The client goes through the configured proxy when that proxy has a host.
 * Proxy credentials are registered only when both the username and the password are non-empty. The
 * protected constructor accepts the request-config and credentials-provider suppliers; the public
 * one uses the library defaults.
 */
package com.amazon.athena.jdbc.authentication.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Supplier;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

import software.amazon.awssdk.http.apache.ProxyConfiguration;

public class ProxyAwareHttpClientFactory implements HttpClientFactory {

    /**
     * 60 * 1000 gives 60000 ms, that is one minute, for both socket reads and connection setup.
     */
    private static final int SOCKET_TIMEOUT_MS = 60  * 1000;
    private static final int CONNECTION_TIMEOUT_MS = 60  * 1000;

    private final ProxyConfiguration proxyConfiguration;
    private final Supplier<RequestConfig.Builder> requestConfigBuilderFactory;
    private final Supplier<CredentialsProvider> credentialsProviderFactory;

    public ProxyAwareHttpClientFactory(ProxyConfiguration proxyConfiguration) {
        this(proxyConfiguration, RequestConfig::custom, BasicCredentialsProvider::new);
    }

    protected ProxyAwareHttpClientFactory(final ProxyConfiguration proxyConfiguration,
                                          final Supplier<RequestConfig.Builder> requestConfigBuilderFactory,
                                          final Supplier<CredentialsProvider> credentialsProviderFactory) {
        this.proxyConfiguration = proxyConfiguration;
        this.requestConfigBuilderFactory = requestConfigBuilderFactory;
        this.credentialsProviderFactory = credentialsProviderFactory;
    }

    @Override
    public CloseableHttpClient createClient() throws URISyntaxException {
        // Expect-continue is disabled, so request bodies are sent without first waiting for a 100
        // Continue reply.
        final RequestConfig.Builder rc = requestConfigBuilderFactory
                .get()
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .setConnectTimeout(CONNECTION_TIMEOUT_MS)
                .setExpectContinueEnabled(false)
                .setCookieSpec(CookieSpecs.STANDARD);
        // LaxRedirectStrategy also follows redirects of POST requests. useSystemProperties makes
        // the builder read the JVM's networking and SSL system properties.
        final HttpClientBuilder builder = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy())
                .useSystemProperties();
        // A null configuration, or a null or empty host, leaves the request config without an
        // explicit proxy.
        if (proxyConfiguration != null) {
            String proxyHost = proxyConfiguration.host();
            int proxyPort = proxyConfiguration.port();
            if (proxyHost != null && !proxyHost.isEmpty()) {
                final URI proxyUri = new URI(proxyConfiguration.scheme() + "://" + proxyHost + ":" + proxyPort);
                // The port comes from the configuration rather than from the parsed URI.
                rc.setProxy(new HttpHost(proxyUri.getHost(), proxyPort, proxyUri.getScheme()));

                final String proxyUsername = proxyConfiguration.username();
                final String proxyPassword = proxyConfiguration.password();
                if (proxyUsername != null && !proxyUsername.isEmpty() &&
                        proxyPassword != null && !proxyPassword.isEmpty()) {
                    final CredentialsProvider credentialsProvider = credentialsProviderFactory.get();
                    // The auth scope is limited to that proxy host and port, so the credentials
                    // apply only when talking to the proxy.
                    credentialsProvider.setCredentials(new AuthScope(proxyUri.getHost(),
                            proxyPort), new UsernamePasswordCredentials(proxyUsername, proxyPassword));
                    builder.setDefaultCredentialsProvider(credentialsProvider);
                }
            }
        }

        // Include the proxy in the request configuration.
        builder.setDefaultRequestConfig(rc.build());
        return builder.build();
    }
}
