/*
 * Holds an ordered, read-only list of sections and renders them as one block of text.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Structured result produced by the SCHEMA_INFO command.
 */
public final class SchemaInfoResult {

    private final List<SchemaInfoSection> sections;

    /**
     * The given list is copied with null entries dropped, and a null list gives an empty result.
     * Later changes to the caller's list do not affect this object.
     */
    public SchemaInfoResult(final List<SchemaInfoSection> sections) {
        final List<SchemaInfoSection> effectiveSections = new ArrayList<>();
        if (sections != null) {
            for (final SchemaInfoSection section : sections) {
                if (section != null) {
                    effectiveSections.add(section);
                }
            }
        }
        this.sections = Collections.unmodifiableList(effectiveSections);
    }

    public List<SchemaInfoSection> getSections() {
        return sections;
    }

    public boolean isEmpty() {
        return sections.isEmpty();
    }

    /**
     * Section texts are joined with no separator, since each section's text already ends with a
     * newline.
     */
    public String toText() {
        final StringBuilder text = new StringBuilder();
        for (final SchemaInfoSection section : sections) {
            text.append(section.toText());
        }
        return text.toString();
    }
}
