/**
 * Declares an open module, so every package is available for deep reflection at run time, and
 * lists the modules it reads, among them JDBC and connection pooling, HTTP clients, JSON, the
 * cloud SDK, scheduling and terminal input.
 */
open module oracle.dbtools.extension.fleet.agent {
    requires java.logging;
    requires java.sql;
    requires java.net.http;
    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.databind;
    requires jakarta.json;
    requires oci.java.sdk.common;
    requires oci.java.sdk.database;
    requires oci.java.sdk.recovery;
    requires com.oracle.security.oraclepki;
    requires oracle.dbtools.common.net;
    requires oracle.dbtools.common;
    requires oracle.dbtools.common.oci;
    requires oracle.dbtools.common.core;
    requires com.oracle.database.jdbc;
    requires oracle.dbtools.sqlcl;
    requires org.slf4j;
    requires jersey.common;
    requires oracle.dbtools.common.arbori;
    requires oci.java.sdk.common.httpclient;
    requires oci.java.sdk.identity;
    requires com.oracle.database.ucp;
    requires oci.java.sdk.core;
    requires low.level.api;
    requires java.naming;
    requires org.apache.commons.io;
    requires org.apache.commons.logging;
    requires reactor.core;
    requires org.jline.reader;
    requires org.jline.terminal;
    requires org.quartz;
    requires org.apache.httpcomponents.httpclient;
    requires java.desktop;
    // Registers RCVCommandBase with ServiceLoader as the SQLCLService implementation, so it must
    // offer a public no-argument constructor or a public static provider method.
    provides oracle.dbtools.extension.SQLCLService with oracle.dbtools.extension.rcv.commands.RCVCommandBase;
}
