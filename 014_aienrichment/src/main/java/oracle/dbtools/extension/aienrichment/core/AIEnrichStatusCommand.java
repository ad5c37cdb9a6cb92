/*
 * Writes to the script context whether the annotations package is present, using the package
 * checker for the test, and is also called by the install command when the package is already
 * there.
 */
package oracle.dbtools.extension.aienrichment.core;

import java.sql.Connection;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class AIEnrichStatusCommand {
    final static String scriptName = "annotations_package_install_all";

    static boolean hasScriptRan(Connection conn) {
        return AIEnrichmentPackageChecker.isInstalled(conn);

    }

    public static void checkStatus(Connection conn, ScriptRunnerContext ctx) {
        if (hasScriptRan(conn)) {
            ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_ALREADY_INSTALLED"));
        } else
            ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_NOT_INSTALLED"));
    }
}
