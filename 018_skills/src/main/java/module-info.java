/**
 * Opens every package to reflection and publishes SkillsExtension as the provider of the
 * multi-command extension service.
 */
open module oracle.dbtools.extension.skills {
    requires java.sql;
    requires oracle.dbtools.common;
    requires oracle.dbtools.common.core;
    requires oracle.dbtools.skills;

    provides oracle.dbtools.extension.MultiCommandSQLCLService
        with oracle.dbtools.extension.skills.SkillsExtension;
}
