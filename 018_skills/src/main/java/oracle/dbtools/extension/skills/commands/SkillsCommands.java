/*
 * Ids for SKILLS and its LIST and SYNC subcommands; getName turns underscores into hyphens, and
 * getHelpId turns hyphens into underscores.
 */
package oracle.dbtools.extension.skills.commands;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public enum SkillsCommands implements Id {
    SKILLS,
    LIST,
    SYNC;

    @Override
    public String getName() {
        return Id.super.getName().replace("_", "-");
    }

    @Override
    public String getHelpId() {
        return Id.super.getHelpId().replace("-", "_");
    }
}
