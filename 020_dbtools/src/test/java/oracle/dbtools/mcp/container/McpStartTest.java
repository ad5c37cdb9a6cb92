/*
 * Checks that running Main.run in -mcp mode with a connect string on the command line answers an
 * initialize request with a JSON-RPC result as the very first output line, so nothing printed
 * while connecting comes before it. The server runs on its own thread and talks through two pipe
 * pairs. The test writes one request line, reads one answer line, closes the request pipe and then
 * waits up to ten seconds for the server thread.
 */
package oracle.dbtools.mcp.container;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** {@code -mcp} with a connection on the command line: standard output carries JSON-RPC only. */
@Timeout(60)
class McpStartTest {

    @TempDir
    Path dir;

    @Test
    void connectOutputStaysOffTheProtocol() throws Exception {
        // Both properties are set before Main.run starts, so anything that reads them sees folders
        // inside this test's temporary directory.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        PipedOutputStream requests = new PipedOutputStream();
        // The 65536-byte buffer (1 << 16) holds the whole request, so the write below does not
        // block before the server starts reading.
        PipedInputStream in = new PipedInputStream(requests, 1 << 16);
        PipedOutputStream out = new PipedOutputStream();
        // The answer pipe gets a 1 MiB buffer (1 << 20) and is decoded as UTF-8, line by line.
        BufferedReader answers = new BufferedReader(new InputStreamReader(new PipedInputStream(out, 1 << 20), UTF_8));
        // Main.run blocks while it reads requests, so it runs apart from this thread. The checked
        // exception is rethrown unchecked because a Runnable cannot throw it.
        Thread server = new Thread(() -> {
            try {
                Main.run(in, out, "-mcp", "scott/tiger@//localhost:1521/mcp18");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        requests.write(("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\","
                + "\"capabilities\":{},\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}}\n").getBytes(UTF_8));
        requests.flush();
        // This blocks until the server writes a whole line. The class-level limit of 60 seconds
        // bounds the wait.
        String first = answers.readLine();
        // Closing the request side ends the server's input. The join gives up after 10000 ms
        // without failing.
        requests.close();
        server.join(10_000);
        // Any connect output written to the answer stream would be read first and fail this check.
        // The line itself is shown as the failure message.
        assertTrue(first.startsWith("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\""), first);
    }
}
