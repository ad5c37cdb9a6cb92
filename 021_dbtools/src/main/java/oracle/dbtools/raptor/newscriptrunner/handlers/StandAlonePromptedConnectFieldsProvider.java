/*
 * Fills in a connect's missing user name and password by prompting, always working on a copy of
 * the given details. The user name is asked for when retrying or when none is set. The password is
 * asked for when retrying or when no slash or no password is recorded. A null answer to either
 * prompt returns null.
 */
package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.IGetPromptedConnectFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Asks in a terminal for the user name and password a connect is missing.
 */
public class StandAlonePromptedConnectFieldsProvider implements IGetPromptedConnectFieldsProvider {

    @Override
    public ConnectionDetails get3Fields(ScriptRunnerContext ctx, ConnectionDetails cd, boolean retry) {
        ConnectionDetails ret = new ConnectionDetails();
        ret.cloneFrom(cd);
        // The answer is parsed as a connect string such as "u/p@db". Each parsed part replaces the
        // current one only when present, and a blank answer keeps the current name.
        if (retry || ret.getConnectName() == null || ret.getConnectName().isEmpty()) {
            String user = ConsoleInput.readLine(ctx, "Username? (" + nvl(ret.getConnectName()) + ") ", false);
            if (user == null) {
                return null;
            }
            if (!user.trim().isEmpty()) {
                ConnectionDetails parsed = new ConnectionDetails(user.trim());
                ret.setConnectName(parsed.getConnectName());
                if (parsed.getSlash() != -1) {
                    ret.setConnectPassword(parsed.getConnectPassword());
                }
                if (parsed.getConnectDB() != null) {
                    ret.setConnectDB(parsed.getConnectDB());
                }
                if (parsed.getRole() != null) {
                    ret.setRole(parsed.getRole());
                }
            }
        }
        if (retry || ret.getSlash() == -1 || ret.getConnectPassword() == null) {
            String pwd = ConsoleInput.readLine(ctx, "Password? (**********?) ", true);
            if (pwd == null) {
                return null;
            }
            ret.setConnectPassword(Secrets.instance().of(pwd.toCharArray(), false));
            // With no slash recorded, the slash is placed just after the name, so a name "hr"
            // gives 2. Once this is set, the slash check before the password prompt no longer sees
            // -1.
            if (ret.getSlash() == -1) {
                ret.setSlash(ret.getConnectName() == null ? 0 : ret.getConnectName().length());
            }
        }
        return ret;
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
