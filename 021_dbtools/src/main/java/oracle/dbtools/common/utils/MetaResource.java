package oracle.dbtools.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A resource named by its path inside a class loader, e.g. a query XML file shipped with an
 * extension.
 */
public class MetaResource {
    private final ClassLoader classLoader;
    private final String path;

    public MetaResource(ClassLoader classLoader, String path) {
        // A null loader falls back to the one that loaded this class, so toURL and openStream
        // never call into a null loader.
        this.classLoader = classLoader != null ? classLoader : MetaResource.class.getClassLoader();
        // ClassLoader resource names carry no leading "/". Only one slash is stripped: "/a/b.xml"
        // becomes "a/b.xml".
        this.path = path != null && path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /** The resource path, without a leading "/". */
    public String getPath() {
        return path;
    }

    /** The resource's URL, or null when the class loader does not have it. */
    public URL toURL() {
        return path == null ? null : classLoader.getResource(path);
    }

    public URL getURL() {
        return toURL();
    }

    public boolean exists() {
        return toURL() != null;
    }

    /**
     * @throws IOException when the resource is missing or cannot be read
     */
    public InputStream openStream() throws IOException {
        // A null path gives the same IOException as a missing resource.
        InputStream in = path == null ? null : classLoader.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Resource not found: " + path); //$NON-NLS-1$
        }
        return in;
    }

    @Override
    public String toString() {
        return path;
    }
}
