/*
 * Opens a URI in the default browser by running a platform command, chosen from the OS name given
 * to the constructor. The process is started and not waited for.
 */
package com.amazon.athena.jdbc.authentication.datazone.helpers;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/** Opens the system browser with the operating system's own command. */
public class BrowserControlHelper {
  private final String osName;

  public BrowserControlHelper(String osName) {
    // Lower-casing with Locale.ROOT lets names such as "Windows 11" or "Mac OS X" match the
    // prefixes below. A null name becomes empty and falls through to xdg-open.
    this.osName = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
  }

  public void launchBrowser(URI uri) throws IOException {
    String url = uri.toString();
    String[] command;
    if (osName.startsWith("windows")) {
      command = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
    } else if (osName.startsWith("mac")) {
      command = new String[] {"open", url};
    } else {
      command = new String[] {"xdg-open", url};
    }
    new ProcessBuilder(command).start();
  }
}
