/*
 * Runs a short-lived loopback HTTP listener that waits for one browser callback and returns its
 * parameters through a Future. listenForResponse binds a server socket on the caller's thread and
 * builds an HttpService that routes every path to a fresh RequestHandler. It then submits
 * GetHttpResponseTask to a single-thread executor and blocks until the task is about to accept.
 * The task polls accept in one-second slices until a connection arrives or the thread is
 * interrupted, serves one request and closes the server socket. getServerUrl only works after
 * listenForResponse has set localPort.
 */
package com.amazon.athena.jdbc.authentication.http;

import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.net.ServerSocketFactory;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.NameValuePair;
import org.apache.http.impl.DefaultBHttpServerConnectionFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

import software.amazon.awssdk.utils.IoUtils;

/// ad-hoc HTTP server used to authenticate users through the browser.
/// This server listens for callbacks from the browser authentication provider.
public class BrowserAuthenticationServer {

    private static final AthenaLogger logger = AthenaLogger.of(BrowserAuthenticationServer.class);

    private final DefaultBHttpServerConnectionFactory connectionFactory;
    private final InetAddress ipAddress;
    private final int listenPort;
    /**
     * Stays zero until listenForResponse binds a socket, and getServerUrl treats zero as "not
     * listening yet". With a listenPort of 0 the OS picks a free port, so this value can differ
     * from listenPort.
     */
    private int localPort = 0;
    private final ServerSocketFactory serverSocketFactory;
    private final ExecutorService executorService;
    private final String callbackPath;

    /**
     * Initiates the HTTP server to listen at the specified listening port. Every call to {@link BrowserAuthenticationServer#listenForResponse()}
     * submits a new request handling task.
     * 
     * @param listenPort - provided port number for the HTTP server to listen on
     * @param callbackPath - The path that the GET request will be sent back in the browser.
     */
    public BrowserAuthenticationServer(final int listenPort, final String callbackPath) {
        // Passing null for both factories makes the package-private constructor fall back to the
        // library defaults.
        this (null, null, listenPort, callbackPath);
    }

    /**
     * Accepts injected socket and connection factories, and a null for either selects the default.
     * No socket is opened here; binding happens in listenForResponse.
     */
    BrowserAuthenticationServer(final ServerSocketFactory serverSocketFactory, final DefaultBHttpServerConnectionFactory connectionFactory,
            final int listenPort, final String callbackPath) {
        logger.info("Server requested to listen on port {}", listenPort);
        this.serverSocketFactory = getServerSocketFactory(serverSocketFactory);
        this.listenPort = listenPort;
        this.connectionFactory = getConnectionFactory(connectionFactory);
        // Binding to the loopback address means only processes on this machine can reach the
        // listener.
        ipAddress = InetAddress.getLoopbackAddress();
        // With one worker thread, a second listenForResponse task queues behind the first and runs
        // only after the first one returns.
        this.executorService = Executors.newSingleThreadExecutor();
        this.callbackPath = callbackPath;
    }

    /**
     * Returns the URI of the listening server. If the server does not have a server socket yet,
     * it needs to start listening for a connection by calling {@link #listenForResponse()} first.
     * 
     * @return - server URI
     */
    public String getServerUrl() {
        if (localPort == 0) {
            throw new AuthenticationException("Server should start listening before can return URI.");
        }
        return String.format("http://localhost:%d%s", localPort, callbackPath);
    }

    /** The port asked for at construction. */
    public int getListenPort() {
        return listenPort;
    }

    /**
     * Shuts down the executor service used by this server.
     * This must be called to allow the JVM to exit.
     */
    public void shutdownServer() {
        this.executorService.shutdown();
    }

    /**
     * Start listening for a connection. Use Future.get() to retrieve the query parameters
     * on the incoming HTTP request.
     *
     * @return - returns {@link Future} whose Future.get() can be used to read query parameters
     */
    public Future<List<NameValuePair>> listenForResponse() {
        // Binding on the caller's thread means a bind failure is thrown from this method rather
        // than through the Future. It also means localPort is known before the method returns.
        ServerSocket serverSocket = getServerSocket();
        RequestHandler requestHandler = getRequestHandler();
        HttpService httpService = getHttpService(requestHandler);
        localPort = serverSocket.getLocalPort();

        // The task counts this latch down just before its first accept, so waiting on it
        // guarantees the task is running before the URL is handed to a browser.
        CountDownLatch startSignal = new CountDownLatch(1);
        Future<List<NameValuePair>> future = executorService.submit(new GetHttpResponseTask(serverSocket, connectionFactory, httpService,
                requestHandler, startSignal));

        try {
            startSignal.await();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before converting the interruption into the driver's
            // unchecked exception.
            Thread.currentThread().interrupt();
            throw new AuthenticationException("The thread got interrupted while preparing to listen.", ex);
        }

        logger.trace("Server started listening for a connection.");

        return future;
    }

    // --- Private helper methods ---

    private HttpService getHttpService(final RequestHandler requestHandler) {
        // The interceptors add Date, Content-Length or Transfer-Encoding, and Connection headers
        // to every reply.
        return new HttpService(
                HttpProcessorBuilder.create()
                        .add(new ResponseDate())
                        .add(new ResponseContent())
                        .add(new ResponseConnControl()).build(),
                prepareRequestMapper(requestHandler)
        );
    }

    private DefaultBHttpServerConnectionFactory getConnectionFactory(final DefaultBHttpServerConnectionFactory connectionFactory) {
        return (connectionFactory == null) ? DefaultBHttpServerConnectionFactory.INSTANCE : connectionFactory;
    }

    private ServerSocketFactory getServerSocketFactory(final ServerSocketFactory socketFactory) {
        return (socketFactory == null) ? ServerSocketFactory.getDefault() : socketFactory;
    }

    private RequestHandler getRequestHandler() {
        // The identity function stores POST form parameters unchanged. A new handler per listen
        // call keeps each call's result separate.
        return new RequestHandler(Function.identity(), callbackPath);
    }

    private ServerSocket getServerSocket() {
        ServerSocket socket = null;
        try {
            // Allows a backlog of 10 pending connections. A port that is already in use makes this
            // throw, which surfaces as AuthenticationException.
            socket = serverSocketFactory.createServerSocket(listenPort, 10, ipAddress);
        } catch (IOException ex) {
            logger.trace("Couldn't create a server socket {}", ex.getMessage());
            throw new AuthenticationException("Couldn't create a server socket.", ex);
        }

        // The accept timeout makes the task's loop wake every second so it can notice an
        // interrupt.
        try {
            // Timeout if no connection comes in in 1 second
            socket.setSoTimeout(1000);
        } catch (SocketException ex) {
            logger.trace("Couldn't set socket timeout {}", ex.getMessage());
            // The socket is closed before throwing because no caller ever receives it.
            IoUtils.closeQuietly(socket, logger.wrappedLogger());
            throw new AuthenticationException("Couldn't set socket timeout.", ex);
        }

        return socket;
    }

    private UriHttpRequestHandlerMapper prepareRequestMapper(final HttpRequestHandler handler) {
        final UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
        // The wildcard sends every request path to the one handler. Path checking against
        // callbackPath happens inside RequestHandler.
        mapper.register("*", handler);
        return mapper;
    }
    
    /**
     * Work run on the executor: it signals readiness, accepts one connection, serves a single HTTP
     * request and returns the handler's parameters.
     */
    class GetHttpResponseTask implements Callable<List<NameValuePair>> {

        private final ServerSocket serverSocket;
        private final HttpService httpService;
        private final DefaultBHttpServerConnectionFactory connectionFactory;
        private final RequestHandler requestHandler;
        private final CountDownLatch latch;

        public GetHttpResponseTask(ServerSocket serverSocket, DefaultBHttpServerConnectionFactory connectionFactory, HttpService httpService,
                RequestHandler requestHandler, CountDownLatch latch) {
            this.serverSocket = serverSocket;
            this.httpService = httpService;
            this.connectionFactory = connectionFactory;
            this.requestHandler = requestHandler;
            this.latch = latch;
        }


        @Override
        public List<NameValuePair> call() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // The latch starts at one, so only the first pass through the loop
                        // releases the waiting caller; later countDown calls have no effect.
                        latch.countDown();

                        // Throws SocketTimeoutException after a second without a connection. The
                        // catch below swallows it and the loop accepts again.
                        Socket socket = this.serverSocket.accept();
                        logger.trace("Client is connected: "+ socket);

                        socket.setKeepAlive(false);
                        // A read on the client connection that stalls for a second also throws
                        // SocketTimeoutException, which the catch below handles the same way as an
                        // accept timeout.
                        socket.setSoTimeout(1000);

                        // try-with-resources closes the connection and its socket after one
                        // request and response; keep-alive is off, so no second request is read.
                        try (HttpServerConnection conn = this.connectionFactory.createConnection(socket)) {
                            BasicHttpContext localContext = new BasicHttpContext();
                            HttpCoreContext context = HttpCoreContext.adapt(localContext);
                            this.httpService.handleRequest(conn, context);
                        } catch (HttpException ex) {
                            logger.debug("Error happened during HTTP communication.", ex);
                            // The outer catch-all wraps this again, so the Future's cause is an
                            // AuthenticationException whose cause is this one.
                            throw new AuthenticationException(ex.getMessage(), ex);
                        }

                        // Stays null when the request was routed to the invalid-request handler,
                        // because only valid requests store a result.
                        return requestHandler.getResult();
                    } catch (final SocketTimeoutException ex) {
                        logger.trace("Timed out, continue waiting for a connection.");
                    }
                }

                logger.trace("Listening thread got interrupted.");
                // A null result tells the Future's caller that waiting ended by interruption, for
                // example after cancel(true).
                return null;
            } catch (final IOException ex) {
                logger.debug("IO Exception happened on connection.", ex);
                throw new AuthenticationException(ex.getMessage(), ex);
            } catch (final Exception ex) {
                logger.debug("Received an exception", ex);
                throw new AuthenticationException("Exception happened.", ex);
            } finally {
                logger.trace("Closing server socket and connection.");
                // Closing in finally releases the port on every exit path, so each
                // listenForResponse call binds its own socket.
                IoUtils.closeQuietly(this.serverSocket, logger.wrappedLogger());
            }
        }

    }

}
