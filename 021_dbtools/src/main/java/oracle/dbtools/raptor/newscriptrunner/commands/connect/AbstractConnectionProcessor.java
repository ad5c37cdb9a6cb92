package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.WrapListenBufferOutputStream;

/**
 * Shared base of the connect and disconnect processors: the context, the command and the output.
 */
public abstract class AbstractConnectionProcessor {

	protected final ScriptRunnerContext ctx;
	protected final ISQLCommand cmd;
	protected final WrapListenBufferOutputStream out;

	protected AbstractConnectionProcessor(ScriptRunnerContext ctx, ISQLCommand cmd) {
		this.ctx = ctx;
		this.cmd = cmd;
		// out is null when there is no context; subclasses must allow for that.
		this.out = ctx != null ? ctx.getOutputStream() : null;
	}

	/**
	 * Ends the connection through the disconnector, or closes it when there is none. Failures are
	 * logged only, since the connection is being given up anyway.
	 */
	protected void disposeConnection(Connection connection, Disconnector disconnector) {
		if (connection == null) {
			return;
		}
		try {
			// When a disconnector is given, the connection itself is not closed here; the
			// disconnector is trusted to end it.
			if (disconnector != null) {
				disconnector.disconnect();
			} else {
				connection.close();
			}
		} catch (SQLException | RuntimeException e) {
			Logger.getLogger(getClass().getName()).log(Level.FINE, e.getMessage(), e);
		}
	}
}
