// Stand-in for the maker's user settings folder (oracle.dbtools.core.io.file.HomeFolder).
package oracle.dbtools.core.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The user's settings folder: the system property {@code dbtools.home}, else the environment
 * variable {@code DBTOOLS_HOME}, else {@code ~/.dbtools}. Below it, {@code sqlcl} holds the
 * shell's own files and {@code connections} the saved connections. Folders are created when
 * first asked for.
 */
public final class HomeFolder {
    public static final String HOME_PROPERTY = "dbtools.home";
    public static final String HOME_ENVIRONMENT = "DBTOOLS_HOME";
    public static final String SQLCL = "sqlcl";
    public static final String CONNECTIONS = "connections";

    private final Path path;

    private HomeFolder(Path path) {
        this.path = path;
    }

    /** The folder as the system settings place it. */
    public static HomeFolder ofSystem() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The settings folder itself. */
    public Path path() {
        return ensure(path);
    }

    /** The shell's own folder below the settings folder. */
    public Path sqlclPath() {
        return ensure(path.resolve(SQLCL));
    }

    /** The folder of saved connections, one sub-folder per connection. */
    public Path connectionsPath() {
        return ensure(path.resolve(CONNECTIONS));
    }

    private static Path ensure(Path p) {
        try {
            Files.createDirectories(p);
        } catch (IOException | SecurityException e) {
            // left to the caller's own file access to report
        }
        return p;
    }

    @Override
    public String toString() {
        return path.toString();
    }

    public static final class Builder {
        private Path root;

        private Builder() {
        }

        /** Uses the given folder instead of the system one. */
        public Builder path(Path root) {
            this.root = root;
            return this;
        }

        public HomeFolder build() {
            Path p = root;
            if (p == null) {
                String prop = System.getProperty(HOME_PROPERTY);
                if (prop == null || prop.isBlank()) {
                    prop = System.getenv(HOME_ENVIRONMENT);
                }
                p = (prop != null && !prop.isBlank()) ? Paths.get(prop)
                        : Paths.get(System.getProperty("user.home"), ".dbtools");
            }
            return new HomeFolder(p.toAbsolutePath().normalize());
        }
    }
}
