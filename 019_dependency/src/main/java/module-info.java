/**
 * Registers DependencyExtension as the MultiCommandSQLCLService provider and opens every package
 * of the module to reflection.
 */
open module oracle.dbtools.extension.dependency {
    requires java.sql;
    requires oracle.dbtools.common;
    requires oracle.dbtools.common.core;
    requires oracle.dbtools.common.arbori;
    requires jakarta.json;

    provides oracle.dbtools.extension.MultiCommandSQLCLService with oracle.dbtools.extension.dependency.DependencyExtension;
}
