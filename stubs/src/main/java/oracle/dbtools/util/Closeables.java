// Stand-in for the maker's quiet close helper (oracle.dbtools.util.Closeables).
package oracle.dbtools.util;

/** Closes resources, logging instead of throwing. */
public final class Closeables {
    private Closeables() {
    }

    public static void close(AutoCloseable... resources) {
        if (resources == null) {
            return;
        }
        for (AutoCloseable c : resources) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    Logger.ignore(Closeables.class, e);
                }
            }
        }
    }
}
