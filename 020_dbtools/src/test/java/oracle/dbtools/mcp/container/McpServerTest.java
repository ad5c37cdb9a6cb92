/*
 * Drives the shell's -mcp server over in-memory pipes and checks its tools, prompts and resources
 * through the raw JSON-RPC lines they return. A one-time setup points the shell and user home at a
 * temporary directory and builds a local git repository holding one tagged skill. It also uses the
 * shell to save the mcpdb connection and add one row to an emp table. Each test opens a Client,
 * which starts the server on its own thread and completes the initialize handshake, then matches
 * substrings of the answer lines. Closing the client ends the server's input.
 */
package oracle.dbtools.mcp.container;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** The MCP server through the shell's {@code -mcp} start, one JSON-RPC line in and one out. */
@Timeout(120)
class McpServerTest {

    /**
     * The part after the @ is the connect string that the detailed connection listing shows.
     */
    static final String URL = "scott/tiger@//localhost:1521/mcp";

    @TempDir
    static Path dir;
    static String userHome;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        // The original user home is kept so restore can put it back after all tests.
        userHome = System.getProperty("user.home");
        // user.home becomes dir/user with an empty .claude folder inside it; the skills_sync test
        // expects claude to be detected there and the skill to be installed under it.
        System.setProperty("user.home", Files.createDirectories(dir.resolve("user/.claude")).getParent().toString());
        // The repository root is dir/skills. It holds one skill, a, with a minimal SKILL.md whose
        // front matter gives its name.
        Path repo = Files.createDirectories(dir.resolve("skills/skills/a"));
        Files.writeString(repo.resolve("SKILL.md"), "---\nname: a\n---\nDo A.\n");
        // The commit and the v1.0 tag let skills_sync resolve that version to refs/tags/v1.0.
        try (Git git = Git.init().setDirectory(dir.resolve("skills").toFile()).call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("a").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            git.tag().setName("v1.0").call();
        }
        // skills_sync is pointed at the local repository through a file URI, and at a registry
        // folder inside the temporary directory.
        System.setProperty("dbtools.skills.repository", dir.resolve("skills").toUri().toString());
        System.setProperty("dbtools.skills.root", dir.resolve("registry").toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The password is saved with the connection so the MCP connect tool can open mcpdb later;
        // the commit makes the seeded row visible to the server's own session.
        Main.run(new ByteArrayInputStream(("connect -save mcpdb -savepwd " + URL + "\n"
                + "create table emp (empno number, ename varchar2(10), sal number);\n"
                + "insert into emp values (7839, 'KING', 5000);\ncommit;\n").getBytes(UTF_8)), out, URL);
        // "Commit complete." is printed only after the commit, which shows the script ran all the
        // way through.
        assertTrue(out.toString(UTF_8).contains("Commit complete."), out.toString(UTF_8));
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", userHome);
    }

    /** An MCP client of {@code Main.run(in, out, "-mcp")}: sends a request, reads its answer. */
    static final class Client implements AutoCloseable {
        final PipedOutputStream requests = new PipedOutputStream();
        final BufferedReader answers;
        final Thread server;
        final String hello;
        int id;

        Client() throws Exception {
            // The request pipe buffers 64 KiB (1 << 16).
            PipedInputStream in = new PipedInputStream(requests, 1 << 16);
            PipedOutputStream out = new PipedOutputStream();
            // The answer pipe buffers up to 1 MiB (1 << 20) of server output.
            answers = new BufferedReader(new InputStreamReader(new PipedInputStream(out, 1 << 20), UTF_8));
            // The server runs on its own thread while this thread writes requests and reads the
            // answers.
            server = new Thread(() -> {
                try {
                    Main.run(in, out, "-mcp");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            server.start();
            // The handshake happens in the constructor, so every Client is ready for calls. hello
            // keeps the initialize answer, including the server info.
            hello = call("initialize", "{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},"
                    + "\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}");
            // A notification has no id and gets no answer, so no line is read after sending it.
            send("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        }

        void send(String line) throws Exception {
            // Each message is one line, and the trailing newline is what ends it.
            requests.write((line + "\n").getBytes(UTF_8));
            requests.flush();
        }

        String call(String method, String params) throws Exception {
            // Ids count up from 1 for each client. The answer is taken to be the next line read,
            // so this relies on the server answering in order with nothing else in between.
            send("{\"jsonrpc\":\"2.0\",\"id\":" + (++id) + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
            return answers.readLine();
        }

        String tool(String name, String arguments) throws Exception {
            return call("tools/call", "{\"name\":\"" + name + "\",\"arguments\":" + arguments + "}");
        }

        /**
         * Opens the connection saved in setUp, which every test that runs SQL needs first.
         */
        String connect() throws Exception {
            return tool("connect", "{\"connection_name\":\"mcpdb\",\"model\":\"test-model\"}");
        }

        @Override
        public void close() throws Exception {
            // Closing the request pipe ends the server's input and with it the transport; join
            // then waits up to ten seconds for the server thread to finish.
            requests.close();
            server.join(10_000);
        }
    }

    @Test
    void initializeAndListings() throws Exception {
        try (Client c = new Client()) {
            assertTrue(c.hello.contains("\"serverInfo\":{\"name\":\"sqlcl-mcp-server\""), c.hello);
            String tools = c.call("tools/list", "{}");
            // Each tool should appear in the listing as an object that starts with its name.
            for (String name : new String[] { "sql_run", "sqlcl_run", "connect", "connections_list", "disconnect",
                    "schema_information", "request_status", "skills_sync" }) {
                assertTrue(tools.contains("{\"name\":\"" + name + "\""), name + " in " + tools);
            }
            String prompts = c.call("prompts/list", "{}");
            assertTrue(prompts.contains("\"name\":\"connection_helper\""), prompts);
            String resources = c.call("resources/list", "{}");
            assertTrue(resources.contains("\"uri\":\"oracle/dbtools/mcp/00_DG_RESOURCE_INDEX.md\""), resources);
        }
    }

    @Test
    void resourcesReadReturnsTheMarkdown() throws Exception {
        try (Client c = new Client()) {
            String out = c.call("resources/read", "{\"uri\":\"oracle/dbtools/mcp/00_DG_RESOURCE_INDEX.md\"}");
            assertTrue(out.contains("\"mimeType\":\"text/markdown\",\"text\":\"# Oracle Data Guard resources: index"), out);
        }
    }

    @Test
    void connectionsListAndConnect() throws Exception {
        try (Client c = new Client()) {
            assertTrue(c.tool("connections_list", "{\"show_details\":true}")
                    .contains("\"text\":\"mcpdb (scott@//localhost:1521/mcp)\""));
            String out = c.connect();
            assertTrue(out.contains("Successfully connected to: **mcpdb**"), out);
        }
    }

    @Test
    void sqlRunReturnsCsv() throws Exception {
        try (Client c = new Client()) {
            c.connect();
            String out = c.tool("sql_run", "{\"sql\":\"select empno, ename, sal from emp\"}");
            // CSV with quoted headers and strings, bare numbers and a newline after each row;
            // inside the JSON answer the quotes and newlines appear escaped.
            assertTrue(out.contains("\"text\":\"\\\"EMPNO\\\",\\\"ENAME\\\",\\\"SAL\\\"\\n7839,\\\"KING\\\",5000\\n\""), out);
        }
    }

    @Test
    void sqlRunInTheBackgroundThenRequestStatus() throws Exception {
        // A zero long-poll wait makes the asynchronous call answer with its request id at once,
        // without waiting for the result.
        System.setProperty("dbtools.mcp.longPollingMillis", "0");
        try (Client c = new Client()) {
            c.connect();
            // the query takes a moment (H2 counts ten million rows), so the job still runs when the tool answers
            String started = c.tool("sql_run", "{\"sql\":\"select ename from emp where (select count(*) from system_range(1, 10000000)) > 0\","
                    + "\"execution_type\":\"ASYNCHRONOUS\"}");
            Matcher m = Pattern.compile("\"tool_request_id\":\"(\\d+)\"").matcher(started);
            assertTrue(m.find(), started);
            String out = "";
            // Polls every 100 ms, up to 50 times (about five seconds), until the result contains
            // the ENAME column.
            for (int i = 0; i < 50 && !out.contains("ENAME"); i++) {
                Thread.sleep(100);
                out = c.tool("request_status", "{\"tool_request_id\":\"" + m.group(1) + "\"}");
            }
            assertTrue(out.contains("\"text\":\"\\\"ENAME\\\"\\n\\\"KING\\\"\\n\""), out);
        } finally {
            System.clearProperty("dbtools.mcp.longPollingMillis");
        }
    }

    @Test
    void sqlclRunRunsAShellCommand() throws Exception {
        try (Client c = new Client()) {
            c.connect();
            // show connection prints the current connection's name, which shows sqlcl_run uses the
            // session that connect opened.
            String out = c.tool("sqlcl_run", "{\"sqlcl\":\"show connection\"}");
            assertTrue(out.contains("name: mcpdb"), out);
        }
    }

    @Test
    void schemaInformationListsTheObjects() throws Exception {
        try (Client c = new Client()) {
            c.connect();
            String out = c.tool("schema_information", "{}");
            assertTrue(out.contains("Basic Schema Objects Listing"), out);
            // Schema rows are CSV lines of owner, type and name, and the seeded table must be
            // among them.
            assertTrue(out.contains("\\\"SCOTT\\\",\\\"TABLE\\\",\\\"EMP\\\""), out);
        }
    }

    @Test
    void disconnectEndsTheSession() throws Exception {
        try (Client c = new Client()) {
            c.connect();
            assertTrue(c.tool("disconnect", "{}").contains("Disconnected from the database."));
            // A second disconnect, with no connection left, answers with a plain message.
            String again = c.tool("disconnect", "{}");
            assertTrue(again.contains("There is no active database connection."), again);
        }
    }

    @Test
    void skillsSyncInstallsFromTheRepository() throws Exception {
        try (Client c = new Client()) {
            // zz is not in the repository, so one skill is installed and zz is reported as
            // missing.
            String out = c.tool("skills_sync", "{\"skill_names\":[\"a\",\"zz\"],\"version\":\"v1.0\"}");
            assertTrue(out.contains("Resolved ref: refs/tags/v1.0"), out);
            assertTrue(out.contains("Installed skills: 1\\nDetected agents: claude\\nMissing requested skills: zz"), out);
            assertTrue(Files.exists(dir.resolve("user/.claude/skills/a/SKILL.md")));
            String missing = c.tool("skills_sync", "{\"version\":\"nosuch\"}");
            assertTrue(missing.contains("Error: Version nosuch not found (no such tag, branch or commit)"), missing);
        }
    }

    @Test
    void toolsRefuseMissingArgumentsAndMissingConnection() throws Exception {
        try (Client c = new Client()) {
            // Before connect, SQL and schema tools refuse to run. connect checks that a name
            // argument is given and that the saved connection exists.
            assertTrue(c.tool("sql_run", "{\"sql\":\"select 1 from dual\"}")
                    .contains("No database connection is established. Call the connect tool first."));
            assertTrue(c.tool("schema_information", "{}").contains("Error: Not connected to a database."));
            assertTrue(c.tool("connect", "{}").contains("Error: connection_name parameter is required"));
            assertTrue(c.tool("connect", "{\"connection_name\":\"nosuch\"}").contains("Error: Unknown connection nosuch"));
            c.connect();
            assertTrue(c.tool("sql_run", "{}").contains("Error: sql parameter is required"));
            assertTrue(c.tool("sqlcl_run", "{}").contains("Error: sqlcl parameter is required"));
            // Any statement other than SELECT on DBTOOLS$MCP_LOG is refused.
            assertTrue(c.tool("sql_run", "{\"sql\":\"delete from DBTOOLS$MCP_LOG\"}")
                    .contains("Error: Only SELECT statements are allowed on DBTOOLS$MCP_LOG."));
            // request_status needs a whole-number id; a numeric id with no job behind it gets an
            // unknown-request error.
            assertTrue(c.tool("request_status", "{\"tool_request_id\":\"abc\"}")
                    .contains("Error: The tool_request_id must be a whole number."));
            assertTrue(c.tool("request_status", "{\"tool_request_id\":\"99\"}")
                    .contains("Error: No request found with tool_request_id 99."));
        }
    }
}
