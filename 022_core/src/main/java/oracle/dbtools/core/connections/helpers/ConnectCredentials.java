// Stand-in for the maker's connection credentials (kept in 022: the helpers work on ConnectionDefinition).
package oracle.dbtools.core.connections.helpers;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * User, password and administrative role to log in with; the password is never null (an absent
 * secret when there is none).
 */
public final class ConnectCredentials {
    private final String username;
    private final TextSecret password;
    private final String role;

    private ConnectCredentials(String username, TextSecret password, String role) {
        this.username = username;
        // A null password becomes an absent secret, so getPassword() never returns null and
        // callers can call isPresent() directly.
        this.password = password == null ? TextSecret.none() : password;
        this.role = role;
    }

    public static ConnectCredentials of(String username, TextSecret password, String role) {
        return new ConnectCredentials(username, password, role);
    }

    public static ConnectCredentials empty() {
        // All fields are null, so toString() gives "".
        return new ConnectCredentials(null, null, null);
    }

    public String getUsername() {
        return username;
    }

    public TextSecret getPassword() {
        return password;
    }

    public String getRole() {
        return role;
    }

    @Override
    public String toString() {
        // Shows only the user and role, never the password; a missing user prints as "".
        return (username == null ? "" : username) + (role == null || role.isEmpty() ? "" : " as " + role);
    }
}
