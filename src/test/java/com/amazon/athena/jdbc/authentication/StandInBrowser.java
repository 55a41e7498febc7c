package com.amazon.athena.jdbc.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import standin.TemporaryCredentials;

/** Plays the person's browser: opens a page of the HTTPS stand-in and follows its redirect to the driver. */
public final class StandInBrowser {
  private StandInBrowser() {
  }

  /** Opens the page and calls the redirect's target, changed by the edit on the way. */
  public static void open(URI page, UnaryOperator<String> edit) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) page.toURL().openConnection();
    // Redirects are not followed, so the Location can be edited before the driver receives it.
    connection.setInstanceFollowRedirects(false);
    // The page must answer with a redirect; any other status fails the test.
    assertEquals(302, connection.getResponseCode());
    HttpURLConnection callback =
        (HttpURLConnection) URI.create(edit.apply(connection.getHeaderField("Location"))).toURL().openConnection();
    // Reading the status sends the request. The body is not needed.
    callback.getResponseCode();
  }

  /**
   * A mock Desktop whose browse opens the page, applying edit to the redirect.
   */
  public static Desktop desktop(UnaryOperator<String> edit) throws IOException {
    Desktop desktop = mock(Desktop.class);
    doAnswer(call -> {
      open(call.getArgument(0), edit);
      return null;
    }).when(desktop).browse(any());
    return desktop;
  }

  /**
   * The socket is closed on return, so the port is free for the driver's listener.
   */
  public static int freePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The role and session that the provider's resolved session credentials name. */
  public static String session(AwsCredentialsProvider provider) {
    return TemporaryCredentials.roleAndSessionOf(((AwsSessionCredentials) provider.resolveCredentials()).sessionToken());
  }

  /** Connection parameters from name, value pairs. */
  public static Map<ConnectionParameter<?>, String> parameters(String... pairs) {
    // pairs must have an even length; an odd count throws ArrayIndexOutOfBoundsException at the
    // last name.
    Map<ConnectionParameter<?>, String> parameters = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      parameters.put(ConnectionParameter.builder().name(pairs[i]).build(), pairs[i + 1]);
    }
    return parameters;
  }
}
