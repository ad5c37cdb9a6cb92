/*
 * Supplies completion candidates for the object option. Without a type option it delegates to the
 * stock ObjectCompleter. With one, it queries the dictionary for objects of that type whose names
 * start with the typed prefix, in the owner written before the last dot or else in the
 * connection's current schema. Any owner part the user typed is kept on each returned item, and a
 * SQL error yields an empty list.
 */
package oracle.dbtools.extension.dependency.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.ObjectCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

final class DependencyObjectCompleter implements SemanticCompleter {
    /**
     * One delegate, reused for every call that has no type filter.
     */
    private final ObjectCompleter objectCompleter = new ObjectCompleter();

    @Override
    public List<CompletionItem> complete(String textToComplete, ScriptRunnerContext ctx,
            Map<String, Object> transformedOptionsMap) {
        // The options map is keyed by the symbol's string form, hence TYPE.toString().
        Object objectType = transformedOptionsMap.get(DependencySymbols.TYPE.toString());
        if (objectType == null) {
            return objectCompleter.complete(textToComplete, ctx, transformedOptionsMap);
        }

        // with a type given, complete only objects of that type, optionally owner-qualified
        int separator = textToComplete.lastIndexOf('.');
        try {
            Connection connection = ctx.getCurrentConnection();
            // For "hr.emp" the separator is 2, so owner is "hr", objectPrefix is "emp" and
            // completedPrefix is "hr."; for "emp", owner is the current schema and completedPrefix
            // is empty.
            String owner = separator < 0 ? connection.getSchema() : textToComplete.substring(0, separator);
            String objectPrefix = separator < 0 ? textToComplete : textToComplete.substring(separator + 1);
            String completedPrefix = separator < 0 ? "" : textToComplete.substring(0, separator + 1);
            String sql = new DictionaryViews(connection)
                    .translate(DependencyQueries.getSql(DependencyQueries.OBJECTS_BY_TYPE, connection));
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // All three binds are uppercased, and the name prefix gets a trailing % wildcard.
                statement.setString(1, owner.toUpperCase());
                statement.setString(2, objectType.toString().toUpperCase());
                statement.setString(3, objectPrefix.toUpperCase() + '%');
                try (ResultSet result = statement.executeQuery()) {
                    List<CompletionItem> items = new ArrayList<>();
                    while (result.next()) {
                        items.add(new CompletionItem(completedPrefix + result.getString(1)));
                    }
                    return items;
                }
            }
        } catch (SQLException ignored) {
            // Completion swallows query errors and simply offers nothing.
            return List.of();
        }
    }
}
