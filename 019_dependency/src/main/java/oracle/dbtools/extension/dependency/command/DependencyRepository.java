/*
 * Turns user input into exactly one database object and then into dependency rows. resolve splits
 * the input into owner and name, normalizes both with DbObjNames, queries the dictionary, falls
 * back to PUBLIC synonyms, filters by the optional type and insists on a single match. find then
 * runs the upstream or downstream query for that object, and writeTable formats the rows for the
 * terminal. Every query text comes from DependencyQueries and goes through
 * DictionaryViews.translate before it is prepared. Lookup failures surface as SQLException
 * carrying a localized message.
 */
package oracle.dbtools.extension.dependency.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.arbori.util.DbObjNames;
import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.print.FormattedTable;
import oracle.dbtools.util.print.PrintTheme;
import oracle.dbtools.util.print.TerminalTableFormatter;

/** Resolves an object and retrieves the dependency graph. */
final class DependencyRepository {
    private DependencyRepository() {
    }

    /** Resolves the object name, falling back to public synonyms. */
    static DependencyObject resolve(Connection conn, String input,
            String requestedType) throws SQLException {
        if (input == null) {
            // Null means neither the target parameter nor the object option was given, so the
            // message is formatted with an empty name.
            throw new SQLException(DependencyMessages.format(DependencyMessages.NO_OBJECT, ""));
        }
        String[] parts = splitObjectName(input);
        // An unqualified name defaults to the connection's current schema before mixed-case
        // handling.
        String owner = parts[0] == null ? conn.getSchema() : parts[0];

        owner = DbObjNames.handleMixedCase(owner);
        String name = DbObjNames.handleMixedCase(parts[1]);

        List<DependencyObject> candidates = findObjects(conn, owner, name);
        // The synonym fallback runs only when nothing was found and the owner was implicit or
        // PUBLIC. An unqualified name missing from the current schema is retried against public
        // synonyms, while an explicit owner such as HR with no match never is.
        if (candidates.isEmpty() && (parts[0] == null || "PUBLIC".equalsIgnoreCase(owner))) {
            candidates = findPublicSynonyms(conn, name);
        }

        List<DependencyObject> filtered = new ArrayList<>();
        for (DependencyObject candidate : candidates) {
            // The type comparison ignores case; with no requested type every candidate is kept.
            if (requestedType != null && !requestedType.equalsIgnoreCase(candidate.type())) {
                continue;
            }
            filtered.add(candidate);
        }

        if (filtered.isEmpty()) {
            throw noObject(input, requestedType);
        }
        // The error lists each distinct type once, in result order, e.g. "PACKAGE, PACKAGE BODY",
        // so the user can narrow the lookup with the type option.
        if (filtered.size() > 1) {
            Set<String> types = new LinkedHashSet<>();
            for (DependencyObject candidate : filtered) {
                types.add(candidate.type());
            }
            throw new SQLException(
                    DependencyMessages.format(DependencyMessages.AMBIGUOUS_OBJECT, input, String.join(", ", types)));
        }
        return filtered.get(0);
    }

    /** Executes an ordinary OWNER/NAME bind dictionary query. */
    private static List<DependencyObject> findObjects(Connection conn, String owner, String name)
            throws SQLException {
        // The two findObjects callers differ only in query id and owner bind; PUBLIC is fixed as
        // the owner for synonyms.
        String sql = new DictionaryViews(conn)
                .translate(DependencyQueries.getSql(DependencyQueries.OBJECTS, conn));
        return findObjects(conn, sql, owner, name);
    }

    /** Fallback query for PUBLIC synonyms. */
    private static List<DependencyObject> findPublicSynonyms(Connection conn, String name)
            throws SQLException {
        String sql = new DictionaryViews(conn)
                .translate(DependencyQueries.getSql(DependencyQueries.SYNONYMS, conn));
        return findObjects(conn, sql, "PUBLIC", name);
    }

    /** Shared bind execution and row mapping to the DependencyObject model. */
    private static List<DependencyObject> findObjects(Connection conn, String sql, String owner, String name)
            throws SQLException {
        List<DependencyObject> objects = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            // Both queries bind owner first and name second, and must return owner, object_name
            // and object_type columns.
            statement.setString(1, owner);
            statement.setString(2, name);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    objects.add(new DependencyObject(result.getString("owner"),
                            result.getString("object_name"), result.getString("object_type")));
                }
            }
        }
        return objects;
    }

    /** Returns the correct not-found message for typed and untyped resolution. */
    private static SQLException noObject(String input, String requestedType) {
        // NO_TYPED_OBJECT takes the type before the input, and NO_OBJECT takes the input alone.
        return requestedType == null ? new SQLException(DependencyMessages.format(DependencyMessages.NO_OBJECT, input))
                : new SQLException(DependencyMessages.format(DependencyMessages.NO_TYPED_OBJECT, requestedType, input));
    }

    /** Downstream uses the downstream query; everything else uses upstream. */
    static List<DependencyRow> find(Connection conn, DependencyObject root,
            String direction) throws SQLException {
        // Any direction other than DOWNSTREAM, including null, selects the upstream query.
        String query = "DOWNSTREAM".equalsIgnoreCase(direction) ? DependencyQueries.DOWNSTREAM
                : DependencyQueries.UPSTREAM;
        String sql = new DictionaryViews(conn)
                .translate(DependencyQueries.getSql(query, conn));

        List<DependencyRow> rows = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            // Both recursive queries bind the root's owner, name and type, in that order.
            statement.setString(1, root.owner());
            statement.setString(2, root.name());
            statement.setString(3, root.type());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // Each row carries parent_ and object_ column groups; cycle is true only when
                    // the column equals 1, so 0 or SQL NULL (read as 0) give false.
                    rows.add(new DependencyRow(result.getInt("depth"),
                            object(result, "parent_"), object(result, "object_"),
                            result.getString("dependency_type"),
                            result.getString("referenced_link_name"),
                            result.getInt("cycle") == 1));
                }
            }
        }
        return rows;
    }

    static void writeTable(ScriptRunnerContext ctx, List<DependencyRow> rows) {
        List<List<String>> table = new ArrayList<>();
        // The first list is the header; each later row fills the same six columns, with a null
        // link name shown as an empty cell.
        table.add(List.of("DEPTH", "PARENT_OBJECT", "OBJECT", "DEPENDENCY_TYPE",
                "REFERENCED_LINK_NAME", "CYCLE"));
        for (DependencyRow row : rows) {
            table.add(List.of(String.valueOf(row.depth()), row.parent().displayName(),
                    row.object().displayName(), row.dependencyType(),
                    row.referencedLinkName() == null ? "" : row.referencedLinkName(),
                    String.valueOf(row.cycle())));
        }

        // The printtheme context property selects the theme, and the default theme is used when it
        // is unset.
        String themeProperty = (String) ctx.getProperty("printtheme");
        PrintTheme theme = themeProperty == null ? PrintTheme.getDefault()
                : PrintTheme.getTheme(themeProperty);
        // Without a console reader the table is laid out for 120 columns.
        int terminalWidth = ctx.getSQLPlusConsoleReader() == null ? 120
                : ctx.getSQLPlusConsoleReader().getWidth();
        TerminalTableFormatter formatter = new TerminalTableFormatter(table, theme, true, terminalWidth);
        FormattedTable formattedTable = formatter.format();
        ctx.writeln(formatter.renderToString(formattedTable));
    }

    /** Converts a recursive SQL row into an Oracle object using the given prefix. */
    private static DependencyObject object(ResultSet result, String prefix)
            throws SQLException {
        return new DependencyObject(result.getString(prefix + "owner"),
                result.getString(prefix + "name"), result.getString(prefix + "type"));
    }

    /** Splits owner.name while ignoring dots inside double quotes. */
    private static String[] splitObjectName(String input) throws SQLException {
        // Quote characters toggle the quoted state, so only dots outside quotes count. For
        // "HR"."A.B" the separator is 4, and both parts keep their quotes: "HR" and "A.B".
        int separator = -1;
        boolean quoted = false;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '"') {
                quoted = !quoted;
            } else if (input.charAt(i) == '.' && !quoted) {
                // A second unquoted dot, as in a.b.c, is rejected.
                if (separator >= 0) {
                    throw new SQLException(DependencyMessages.format(DependencyMessages.NO_OBJECT, input));
                }
                separator = i;
            }
        }
        // An unbalanced quote or blank input is rejected with the same NO_OBJECT message.
        if (quoted || input.isBlank()) {
            throw new SQLException(DependencyMessages.format(DependencyMessages.NO_OBJECT, input));
        }
        // A null owner slot tells resolve that no owner was typed.
        return separator < 0 ? new String[] { null, input }
                : new String[] { input.substring(0, separator), input.substring(separator + 1) };
    }
}
