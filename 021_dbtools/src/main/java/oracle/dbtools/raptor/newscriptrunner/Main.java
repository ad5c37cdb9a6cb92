package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;

import oracle.dbtools.extension.SQLCLServices;

/**
 * The shell's start: {@code Main [user/password@//localhost:1521/service] [@script]}.
 * Lines come from the script, or else from standard input, through the script executor.
 */
public final class Main {

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		ScriptRunnerContext ctx = new ScriptRunnerContext();
		ctx.setOutputStreamWrapper(new BufferedOutputStream(System.out));
		SQLCLServices.getInstance().registerServices();
		String connect = null;
		String script = null;
		for (String arg : args) {
			if (arg.startsWith("@")) {
				script = arg;
			} else {
				connect = arg;
			}
		}
		ScriptExecutor executor = script == null ? new ScriptExecutor(System.in, null) : new ScriptExecutor(script, null);
		executor.setScriptRunnerContext(ctx);
		ctx.putProperty("runner", executor);
		if (connect != null) {
			ScriptExecutor login = new ScriptExecutor("connect " + connect, null);
			login.setScriptRunnerContext(ctx);
			login.run();
			executor.setConn(ctx.getCurrentConnection());
		}
		executor.run();
		ctx.getOutputStream().flush();
	}
}
