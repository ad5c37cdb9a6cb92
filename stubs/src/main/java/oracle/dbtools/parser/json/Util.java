// Stand-in for the parser library's JSON text helpers.
package oracle.dbtools.parser.json;

/** JSON text helpers. */
public class Util {
    private Util() {
    }

    /** Escapes the text for use inside a JSON string literal. */
    public static String sugarcoatText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"':
                ret.append("\\\"");
                break;
            case '\\':
                ret.append("\\\\");
                break;
            case '\n':
                ret.append("\\n");
                break;
            case '\r':
                ret.append("\\r");
                break;
            case '\t':
                ret.append("\\t");
                break;
            case '\b':
                ret.append("\\b");
                break;
            case '\f':
                ret.append("\\f");
                break;
            default:
                if (c < 0x20) {
                    ret.append(String.format("\\u%04x", (int) c));
                } else {
                    ret.append(c);
                }
            }
        }
        return ret.toString();
    }
}
