/*
 * Lists the command's option keys, each with a short alias. The inherited naming is adapted so
 * option names use hyphens where help identifiers use underscores.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * Keys identifying options for the SCHEMA_INFO command.
 */
public enum SchemaInfoOptions implements Id {
    SCHEMA_INFO("si"),
    SCHEMA("s"),
    LEVEL("l"),
    OBJECTS_LIST("ol"),
    FILTER("f"),
    FORMAT("fmt"),
    READINESS_SESSION("rs"),
    DEBUG("de"),
    VERBOSE("v");

    private final String shortName;

    SchemaInfoOptions(final String shortName) {
        this.shortName = shortName;
    }

    /**
     * This is package-private; the command reads the alias of SCHEMA_INFO from it when matching
     * input.
     */
    String getShortName() {
        return this.shortName;
    }

    @Override
    public String getName() {
        // Each underscore in the inherited name becomes a hyphen, and getHelpId turns hyphens back
        // into underscores.
        return Id.super.getName().replace("_", "-");
    }

    @Override
    public String getHelpId() {
        return Id.super.getHelpId().replace("-", "_");
    }
}
