// Stand-in for the maker's password holder (oracle.dbtools.core.secrets.TextSecret).
package oracle.dbtools.core.secrets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Holds a secret as characters that are never turned into a String unless a caller maps them so;
 * closing wipes the characters. An absent secret ({@link #none()}) holds nothing.
 */
public final class TextSecret implements AutoCloseable {
    private static final TextSecret NONE = new TextSecret(null);

    private char[] chars;

    TextSecret(char[] chars) {
        this.chars = chars;
    }

    /** The absent secret. */
    public static TextSecret none() {
        return NONE;
    }

    /** A secret decoded (UTF-8) from the given binary secret. */
    public static TextSecret of(BinarySecret secret) {
        if (secret == null || !secret.isPresent()) {
            return none();
        }
        byte[] bytes = secret.toByteArray();
        try {
            CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
            char[] out = Arrays.copyOfRange(cb.array(), cb.position(), cb.limit());
            Arrays.fill(cb.array(), '\0');
            return new TextSecret(out);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /** An independent copy, so closing one leaves the other intact; null gives the absent secret. */
    public static TextSecret copyOf(TextSecret other) {
        if (other == null || other.chars == null) {
            return none();
        }
        return new TextSecret(other.chars.clone());
    }

    /** Overwrites the array with zero characters; null is ignored. */
    public static void erase(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    public boolean isPresent() {
        return chars != null;
    }

    /**
     * Hands the characters to the function and returns its result; the function must not keep
     * the array. An absent secret gives the function null.
     */
    public <T> T map(Function<char[], T> function) {
        return function.apply(chars);
    }

    /** Like {@link #map} but uses the supplier when the secret is absent. */
    public <T> T mapOrElse(Function<char[], T> function, Supplier<T> orElse) {
        return chars == null ? orElse.get() : function.apply(chars);
    }

    /** The secret as UTF-8 bytes in a binary secret. */
    public BinarySecret asSecret() {
        if (chars == null) {
            return BinarySecret.of(null);
        }
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] out = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
        Arrays.fill(bb.array(), (byte) 0);
        return BinarySecret.of(out);
    }

    @Override
    public void close() {
        if (this != NONE) {
            erase(chars);
            chars = null;
        }
    }

    @Override
    public String toString() {
        return chars == null ? "" : "*****";
    }
}
