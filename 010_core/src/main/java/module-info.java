/**
 * Declares the module for retrieval-augmented generation over an Oracle database. It pulls in
 * JDBC, the SQLcl libraries, LangChain4j with its Oracle store, OCI generative AI and document
 * parsers, Jackson and a JSON flattener, and it exports six packages. Because it is an open
 * module, all its packages can be reached by reflection at run time.
 */
open module oracle.dbtools.rag {
    requires java.sql;

    // SQLcl Modules
    requires oracle.dbtools.common.core;
    requires oracle.dbtools.common;
    requires com.oracle.database.jdbc; // for JDBC connection
    requires oracle.dbtools.common.arbori;

    // Langchain4J
    requires langchain4j;
    requires langchain4j.core;

    // Embedding Module
    requires langchain4j.embeddings;
    requires langchain4j.oracle;

    requires langchain4j.community.oci.genai;
    requires langchain4j.document.parser.apache.pdfbox;
    requires langchain4j.document.parser.apache.poi;

    // Jackson Modules
    requires com.fasterxml.jackson.databind;

    // OCI SDK Modules
    requires oci.java.sdk.common;
    requires oci.java.sdk.generativeai;
    requires oci.java.sdk.generativeaiinference;
    requires oracle.dbtools.common.oci;

    requires com.github.wnameless.json.flattener;

    exports oracle.dbtools.rag.ingest;
    exports oracle.dbtools.rag.core;
    exports oracle.dbtools.rag.utils;
    exports oracle.dbtools.rag.exceptions;

    exports oracle.dbtools.rag.enums;
    exports oracle.dbtools.rag.core.config;
}
