// Stand-in for the maker's secret factory (oracle.dbtools.core.secrets.Secrets).
package oracle.dbtools.core.secrets;

/**
 * Creates {@link TextSecret}s.
 */
public final class Secrets {
    private static final Secrets INSTANCE = new Secrets();

    private Secrets() {
    }

    public static Secrets instance() {
        return INSTANCE;
    }

    /**
     * Wraps the characters; with {@code copy} false the secret takes over the caller's array
     * (and wipes it on close), with {@code copy} true it keeps its own copy. Null gives the
     * absent secret.
     */
    public TextSecret of(char[] chars, boolean copy) {
        if (chars == null) {
            return TextSecret.none();
        }
        return new TextSecret(copy ? chars.clone() : chars);
    }
}
