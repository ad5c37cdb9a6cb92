/**
 * Open module that exposes CopyCommand to the ServiceLoader as its SQLCLService implementation.
 */
open module oracle.dbtools.extension.copy {
    requires java.sql;
    requires com.oracle.database.jdbc;
    requires oracle.dbtools.common;
    requires oracle.dbtools.common.core;

    provides oracle.dbtools.extension.SQLCLService with oracle.dbtools.extension.copy.CopyCommand;
}
