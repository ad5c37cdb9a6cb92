package oracle.dbtools.mcp.container;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** {@code -mcp} with a connection on the command line (issue 18): standard output carries JSON-RPC only. */
class Issue18McpStartTest {

    @TempDir
    Path dir;

    @Test
    void connectOutputStaysOffTheProtocol() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":"
                + "\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}}\n").getBytes(UTF_8)),
                out, "-mcp", "scott/tiger@//localhost:1521/mcp18");
        String text = out.toString(UTF_8);
        assertTrue(text.startsWith("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\""), text);
    }
}
