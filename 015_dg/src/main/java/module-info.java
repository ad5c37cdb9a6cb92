/**
 * Opens all packages to reflection and provides DgCommand as an SQLCLService.
 */
open module oracle.dbtools.extension.dg {
  requires java.sql;
  requires com.oracle.database.jdbc;
  requires oracle.dbtools.common;
  
  provides oracle.dbtools.extension.SQLCLService with
    oracle.dbtools.sqlcl.commands.dg.DgCommand;
}
