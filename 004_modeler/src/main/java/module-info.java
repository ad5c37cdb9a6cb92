/**
 * Registers the modeler command as an SQLcl extension service and opens every package to
 * reflection.
 */
open module oracle.dbtools.extension.modeler.cli {
    requires java.sql;
    requires oracle.dbtools.common.modeler;
    requires oracle.dbtools.common;

    provides oracle.dbtools.extension.SQLCLService with oracle.dbtools.raptor.scriptrunner.commands.modeler.ModelerCommand;
}
