/**
 * Declares the module for the network and cloud-storage command code. It is open, so every package
 * is reachable by deep reflection at run time. It reads the JDBC, HTTP client, SSH/SFTP, JSON and
 * logging modules it builds on, and exports the command, completer and transfer packages.
 */
open module oracle.dbtools.common.net {
	requires java.sql;
	requires low.level.api;
	requires org.apache.httpcomponents.client5.httpclient5;
	requires org.apache.httpcomponents.core5.httpcore5;
	requires org.slf4j;
	requires org.apache.sshd.osgi;
	requires org.apache.sshd.sftp;
	requires osgi.resource.locator;
	requires oracle.dbtools.common.core;
	requires oracle.dbtools.common.oci;
	requires com.fasterxml.jackson.jr.stree;
	requires com.fasterxml.jackson.jr.ob;
	requires com.oracle.database.jdbc;
	requires oracle.dbtools.common;
	requires oracle.dbtools.common.http;
	
	exports oracle.dbtools.net.commands;
	
	exports oracle.dbtools.net.commands.cloudstorage;
	exports oracle.dbtools.net.commands.objectstorage;
	
	exports oracle.dbtools.net.commands.completers;
	
	exports oracle.dbtools.transfer.location;
	exports oracle.dbtools.transfer.utility;
	exports oracle.dbtools.transfer;
	exports oracle.dbtools.transfer.file;
	exports oracle.dbtools.transfer.task;

	// Registers service implementations, so a ServiceLoader lookup of these interfaces finds the
	// cloud-storage settings namespace and the OCI connector factory.
	provides oracle.dbtools.raptor.newscriptrunner.settings.Settings.Feature with oracle.dbtools.net.commands.cloudstorage.CloudStorageSettingsNamespace; 
	provides oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory with oracle.dbtools.net.commands.OCIConnectorTypeFactory;
}
