package oracle.dbtools.common.utils;

import java.util.Locale;

/**
 * Which operating system the shell runs on.
 */
public final class PlatformUtils {
    /**
     * Read once when the class loads. A missing property gives "", so all three checks are false.
     * Locale.US keeps the lowercasing independent of the default locale.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.US); //$NON-NLS-1$ //$NON-NLS-2$

    private PlatformUtils() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows"); //$NON-NLS-1$
    }

    public static boolean isMac() {
        return OS.startsWith("mac"); //$NON-NLS-1$
    }

    public static boolean isLinux() {
        return OS.startsWith("linux"); //$NON-NLS-1$
    }
}
