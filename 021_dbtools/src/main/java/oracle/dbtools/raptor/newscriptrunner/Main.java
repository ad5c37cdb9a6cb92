package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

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
		run(System.in, System.out, args);
	}

	public static void run(InputStream in, OutputStream out, String... args) throws Exception {
		ScriptRunnerContext ctx = new ScriptRunnerContext();
		ctx.setOutputStreamWrapper(new BufferedOutputStream(out));
		StandardConsoleReader console = new StandardConsoleReader();
		ctx.setSQLPlusConsoleReader(console);
		ctx.putProperty(ScriptRunnerContext.JLINE_SETTING, console);
		SQLCLServices.getInstance().registerServices();
		String connect = null;
		String script = null;
		boolean mcp = false;
		for (String arg : args) {
			if (arg.equals("-mcp")) {
				mcp = true;
			} else if (arg.startsWith("@")) {
				script = arg;
			} else {
				connect = arg;
			}
		}
		if (connect != null) {
			execute(ctx, new ScriptExecutor("connect " + connect, null));
		}
		if (mcp) {
			// the server lives in a later module (020_dbtools)
			Class.forName("oracle.dbtools.mcp.container.McpServerMain")
					.getMethod("start", ScriptRunnerContext.class, InputStream.class, OutputStream.class)
					.invoke(null, ctx, in, out);
			return;
		}
		execute(ctx, script == null ? new ScriptExecutor(in, ctx.getCurrentConnection())
				: new ScriptExecutor(script, ctx.getCurrentConnection()));
		ctx.getOutputStream().flush();
	}

	private static void execute(ScriptRunnerContext ctx, ScriptExecutor executor) {
		executor.setScriptRunnerContext(ctx);
		ctx.putProperty("runner", executor);
		executor.run();
	}
}
