/*
 * Implements SHOW ERRORS as a show command: handleShow passes the raw command to identifyErrors,
 * which parses the object type and an optionally owner-qualified name, queries the error view with
 * bind variables and prints a LINE/COL and ERROR table. Without a type and name it reruns itself
 * with a type and name kept in two context properties. identifyErrors is public and can run
 * without printing, so a caller can just test whether an object has errors.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

/**
 * SHOW ERRORS [type [schema.]name]: the compilation errors of a stored object, read from
 * USER_ERRORS (or ALL_ERRORS when a schema is named).
 */
public class ShowErrors implements IShowCommand {

    /**
     * Every abbreviation from ERR to ERRORS is listed; getShowAliases returns this array itself.
     */
    private static final String[] ALIASES = new String[] { "err", "erro", "error", "errors" };

    @Override
    public String[] getShowAliases() {
        return ALIASES;
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // The result is not used: the show is always handled, writing the errors, No errors., or
        // the SQL error.
        identifyErrors(conn, ctx, cmd.getSql(), true);
        return true;
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public boolean inShowAll() {
        return false;
    }

    /**
     * Looks up the errors named by a "show err[ors] type [schema.]name" command. Returns true when
     * the object has errors; they are written to the context only when print is true. A command
     * without type and name uses the object last compiled with errors.
     */
    public boolean identifyErrors(Connection conn, ScriptRunnerContext ctx, String showErrCmd, boolean print) {
        // Without a connection or command nothing is written, even when print is true.
        if (conn == null || showErrCmd == null) {
            return false;
        }
        // Trailing semicolons are removed and words split on any whitespace, so show errors
        // package body hr.emp_pkg; gives five words.
        String[] words = showErrCmd.trim().replaceAll(";+$", "").trim().split("\\s+");
        // "show err[ors]" then the type (one or two words) and the name last.
        if (words.length < 4) {
            // Fewer than four words means the type or name is missing; the type and name stored
            // under these properties are then turned into a full command and run through the same
            // path.
            Object lastType = ctx.getProperty("sqldev.last.err.type");
            Object lastName = ctx.getProperty("sqldev.last.err.name");
            if (lastType == null || lastName == null) {
                if (print) {
                    ctx.write("No errors.\n");
                }
                return false;
            }
            return identifyErrors(conn, ctx, "show errors " + lastType + " " + lastName, print);
        }
        StringBuilder type = new StringBuilder();
        // Every word between the verb and the last one forms the type, so PACKAGE BODY works as
        // two words.
        for (int i = 2; i < words.length - 1; i++) {
            if (type.length() > 0) {
                type.append(' ');
            }
            type.append(words[i]);
        }
        // Underscores become spaces, so PACKAGE_BODY matches the PACKAGE BODY type too.
        String objectType = type.toString().replace('_', ' ').toUpperCase(Locale.ROOT);
        String fullName = words[words.length - 1];
        String owner = null;
        String name = fullName;
        int dot = indexOfUnquotedDot(fullName);
        // A dot at index 0 is not an owner separator, so .x is looked up whole as the name;
        // hr.emp_pkg gives owner HR and name EMP_PKG.
        if (dot > 0) {
            owner = normalize(fullName.substring(0, dot));
            name = fullName.substring(dot + 1);
        }
        name = normalize(name);

        List<String[]> errors = new ArrayList<>();
        // An owner switches to ALL_ERRORS with an OWNER filter; without one USER_ERRORS covers the
        // connected user's objects.
        String sql = owner == null
                ? "SELECT LINE, POSITION, TEXT FROM USER_ERRORS WHERE NAME = ? AND TYPE = ? ORDER BY SEQUENCE"
                : "SELECT LINE, POSITION, TEXT FROM ALL_ERRORS WHERE NAME = ? AND TYPE = ? AND OWNER = ? ORDER BY SEQUENCE";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, name);
            stmt.setString(2, objectType);
            if (owner != null) {
                stmt.setString(3, owner);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Line and position are joined as line/position, such as 12/5, in SEQUENCE
                    // order.
                    errors.add(new String[] { rs.getString(1) + "/" + rs.getString(2), rs.getString(3) });
                }
            }
        } catch (SQLException e) {
            if (print) {
                ctx.write(e.getLocalizedMessage() + "\n");
            }
            // A query failure writes the driver's message when printing and reports no errors to
            // the caller.
            return false;
        }
        if (print) {
            if (errors.isEmpty()) {
                ctx.write("No errors.\n");
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Errors for ").append(objectType).append(' ')
                        .append(owner != null ? owner + "." : "").append(name).append(":\n\n");
                // LINE/COL is padded to eight characters; a longer position pushes the error text
                // to the right.
                sb.append(String.format("%-8s %s%n", "LINE/COL", "ERROR"));
                sb.append(String.format("%-8s %s%n", "--------", "-----------------------------------------------------------------"));
                for (String[] error : errors) {
                    sb.append(String.format("%-8s %s%n", error[0], error[1] == null ? "" : error[1].trim()));
                }
                ctx.write(sb.toString());
            }
        }
        // True whenever rows were found, whether or not they were printed.
        return !errors.isEmpty();
    }

    private static int indexOfUnquotedDot(String text) {
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Double quotes toggle quoting so a dot inside a quoted part is skipped:
            // "my.schema".tab splits at index 11.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '.' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Quoted names keep their case; others are upper-cased as the dictionary stores them.
     */
    private static String normalize(String identifier) {
        String id = identifier.trim();
        // "Emp" keeps its case as Emp, while emp becomes EMP.
        if (id.length() >= 2 && id.startsWith("\"") && id.endsWith("\"")) {
            return id.substring(1, id.length() - 1);
        }
        return id.toUpperCase(Locale.ROOT);
    }
}
