package oracle.dbtools.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import oracle.dbtools.raptor.newscriptrunner.ProviderForSQLPATH;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * File helpers that know about the shell's working directory (changed by {@code cd}), its
 * SQLPATH and scripts given as URLs.
 */
public final class FileUtils {
    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    /** Context property holding the directory set by the cd command. */
    private static final String CD_PROPERTY = "script.runner.cd_command"; //$NON-NLS-1$

    private FileUtils() {
    }

    /**
     * The shell's working directory: the one set by {@code cd} in this context, otherwise the
     * process's own.
     */
    public static String getCWD(ScriptRunnerContext ctx) {
        // A null context or an empty cd value falls back to user.dir.
        if (ctx != null) {
            Object cd = ctx.getProperty(CD_PROPERTY);
            if (cd != null && !cd.toString().isEmpty()) {
                return cd.toString();
            }
        }
        return System.getProperty("user.dir"); //$NON-NLS-1$
    }

    /** True for text starting (ignoring case) with http:, https: or ftp:. */
    public static boolean startsWithHttpOrFtp(String s) {
        if (s == null) {
            return false;
        }
        // Leading white space is ignored. Locale.US keeps lower-casing independent of the default
        // locale.
        String l = s.trim().toLowerCase(Locale.US);
        return l.startsWith("http:") || l.startsWith("https:") || l.startsWith("ftp:"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** A {@code file:} URL turned into a plain decoded path; anything else is returned as is. */
    public static String decodeIfFile(String ref) {
        if (ref == null || !ref.regionMatches(true, 0, "file:", 0, 5)) { //$NON-NLS-1$
            return ref;
        }
        try {
            // Going through a URI decodes escapes and turns the URL into a path for this platform.
            return Paths.get(new URI(ref)).toString();
        } catch (URISyntaxException | IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
            try {
                String s = URLDecoder.decode(ref.substring(5), StandardCharsets.UTF_8.name());
                while (s.startsWith("//")) { //$NON-NLS-1$
                    s = s.substring(1);
                }
                return s;
            } catch (UnsupportedEncodingException | IllegalArgumentException e2) {
                return ref;
            }
        }
    }

    /** The directory part of a file URL (or of any URL's path), without the trailing separator. */
    public static String getDirFromFileURL(URL url) throws IOException {
        if (url == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(url.getProtocol())) { //$NON-NLS-1$
            File f;
            try {
                // Used when File(URI) rejects the URL: the decoded path is taken instead.
                f = new File(url.toURI());
            } catch (URISyntaxException | IllegalArgumentException e) {
                f = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8.name()));
            }
            // A directory is its own result; otherwise the parent is used. A path with no parent
            // throws.
            File dir = f.isDirectory() ? f : f.getParentFile();
            if (dir == null) {
                throw new IOException("No directory in " + url); //$NON-NLS-1$
            }
            return dir.getPath();
        }
        String s = url.toString();
        int slash = s.lastIndexOf('/');
        return slash > 0 ? s.substring(0, slash) : s;
    }

    /**
     * The file named relative to the working directory ({@code ~} means the home folder); an
     * absolute name is kept.
     */
    public static Path getContextFile(ScriptRunnerContext ctx, String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        // Only ~ alone or followed by a separator means the home folder; "~user" stays a plain
        // name.
        if (n.equals("~") || n.startsWith("~/") || n.startsWith("~" + File.separator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            n = System.getProperty("user.home") + n.substring(1); //$NON-NLS-1$
        }
        Path p = Paths.get(n);
        // Relative names resolve against the cd directory, and normalize removes . and .. steps.
        return p.isAbsolute() ? p.normalize() : Paths.get(getCWD(ctx)).resolve(p).normalize();
    }

    /**
     * Where to write a file: the name in the working directory, its parent folders created; an
     * existing file is reused.
     */
    public static Path getNewOrExistingPath(ScriptRunnerContext ctx, String name) {
        Path p = getContextFile(ctx, name);
        // A failure to create the folders is only logged, and the path is returned either way.
        if (p != null && p.getParent() != null && !Files.exists(p.getParent())) {
            try {
                Files.createDirectories(p.getParent());
            } catch (IOException e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }
        }
        return p;
    }

    /**
     * A connection to a script or file: a URL as it stands, or a file name resolved in the working
     * directory. Nothing is read yet, so a missing file shows only when the stream is opened;
     * null only for a null name or one that is no path at all.
     */
    public static URLConnection getFile(ScriptRunnerContext ctx, String name) {
        if (name == null) {
            return null;
        }
        try {
            URL url;
            // Text starting with a URL scheme is used as given; anything else is a file name in
            // the working directory.
            if (startsWithHttpOrFtp(name) || name.regionMatches(true, 0, "file:", 0, 5) //$NON-NLS-1$
                    || name.regionMatches(true, 0, "jar:", 0, 4)) { //$NON-NLS-1$
                url = new URL(name.trim());
            } else {
                url = getContextFile(ctx, name).toUri().toURL();
            }
            return url.openConnection();
        } catch (IOException | InvalidPathException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
            try {
                // reading it then fails with the file's own error
                return new File(name).toURI().toURL().openConnection();
            } catch (IOException | RuntimeException e2) {
                return null;
            }
        }
    }

    /** True when the URL answers with content (the context is kept for callers that pass one). */
    public static boolean haveIBytes(String url, ScriptRunnerContext ctx) {
        return haveIBytesRaw(url);
    }

    /** True when the URL can be opened and gives at least one byte. */
    public static boolean haveIBytesRaw(String url) {
        if (url == null) {
            return false;
        }
        try {
            URLConnection c = new URL(url.trim()).openConnection();
            // Ten seconds each for connect and read, so an unreachable host ends in false instead
            // of hanging.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (c instanceof HttpURLConnection) {
                // HTTP 400 and above counts as no content, without reading the body.
                int code = ((HttpURLConnection) c).getResponseCode();
                if (code >= 400) {
                    return false;
                }
            }
            try (InputStream in = c.getInputStream()) {
                // One byte is enough; an empty resource gives false.
                return in.read() != -1;
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** True when the file is directly in the working directory. */
    public static boolean isFileOnCWD(File file, ScriptRunnerContext ctx) {
        if (file == null) {
            return false;
        }
        // The file's canonical parent must equal the directory, so files in subfolders do not
        // count.
        return sameDir(file, new File(getCWD(ctx)));
    }

    /**
     * True when the file is directly in one of the SQLPATH folders (from the SQLPATH provider,
     * or else the SQLPATH environment variable).
     */
    public static boolean isFileOnSQLPATH(File file, ScriptRunnerContext ctx) {
        if (file == null) {
            return false;
        }
        for (String dir : getSQLPATH()) {
            // An empty entry would resolve to the current directory, so it is skipped.
            if (!dir.isEmpty() && sameDir(file, new File(dir))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getSQLPATH() {
        // The provider's list is used whenever it gives one; the environment variable is read only
        // otherwise.
        ProviderForSQLPATH provider = SQLPLUSUtil.getSqlpathProvider();
        if (provider != null && provider.getSQLPATH() != null) {
            return provider.getSQLPATH();
        }
        String env = System.getenv("SQLPATH"); //$NON-NLS-1$
        if (env == null || env.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> dirs = new ArrayList<>();
        // Entries are split on the platform's path separator, ':' or ';'.
        Collections.addAll(dirs, env.split(File.pathSeparator));
        return dirs;
    }

    private static boolean sameDir(File file, File dir) {
        try {
            // Canonical forms resolve links and relative steps before comparing. An I/O error
            // counts as a mismatch.
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The resources with the extension found under a class-path folder such as
     * {@code META-INF/reports/oracle/}, searched recursively in folders and jars.
     */
    public static List<Path> getFilesInPackage(String packagePath, String extension) {
        // Never null; the list is empty when nothing is found or every lookup fails.
        List<Path> found = new ArrayList<>();
        // ClassLoader.getResources takes names without a leading slash.
        String pkg = packagePath.startsWith("/") ? packagePath.substring(1) : packagePath; //$NON-NLS-1$
        String suffix = extension.startsWith(".") ? extension : "." + extension; //$NON-NLS-1$ //$NON-NLS-2$
        // The thread's context loader comes first, so resources visible to the caller are found.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = FileUtils.class.getClassLoader();
        }
        try {
            Enumeration<URL> roots = cl.getResources(pkg);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                try {
                    URI uri = root.toURI();
                    Path dir;
                    if ("jar".equals(uri.getScheme())) { //$NON-NLS-1$
                        FileSystem fs;
                        try {
                            // A jar can be open as only one file system at a time, so an already
                            // open one is reused. File systems are not closed here, so the paths
                            // returned stay readable.
                            fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
                        } catch (FileSystemAlreadyExistsException e) {
                            fs = FileSystems.getFileSystem(uri);
                        }
                        dir = fs.getPath(pkg);
                    } else {
                        dir = Paths.get(uri);
                    }
                    try (Stream<Path> s = Files.walk(dir)) {
                        // The suffix test is case sensitive, and folders whose names end with the
                        // suffix are left out.
                        s.filter(p -> p.toString().endsWith(suffix) && Files.isRegularFile(p)).forEach(found::add);
                    }
                } catch (URISyntaxException | IOException | RuntimeException e) {
                    LOGGER.log(Level.FINE, e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
        return found;
    }

    /** A file URL for the path, or null. */
    static URL toURL(Path p) {
        try {
            return p.toUri().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
