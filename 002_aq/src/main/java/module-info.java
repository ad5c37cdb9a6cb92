/**
 * Opened so the SQLcl runtime and resource bundle loading can reach this module's classes and
 * message bundles reflectively.
 */
open module oracle.dbtools.extension.aq {
    requires java.sql;
    requires jakarta.json;
    requires com.oracle.database.jdbc;
    requires oracle.dbtools.common;
    requires oracle.dbtools.common.net;
    requires oracle.dbtools.common.core;
    requires oracle.dbtools.sqlcl;
    // Registers AQCommand with ServiceLoader, so SQLcl discovers the AQ extension without naming
    // this class anywhere.
    provides oracle.dbtools.extension.SQLCLService with oracle.dbtools.sqlcl.commands.aq.AQCommand; //The provides clause is used to "define" service providers class
}
