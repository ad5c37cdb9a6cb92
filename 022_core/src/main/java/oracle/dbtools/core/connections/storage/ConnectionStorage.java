package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.api.Connections;
import oracle.dbtools.core.io.file.HomeFolder;

/**
 * The saved (named) connections, kept on disk below the home folder's {@code connections}
 * folder: one sub-folder per connection, named by its identifier, holding
 * {@code dbtools.properties} (name, user, connect string, ...), optional
 * {@code ojdbc.properties} (driver properties such as internal_logon), the
 * {@code credentials.sso} wallet and any tnsnames.ora, sqlnet.ora or wallet files that came
 * with it. Connections are looked up by their folder (identifier) or by their name.
 */
public final class ConnectionStorage {
    public static final Logger LOGGER = Logger.getLogger(ConnectionStorage.class.getName());

    public static final String DBTOOLS_PROPERTIES = "dbtools.properties";
    public static final String OJDBC_PROPERTIES = "ojdbc.properties";

    /** Writes an object into a file of a connection. */
    @FunctionalInterface
    public interface ObjectWriter<T> {
        void write(T object, OutputStream out) throws IOException;
    }

    /**
     * Volatile, so a store built by one thread is fully visible to others. Two racing callers may
     * each build one; both wrap the same folder.
     */
    private static volatile ConnectionStorage instance;

    private final HomeFolder home;

    private ConnectionStorage(final HomeFolder home) {
        this.home = Objects.requireNonNull(home);
    }

    /** The store of the system home folder (see {@link HomeFolder#ofSystem()}). */
    public static ConnectionStorage instance() {
        // The field is read once into a local, so the check and the return use the same store.
        ConnectionStorage s = instance;
        final HomeFolder system = HomeFolder.ofSystem();
        // the home folder may be moved by a system property, e.g. in tests: follow it
        if (s == null || !s.home.toString().equals(system.toString())) {
            s = new ConnectionStorage(system);
            instance = s;
        }
        return s;
    }

    public static ConnectionStorage of(final HomeFolder home) {
        return new ConnectionStorage(home);
    }

    /** Reads a properties file; a missing or unreadable file gives empty properties. */
    public static ConfigurationProperties loadProperties(final Path file) {
        // A null path or a directory also gives empty properties.
        if (file == null || !Files.isRegularFile(file)) {
            return ConfigurationProperties.empty();
        }
        try (InputStream in = Files.newInputStream(file)) {
            return ConfigurationProperties.read(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, e.getLocalizedMessage(), e);
            return ConfigurationProperties.empty();
        }
    }

    /** The folder holding one sub-folder per saved connection. */
    public Path getConnectionsPath() {
        return home.connectionsPath();
    }

    /** The folder of the connection with this identifier (which may not exist yet). */
    public Path getConnectionDirectory(final Connections.Identifier identifier) {
        return getConnectionsPath().resolve(identifier.toString());
    }

    /**
     * The folder names (identifiers) of the saved connections, sorted; only folders with a
     * non-empty {@code dbtools.properties} count.
     */
    public List<String> listConnectionDirectories() {
        final Path root = getConnectionsPath();
        final List<String> names = new ArrayList<>();
        if (!Files.isDirectory(root)) {
            return names;
        }
        // Only sub-folders pass the filter, so stray files in the root are skipped.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(root, Files::isDirectory)) {
            for (Path dir : dirs) {
                // Folders whose dbtools.properties is missing, unreadable or empty are not listed.
                if (!loadProperties(dir.resolve(DBTOOLS_PROPERTIES)).isEmpty()) {
                    names.add(dir.getFileName().toString());
                }
            }
        } catch (IOException e) {
            // A listing error keeps the names gathered so far, and they are still sorted.
            LOGGER.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
        // Sorting gives a fixed order. Where names repeat, name lookups always match the
        // alphabetically first folder.
        Collections.sort(names);
        return names;
    }

    /** The definition kept in the folder; null when the folder holds none. */
    public ConnectionDefinition loadConnection(final String directory) {
        return ConnectionDefinition.createConnectionDefinition(getConnectionsPath().resolve(directory));
    }

    public ConnectionDefinition loadConnection(final Connections.Identifier identifier) {
        return loadConnection(identifier.toString());
    }

    public ConnectionReference loadConnectionReference(final String directory) {
        return new ConnectionReference(getConnectionsPath().resolve(directory));
    }

    /** The first saved connection with exactly this name. */
    public Optional<ConnectionReference> findConnectionByName(final String name) {
        // Every listed folder's dbtools.properties is read again here, so a lookup costs one read
        // per saved connection.
        for (String dir : listConnectionDirectories()) {
            final ConnectionReference ref = loadConnectionReference(dir);
            if (Objects.equals(ref.getConnectionName(), name)) {
                return Optional.of(ref);
            }
        }
        return Optional.empty();
    }

    public boolean connectionExists(final String name) {
        return findConnectionByName(name).isPresent();
    }

    /**
     * An identifier for a new connection of this name: the name itself when it makes a safe
     * folder name, otherwise the name with unsafe characters replaced by {@code _xx} codes.
     */
    public static Connections.Identifier createIdentifier(final String name) {
        // Example: "my db/1" becomes "my db_2f1". The space is kept and '/' (0x2f) is written as
        // "_2f". '_' is not in the kept set, so it is written as "_5f".
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            // isLetterOrDigit also accepts non-ASCII letters and digits. A character outside the
            // BMP is written as two codes, one per surrogate.
            if (Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == ' ' || c == '@') {
                sb.append(c);
            } else {
                sb.append('_').append(Integer.toHexString(c));
            }
        }
        // Control characters and other whitespace are already escaped, so trim only strips leading
        // and trailing spaces.
        String id = sb.toString().trim();
        // An empty identifier becomes "_". ".x" becomes "_.x", so the folder name is never empty
        // and never starts with a dot.
        if (id.isEmpty() || id.startsWith(".")) {
            id = "_" + id;
        }
        return ConnectionIdentifiers.createIdentifier(id);
    }

    /** Writes every file of the definition into its connection folder. */
    public void storeConnection(final ConnectionDefinition definition) throws StoreException {
        // The definition decides which files it writes, through storeObject and storeFile.
        definition.write(this);
    }

    /** Writes one file of a connection, creating its folder when needed. */
    public <T> void storeObject(final Connections.Identifier identifier, final String fileName, final T object,
            final ObjectWriter<? super T> writer) throws StoreException {
        final Path dir = getConnectionDirectory(identifier);
        final Path target = dir.resolve(fileName);
        try {
            Files.createDirectories(dir);
            // The file is written to a temp file in the same folder, then moved over the target. A
            // failed write leaves the old file as it was.
            final Path tmp = Files.createTempFile(dir, fileName, ".tmp");
            try {
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    writer.write(object, out);
                }
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp file is gone and this does nothing. After a
                // failure it removes the partial temp file.
                Files.deleteIfExists(tmp);
            }
        } catch (IOException e) {
            throw new StoreException("Unable to write " + target + ": " + e.getLocalizedMessage(), e);
        }
    }

    /** Copies a file into a connection's folder (nothing to do when it is already there). */
    public void storeFile(final Connections.Identifier identifier, final String fileName, final Path source)
            throws StoreException {
        final Path dir = getConnectionDirectory(identifier);
        final Path target = dir.resolve(fileName);
        try {
            Files.createDirectories(dir);
            // The exists check comes first because isSameFile throws when the target is missing.
            // Re-storing a file loaded from this folder copies nothing.
            if (Files.exists(target) && Files.isSameFile(source, target)) {
                return;
            }
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new StoreException("Unable to copy " + source + " to " + target + ": " + e.getLocalizedMessage(), e);
        }
    }

    /** Removes every saved connection with this name; returns whether any was removed. */
    public boolean deleteConnection(final String name) throws StoreException {
        boolean deleted = false;
        // Every folder with this name is removed, not just the first.
        for (String dir : listConnectionDirectories()) {
            if (Objects.equals(loadConnectionReference(dir).getConnectionName(), name)) {
                deleteDirectory(getConnectionsPath().resolve(dir));
                deleted = true;
            }
        }
        return deleted;
    }

    /** Removes the saved connection with this identifier. */
    public void deleteConnection(final Connections.Identifier identifier) throws StoreException {
        // A missing folder is a no-op.
        deleteDirectory(getConnectionDirectory(identifier));
    }

    /**
     * Gives the connection of the old name the new name: its folder moves to the identifier of
     * the new name and its {@code dbtools.properties} takes the new name.
     */
    public void renameConnection(final String oldName, final String newName) throws StoreException {
        final ConnectionReference ref = findConnectionByName(oldName)
                .orElseThrow(() -> new StoreException("No such connection: " + oldName));
        // Renaming to the same name skips this check; the check would otherwise find the
        // connection itself.
        if (!Objects.equals(oldName, newName) && connectionExists(newName)) {
            throw new StoreException("A connection named " + newName + " already exists");
        }
        Connections.Identifier newId = createIdentifier(newName);
        final Path source = ref.getConnectionDirectory();
        Path target = getConnectionDirectory(newId);
        try {
            // The folder moves when the target is free. When the target is the same folder, the
            // move is skipped.
            if (!Files.exists(target) || Files.isSameFile(source, target)) {
                if (!source.equals(target)) {
                    // No REPLACE_EXISTING: if the target appears in the meantime the move fails
                    // and a StoreException is thrown.
                    Files.move(source, target);
                }
            } else {
                // the new name's folder is taken by something else: keep the old folder
                newId = ref.getConnectionIdentifier();
                target = source;
            }
        } catch (IOException e) {
            throw new StoreException("Unable to rename " + oldName + " to " + newName + ": " + e.getLocalizedMessage(), e);
        }
        // The properties are read again from the final folder, and only the name is changed.
        final ConfigurationProperties props = loadProperties(target.resolve(DBTOOLS_PROPERTIES))
                .withProperty(PropertyNames.NAME, newName);
        // When the old folder was kept, newId is the old identifier, so the file goes back to the
        // folder it was read from.
        storeObject(newId, DBTOOLS_PROPERTIES, props, ConnectionDefinition::outputProperties);
    }

    /**
     * Files are deleted first and each folder after its contents, because a non-empty folder
     * cannot be deleted. Any failure stops the walk and may leave part of the tree. walkFileTree
     * does not follow links by default, so a link is removed, not its target.
     */
    private static void deleteDirectory(final Path dir) throws StoreException {
        if (!Files.exists(dir)) {
            return;
        }
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
                    // If a folder could not be listed, the walk stops instead of deleting a folder
                    // it did not empty.
                    if (exc != null) {
                        throw exc;
                    }
                    Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new StoreException("Unable to delete " + dir + ": " + e.getLocalizedMessage(), e);
        }
    }
}
