// Stand-in (no SDK class): the users of the stand-in identity providers.
package standin.https;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import standin.Settings;

/**
 * Users, passwords and roles from the setting standin.idp.users (STANDIN_IDP_USERS, default none):
 * comma-separated entries user:password:roleArn|roleArn2|...
 */
final class IdpUsers {
  private IdpUsers() {
  }

  /** The user's roles when the user exists and, unless the password is null, has that password. */
  static Optional<List<String>> rolesOf(String user, String password) {
    for (String entry : Settings.get("standin.idp.users", "STANDIN_IDP_USERS", "").split(",")) {
      String[] parts = entry.trim().split(":", 3);
      if (parts.length == 3 && parts[0].equals(user) && (password == null || parts[1].equals(password))) {
        return Optional.of(Arrays.asList(parts[2].split("\\|")));
      }
    }
    return Optional.empty();
  }

  static Optional<List<String>> rolesOf(String user) {
    return user == null ? Optional.empty() : rolesOf(user, null);
  }

  static boolean valid(String user, String password) {
    return user != null && password != null && rolesOf(user, password).isPresent();
  }
}
