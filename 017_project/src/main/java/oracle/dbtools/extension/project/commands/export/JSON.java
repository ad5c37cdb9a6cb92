package oracle.dbtools.extension.project.commands.export;

/**
 * JSON text helpers for the snapshot trailer that export appends to each source file.
 */
public class JSON {

    private JSON() {
    }

    /**
     * Escapes text for use inside a JSON string literal (quotes, backslashes and control
     * characters), so the trailer stays one line; null gives "".
     */
    public static String escapeString(String text) {
        if (text == null) {
            return "";
        }
        // Leaves room for a few escapes beyond the input length; the builder grows if more are
        // needed.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
