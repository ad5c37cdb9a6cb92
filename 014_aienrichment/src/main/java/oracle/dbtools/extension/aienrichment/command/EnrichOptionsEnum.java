package oracle.dbtools.extension.aienrichment.command;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * Identifiers for every named option that appears in an annotation subcommand statement.
 */
public enum EnrichOptionsEnum implements Id {
    /** Enables debug output. */
    DEBUG,
    /** Enables verbose output. */
    VERBOSE,
    /** Identifies the annotation target type. */
    TYPE,
    /** Identifies the object name within the selected target type. */
    NAME,
    /** Identifies the annotation label. */
    LABEL,
    /** Supplies the annotation value. */
    VALUE,
    /** Identifies the group name. */
    GROUP,

    /**
     * The options below have no doc comments; like the others they map to hyphenated words, so
     * PROMPT_FILE is written prompt-file.
     */
    PROMPT,
    PROMPT_FILE,
    REFERENCES,
    LIST,
    IGNORE_LIST,
    LIMIT,
    OUTPUT;

    @Override
    public String getName() {
        // Underscores become hyphens, so IGNORE_LIST is spelled ignore-list on the command line.
        return Id.super.getName().replace("_", "-");
    }

    @Override
    public String getHelpId() {
        return Id.super.getHelpId().replace("-", "_");
    }
}
