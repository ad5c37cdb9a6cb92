/**
 * Open module that exports the REST command and its exceptions, and registers RESTCommand as a
 * SQLcl service provider.
 */
open module oracle.dbtools.extension.rest {
	exports oracle.dbtools.extension.rest;
    exports oracle.dbtools.extension.rest.exceptions;

    requires com.oracle.database.jdbc;
    requires java.sql;
    requires jdbcrest;
    requires oracle.dbtools.common;
    requires oracle.dbtools.common.core;
    requires jakarta.json;

    provides oracle.dbtools.extension.SQLCLService with oracle.dbtools.extension.rest.RESTCommand;
}
