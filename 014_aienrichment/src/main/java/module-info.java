/**
 * Declares an open module, so all its packages allow reflective access at run time; it provides
 * one SQLcl service implementation and reads the SQL, JSON, parsing, model and document libraries
 * it needs.
 */
open module oracle.dbtools.extension.aienrichment {
	// The service loader finds the extension only through this provides clause, so renaming or
	// moving AIEnrichmentExtension must be mirrored here.
	provides oracle.dbtools.extension.SQLCLService with oracle.dbtools.extension.aienrichment.AIEnrichmentExtension;
	requires java.sql;
	requires com.fasterxml.jackson.databind;
	requires oracle.dbtools.common.arbori;
	requires oracle.dbtools.common;
	requires oracle.dbtools.common.core;
	requires langchain4j;
	requires langchain4j.community.oci.genai;
	requires langchain4j.core;
	requires langchain4j.document.parser.apache.pdfbox;
	requires langchain4j.document.parser.apache.poi;
	requires oci.java.sdk.common;
	requires org.jsoup;
	requires org.apache.commons.logging;
	requires oci.java.sdk.generativeaiinference;
	requires oracle.dbtools.rag;
}
