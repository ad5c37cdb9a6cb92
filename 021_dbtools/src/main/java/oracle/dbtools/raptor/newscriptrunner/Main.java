package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.SQLCLServices;
import oracle.dbtools.raptor.newscriptrunner.console.StandardConsoleReader;

/**
 * The shell's start: {@code Main [user/password@//localhost:1521/service] [@script] [-mcp]}.
 * Lines come from the script, or else from standard input, through the script executor; with
 * {@code -mcp} standard input and output carry the MCP server instead.
 */
public final class Main {

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		Integer code = run(System.in, System.out, args);
		if (code != null) {
			System.exit(code);
		}
	}

	/** Runs a session; returns its exit value (EXIT or WHENEVER ... EXIT), or null while the MCP server serves. */
	public static Integer run(InputStream in, OutputStream out, String... args) throws Exception {
		// When a logging config file is given, its handler levels are left as they are.
		if (System.getProperty("java.util.logging.config.file") == null) {
			// the console shows warnings and worse; SET LOGGERLEVEL still raises a logger's level
			for (Handler h : Logger.getLogger("").getHandlers()) {
				if (h instanceof ConsoleHandler) {
					h.setLevel(Level.WARNING);
				}
			}
		}
		ScriptRunnerContext ctx = new ScriptRunnerContext();
		ctx.setOutputStreamWrapper(new BufferedOutputStream(out));
		StandardConsoleReader console = new StandardConsoleReader();
		ctx.setSQLPlusConsoleReader(console);
		ctx.putProperty(ScriptRunnerContext.JLINE_SETTING, console);
		SQLCLServices.getInstance().registerServices();
		String connect = null;
		String script = null;
		boolean mcp = false;
		// -mcp is recognised anywhere, even after @file, and is never passed on as a script
		// argument.
		for (String arg : args) {
			if (arg.equals("-mcp")) {
				mcp = true;
			} else if (script != null) {
				// words after @file are the script's arguments (&1, &2, ...)
				script += arg.matches(".*\\s.*") ? " \"" + arg + "\"" : " " + arg;
			} else if (arg.startsWith("@")) {
				script = arg;
			} else {
				// Any other word is the connect string; a later one replaces an earlier one.
				connect = arg;
			}
		}
		if (mcp) {
			// standard output carries the protocol: the shell's own output goes to standard error
			ctx.setOutputStreamWrapper(new BufferedOutputStream(System.err));
		}
		if (connect != null) {
			// The connect runs after the MCP redirect, so its messages stay out of the protocol
			// stream.
			execute(ctx, new ScriptExecutor("connect " + connect, null));
		}
		if (mcp) {
			// the server lives in a later module (020_dbtools)
			Class.forName("oracle.dbtools.mcp.container.McpServerMain")
					.getMethod("start", ScriptRunnerContext.class, InputStream.class, OutputStream.class)
					.invoke(null, ctx, in, out);
			// Null keeps main from calling System.exit.
			return null;
		}
		execute(ctx, script == null ? new ScriptExecutor(in, ctx.getCurrentConnection())
				: new ScriptExecutor(script, ctx.getCurrentConnection()));
		if (!ctx.getExited()) {
			// end of input ends the session as EXIT does (commit or rollback as EXITCOMMIT says)
			execute(ctx, new ScriptExecutor("exit", ctx.getCurrentConnection()));
		}
		ctx.getOutputStream().flush();
		// Null when nothing set EXIT_INT, and then main returns without calling System.exit.
		return (Integer) ctx.getProperty(ScriptRunnerContext.EXIT_INT);
	}

	private static void execute(ScriptRunnerContext ctx, ScriptExecutor executor) {
		executor.setScriptRunnerContext(ctx);
		// Stored before run, so the property names this executor while it runs.
		ctx.putProperty("runner", executor);
		executor.run();
	}
}
