/**
 * Declares an open module, so every package allows deep reflection at run time, while only the
 * core config and utils packages are exported to other modules at compile time.
 */
open module oracle.dbtools.extension.model {
    
    requires java.sql;

    requires oracle.dbtools.common;
    requires oracle.dbtools.common.core;
    requires oracle.dbtools.common.arbori;
    
    requires langchain4j;
    
    requires com.google.common;
    requires static lombok;
    requires oci.java.sdk.common;
    
    requires com.oracle.database.jdbc;

    requires org.apache.commons.io;
    requires com.fasterxml.jackson.databind;
    requires com.github.wnameless.json.flattener;
    
    requires oracle.dbtools.common.net;
    requires oracle.dbtools.common.oci;
    requires oracle.dbtools.rag;

    requires langchain4j.core;
    requires oci.java.sdk.generativeai;
    requires langchain4j.oracle;

    exports oracle.dbtools.extension.model.core.config;
    exports oracle.dbtools.extension.model.core.utils;

    // Registers ModelExtension with the service loader, so a ServiceLoader lookup for
    // MultiCommandSQLCLService can find and create it.
    provides oracle.dbtools.extension.MultiCommandSQLCLService with oracle.dbtools.extension.model.ModelExtension;
}
