package oracle.dbtools.extension.aienrichment.command;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * Identifiers for all commands and subcommands handled by the AI enrichment extension.
 *
 * <p>The enum constant names map to their command names by replacing underscores with hyphens,
 * so {@link #LIST_TABLES} becomes {@code list-tables}.</p>
 */
public enum EnrichCommandsEnum implements Id {
    /** Base annotation token: {@code annotation}. */
    ANNOTATION,
    /** Installs the {@code AI_ENRICHMENT} package: {@code annotation install}. */
    INSTALL,
    /** Checks the {@code AI_ENRICHMENT} package status: {@code annotation status}. */
    STATUS,
    /** Creates an annotation: {@code annotation annotate}. */
    ANNOTATE,
    /** Lists tables: {@code annotation list-tables}. */
    LIST_TABLES,
    /** Lists groups in the current database: {@code annotation list-groups}. */
    LIST_GROUPS,
    /** Creates a group in the current database: {@code annotation add-group}. */
    ADD_GROUP,
    /** Not registered as a subcommand. */
    EDIT_GROUP,
    /** Edits an annotation value: {@code annotation edit-annotation}. */
    EDIT_ANNOTATION,
    /** Drops a group from the current database: {@code annotation delete-group}. */
    DELETE_GROUP,
    /** Deletes a specific annotation of an object: {@code annotation delete-annotation}. */
    DELETE_ANNOTATION,
    /** Adds an object to a group: {@code annotation add-to-group}. */
    ADD_TO_GROUP,
    /** Removes an object from a group: {@code annotation remove-from-group}. */
    REMOVE_FROM_GROUP,
    /** Retrieves an annotation value: {@code annotation get-annotation}. */
    GET_ANNOTATION,
    /** Shows annotation statistics.
     * <p>Usage: {@code annotation stats}</p> */
    STATS,
    /** Lists the top tables ranked by number of inbound foreign-key references.
     * <p>Usage: {@code annotation most-referenced-tables}</p>
     * <p>Short forms: {@code annotation mrt}, {@code annotation top}</p>
     */
    MOST_REFERENCED_TABLES,
    /** Auto-annotates object descriptions: {@code annotation auto-annotate}. */
    AUTO_ANNOTATE,
    /** Writes a report of the annotations to the given output: {@code annotation report}. */
    REPORT;

    @Override
    public String getName() {
        // Constant names become hyphenated command words, so MOST_REFERENCED_TABLES is typed as
        // most-referenced-tables.
        return Id.super.getName().replace("_", "-");
    }

    @Override
    public String getHelpId() {
        // Help ids turn hyphens back into underscores so they match the constant-style keys.
        return Id.super.getHelpId().replace("-", "_");
    }
}
