package oracle.dbtools.raptor.newscriptrunner.commands.net;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Settings of the net shortcuts (see NetEntries).
 */
public final class NetCommand {

	/** Context property that turns the shortcut lookup of the connect command off when "false". */
	public static final String SHORTCUT_LOOKUP = "sqlcl.net.shortcut.lookup";

	private NetCommand() {
	}

	/**
	 * On unless the context property says "false".
	 */
	public static boolean isShortcutLookupEnabled(ScriptRunnerContext ctx) {
		Object value = ctx != null ? ctx.getProperty(SHORTCUT_LOOKUP) : null;
		// Anything but "false" (in any case), or no value, keeps lookup on. For example, "no"
		// leaves it on.
		return value == null || !"false".equalsIgnoreCase(value.toString());
	}
}
