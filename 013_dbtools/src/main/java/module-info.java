/**
 * Declares an open module, so all its packages allow deep reflection at run time, while only five
 * are exported; it also registers service implementations for a command extension, two spreadsheet
 * formatters and a logging provider.
 */
open module oracle.dbtools.extension.data {

	requires java.sql;
	requires java.desktop;
	requires com.oracle.database.jdbc;
	requires org.apache.logging.log4j;
	requires org.apache.poi.ooxml;
	requires org.apache.poi.poi;
	requires com.oracle.database.xml.xmlparserv2_sans_jaxp_services;

	requires com.fasterxml.jackson.jr.ob;
	requires ST4;
	requires oracle.dbtools.common;
	requires oracle.dbtools.common.core;
	requires oracle.dbtools.common.http;
	requires oracle.dbtools.common.net;
    requires oracle.dbtools.common.arbori;

	exports oracle.dbtools.common.ddl;
	exports oracle.dbtools.export.service;
	exports oracle.dbtools.extract.models;
	exports oracle.dbtools.importer;
	exports oracle.dbtools.importer.readers;

	provides oracle.dbtools.extension.MultiCommandSQLCLService with oracle.dbtools.cmdline.DataMoveExtension;
	provides oracle.dbtools.raptor.format.FormatterService with oracle.dbtools.formatter.XLSFormatter, oracle.dbtools.formatter.XLSXFormatter;
    // A nested provider class lets log4j find this module's logging bridge through the service
    // loader.
    provides org.apache.logging.log4j.spi.Provider with oracle.dbtools.data.logging.Log4jJulBridge.JulProvider;
}
