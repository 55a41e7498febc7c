// Stand-in (no SDK class): the HTTPS server of the stand-in services, on 127.0.0.1.
package standin.https;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.Settings;

/**
 * Serves every endpoint of {@link #endpoints()} over HTTPS with a self-signed certificate that
 * keytool makes for 127.0.0.1, localhost and the comma-separated host names of the setting
 * standin.https.hostNames / STANDIN_HTTPS_HOST_NAMES (default none). Starting it makes this JVM
 * trust that certificate: it sets javax.net.ssl.trustStore (and its password and type) and the default SSLContext. Another
 * JVM that calls the server needs the trust store that {@link #main} prints.
 */
public final class HttpsStandInServer implements AutoCloseable {
  private static final String PASSWORD = "standin";
  private static HttpsStandInServer shared;

  private final HttpsServer server;
  private final Path trustStore;

  /** The endpoints, one line each. */
  private static List<StandInHandler> endpoints() {
    // All endpoints share this one host and port and are told apart by path, while each imitated
    // service answers on its own host; AzureAdHandler takes "/", so any path that no other
    // endpoint claims goes to it and gets its 404.
    return List.of(
        new InstanceMetadataHandler(),
        new SamlLoginHandler("/saml/login", "username", "password"),
        new SamlLoginHandler("/idp/startSSO.ping", "pf.username", "pf.pass"),
        new SamlLoginHandler("/adfs/ls/IdpInitiatedSignOn.aspx", "UserName", "Password"),
        new AzureAdHandler(),
        new OktaHandler("/api/v1/authn"),
        new OktaHandler("/app/"),
        new OpenIdConnectIssuerHandler(),
        new SsoOidcAuthorizeHandler(),
        new RedeemTokenHandler());
  }

  private HttpsStandInServer(HttpsServer server, Path trustStore) {
    this.server = server;
    this.trustStore = trustStore;
  }

  /** One server per JVM for tests, on an ephemeral port with its certificate in a temporary folder. */
  public static synchronized HttpsStandInServer shared() {
    if (shared == null) {
      try {
        shared = start(0, Files.createTempDirectory("https-standin"));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return shared;
  }

  /** Starts a server on the port (0: any free one), keeping its key and trust store in the folder. */
  public static HttpsStandInServer start(int port, Path folder) {
    try {
      Files.createDirectories(folder);
      Path keyStore = folder.resolve("standin-keystore.p12");
      Path trustStore = folder.resolve("standin-truststore.p12");
      if (!Files.exists(keyStore)) {
        createKeyStore(keyStore);
      }
      KeyStore keys = load(keyStore);
      KeyStore trusted = KeyStore.getInstance("PKCS12");
      trusted.load(null, null);
      trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
      try (OutputStream out = Files.newOutputStream(trustStore)) {
        trusted.store(out, PASSWORD.toCharArray());
      }

      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, PASSWORD.toCharArray());
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(trusted);
      SSLContext serverContext = SSLContext.getInstance("TLS");
      serverContext.init(keyManagers.getKeyManagers(), null, null);
      SSLContext clientContext = SSLContext.getInstance("TLS");
      clientContext.init(null, trustManagers.getTrustManagers(), null);

      System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
      System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      SSLContext.setDefault(clientContext);

      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
      server.setExecutor(Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "https-standin");
        thread.setDaemon(true);
        return thread;
      }));
      for (StandInHandler endpoint : endpoints()) {
        server.createContext(endpoint.path(), endpoint);
      }
      server.start();
      return new HttpsStandInServer(server, trustStore);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public String baseUrl() {
    return "https://127.0.0.1:" + server.getAddress().getPort();
  }

  public Path trustStore() {
    return trustStore;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private static void createKeyStore(Path keyStore) throws IOException {
    Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
    String hostNames = "";
    for (String name : Settings.get("standin.https.hostNames", "STANDIN_HTTPS_HOST_NAMES", "").split(",")) {
      hostNames += name.isBlank() ? "" : ",dns:" + name.trim();
    }
    Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "standin",
        "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
        "-ext", "SAN=ip:127.0.0.1,dns:localhost" + hostNames, "-storetype", "PKCS12", "-keystore", keyStore.toString(),
        "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
    try {
      String output = new String(process.getInputStream().readAllBytes());
      if (process.waitFor() != 0) {
        throw new IOException("keytool failed: " + output);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while running keytool", e);
    }
  }

  private static KeyStore load(Path keyStore) throws IOException, GeneralSecurityException {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      keys.load(in, PASSWORD.toCharArray());
    }
    return keys;
  }

  /** Arguments: [port] [folder]; defaults: any free port, a temporary folder. */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    Path folder = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("https-standin");
    HttpsStandInServer server = start(port, folder);
    System.out.println("HTTPS stand-in at " + server.baseUrl());
    System.out.println("Trust store: " + server.trustStore() + " (password " + PASSWORD + ", type PKCS12)");
    System.out.println("JVM options for the driver: -Djavax.net.ssl.trustStore=" + server.trustStore()
        + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12"
        + " -Daws.ec2MetadataServiceEndpoint=" + server.baseUrl());
  }
}
