// Stand-in for the rule engine utilities' database object name rules.
package oracle.arbori.util;

/** Oracle name rules: unquoted names are case-insensitive (stored upper case), quoted ones exact. */
public class DbObjNames {
    private DbObjNames() {
    }

    /**
     * The name as the dictionary stores it: a double quoted name without its quotes, any other
     * name in upper case.
     */
    public static String handleMixedCase(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (2 <= n.length() && n.startsWith("\"") && n.endsWith("\"")) {
            return n.substring(1, n.length() - 1).replace("\"\"", "\"");
        }
        return n.toUpperCase();
    }

    /**
     * The name as it must be written in SQL: names that are not plain upper case identifiers are
     * double quoted; already quoted names stay as they are.
     */
    public static String addDoubleQuote(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        if (2 <= name.length() && name.startsWith("\"") && name.endsWith("\"")) {
            return name;
        }
        if (isPlain(name)) {
            return name;
        }
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static boolean isPlain(String name) {
        if (!Character.isLetter(name.charAt(0)) || !Character.isUpperCase(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(Character.isDigit(c) || c == '_' || c == '$' || c == '#' || (Character.isLetter(c) && Character.isUpperCase(c)))) {
                return false;
            }
        }
        return true;
    }
}
