/**
 * Support for communication with HTTP servers.
 */
open module oracle.dbtools.common.http {

	// Jackson jr tree and object modules plus Apache HttpClient 5 and HttpCore 5 supply JSON and
	// HTTP handling.
	requires com.fasterxml.jackson.jr.stree;
	requires org.apache.httpcomponents.client5.httpclient5;
	requires org.apache.httpcomponents.core5.httpcore5;
	requires oracle.dbtools.common.core;
	requires com.fasterxml.jackson.jr.ob;
	requires java.logging;

	// The module is open, so these packages also allow deep reflection.
	exports oracle.dbtools.oci;
	exports oracle.dbtools.http;
	exports oracle.dbtools.http.entity;
}
