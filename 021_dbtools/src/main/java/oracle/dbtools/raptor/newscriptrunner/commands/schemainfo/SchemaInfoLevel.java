/*
 * Maps a level name to a constant case-insensitively. Null, blank or unknown text gives BRIEF.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import java.util.Locale;

/**
 * Detail level requested for a schema information lookup.
 */
public enum SchemaInfoLevel {
    BRIEF,
    DETAILED,
    OVERVIEW,
    TABLE_DETAILS;

    public static SchemaInfoLevel parse(final String level) {
        if (level == null || level.isBlank()) {
            return BRIEF;
        }
        try {
            // Only the exact underscore spelling matches. For example, "table_details" gives
            // TABLE_DETAILS, while "table-details" falls back to BRIEF.
            return SchemaInfoLevel.valueOf(level.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BRIEF;
        }
    }
}
