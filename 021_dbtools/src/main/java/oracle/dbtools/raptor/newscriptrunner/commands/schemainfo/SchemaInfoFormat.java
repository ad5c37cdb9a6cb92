/*
 * Maps a user-supplied format name to a constant case-insensitively. Null, blank or unknown text
 * gives TABLE.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import java.util.Locale;

/**
 * Output format requested for a SCHEMA_INFO response.
 */
public enum SchemaInfoFormat {
    TABLE,
    CSV;

    public static SchemaInfoFormat parse(final String format) {
        if (format == null || format.isBlank()) {
            return TABLE;
        }
        try {
            // Locale.ROOT keeps the uppercasing independent of the default locale. For example,
            // "csv" gives CSV, while "json" throws inside valueOf and falls back to TABLE.
            return SchemaInfoFormat.valueOf(format.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return TABLE;
        }
    }
}
