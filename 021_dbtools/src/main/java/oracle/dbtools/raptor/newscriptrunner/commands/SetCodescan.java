package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET CODESCAN: turns the checks the script runner makes on each statement on or off (context
 * properties {@code sqlcl.codescan.<CHECK>}, off after a reset); ALL sets every check. SHOW
 * CODESCAN prints them.
 *
 * <pre>
 * SET CODESCAN {ALL | SQLINJECTION | SQLBESTPRACTICE | PSRCHECKS} {ON | OFF}
 * SHOW CODESCAN
 * </pre>
 */
public final class SetCodescan extends CommandListener {

    private static final String NAME = "codescan"; //$NON-NLS-1$
    private static final String[] CHECKS = { "SQLINJECTION", "SQLBESTPRACTICE", "PSRCHECKS" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> args = SetLoadFormat.words(cmd.getSql());
        // Unless the second word is CODESCAN, the command is left unhandled.
        if (args.size() < 2 || !NAME.equalsIgnoreCase(args.get(1))) {
            return false;
        }
        String verb = args.get(0).toLowerCase(Locale.US);
        if (SetLoadFormat.isShow(verb)) {
            for (String check : CHECKS) {
                // Only Boolean.TRUE counts as on, so an unset check shows OFF.
                ctx.write(NAME + " " + check + " " + (Boolean.TRUE.equals(ctx.getProperty("sqlcl.codescan." + check)) ? "ON" : "OFF") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            }
            return true;
        }
        // Verbs other than the SHOW forms and SET are left unhandled.
        if (!"set".equals(verb)) { //$NON-NLS-1$
            return false;
        }
        String check = args.size() > 2 ? args.get(2).toUpperCase(Locale.US) : ""; //$NON-NLS-1$
        String value = args.size() > 3 ? args.get(3).toUpperCase(Locale.US) : ""; //$NON-NLS-1$
        boolean known = "ALL".equals(check) || List.of(CHECKS).contains(check); //$NON-NLS-1$
        // An unknown check, or a value other than ON or OFF, prints the usage and changes nothing.
        // The command still counts as handled.
        if (!known || !("ON".equals(value) || "OFF".equals(value))) { //$NON-NLS-1$ //$NON-NLS-2$
            ctx.write("Usage: SET CODESCAN {ALL | " + String.join(" | ", CHECKS) + "} {ON | OFF}\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return true;
        }
        for (String c : CHECKS) {
            if (c.equals(check) || "ALL".equals(check)) { //$NON-NLS-1$
                // ALL sets each of the three check properties. No property is stored under ALL
                // itself.
                ctx.putProperty("sqlcl.codescan." + c, Boolean.valueOf("ON".equals(value))); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return true;
    }
}
