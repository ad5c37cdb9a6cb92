/*
 * Wraps the shared installation check so commands can test for the annotations package in one
 * place.
 */
package oracle.dbtools.extension.aienrichment.core;

import java.sql.Connection;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;
import oracle.dbtools.rag.utils.AIEnrichmentStatusChecker;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class AIEnrichmentPackageChecker {

    private AIEnrichmentPackageChecker() {
    }

    public static boolean isInstalled(Connection conn) {
        return AIEnrichmentStatusChecker.isInstalled(conn);
    }

    /**
     * Guard for commands that need the package: returns true with no output when installed,
     * otherwise prints a hint naming the install command and returns false.
     */
    public static boolean requireInstalled(Connection conn, ScriptRunnerContext ctx) {
        if (isInstalled(conn)) {
            return true;
        }

        ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_NOT_INSTALLED_INSTALL_COMMAND"));
        return false;
    }
}
