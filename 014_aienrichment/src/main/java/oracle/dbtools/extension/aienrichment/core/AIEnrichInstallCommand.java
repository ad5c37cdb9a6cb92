/*
 * Installs the annotations package into the connected database by running a bundled SQL script
 * through the SQL command runner, then asks the package checker whether the install worked instead
 * of reading the runner's output. It returns true only when the package was absent before the call
 * and present after it; every other outcome writes a message to the context and returns false.
 */
package oracle.dbtools.extension.aienrichment.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

public class AIEnrichInstallCommand {
    public static boolean installPackage(Connection conn, ScriptRunnerContext ctx) {

        if (conn == null) {
            ctx.writeln(AIEnrichmentExtensionMessages.getString("NO_CONN"));
            return false;
        }

        // An existing install is reported through the status command and returns false, meaning
        // nothing was installed by this call.
        if (AIEnrichmentPackageChecker.isInstalled(conn)) {
            AIEnrichStatusCommand.checkStatus(conn,ctx);
            return false;
        }

        SqlClCommandsRunner sqlClCommandsRunner = SqlClCommandsRunner.builder().connection(conn).context(ctx).build();

        try (final InputStream in = AIEnrichInstallCommand.class.getResourceAsStream(
                "/oracle/dbtools/extension/aienrichment/sql/annotations_package_install_all.sql")) {
            if (in == null) {
                ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_NOT_FOUND"));
                return false;
            }

            // The runner executes scripts by path with the @ prefix, so the classpath resource is
            // first copied to a temporary file.
            Path tempFile = Files.createTempFile("script", ".sql");
            Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);

            ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_RUNNING"));
            String res = sqlClCommandsRunner.run("@" + tempFile.toAbsolutePath());
            // A failed commit is ignored here; the re-check below decides success.
            try {
                conn.commit();
            } catch (Exception e) {
            }
            if (AIEnrichmentPackageChecker.isInstalled(conn)) {
                ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_INSTALLED_SUCCESSFULLY"));
                return true;
            } else {
                ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_NOT_INSTALLED"));
                if (res != null && !res.isEmpty()) {
                    ctx.writeln(res);
                }
                return false;
            }
        } catch (IOException e) {
            ctx.writeln(e.getMessage());
            return false;
        }
    }
}
