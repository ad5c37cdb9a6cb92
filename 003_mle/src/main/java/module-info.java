/**
 * Declares an open module that needs JDBC, JSON and common tooling, and registers MLEExtension as
 * a MultiCommandSQLCLService provider.
 */
open module oracle.dbtools.extension.mle
{
    requires java.sql;
    requires com.oracle.database.jdbc;
    requires jakarta.json;
    requires oracle.dbtools.common;
    requires oracle.dbtools.common.core;
    
    provides oracle.dbtools.extension.MultiCommandSQLCLService with oracle.dbtools.extension.mle.MLEExtension;
}
