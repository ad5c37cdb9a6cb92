/*
 * Raises an alert when the files used for API-key authentication have permissions other than 600.
 * The authentication settings are read from GlobalMetadata.load(), and only the API_KEY method is
 * examined. Every other method returns PASS with a null message. The config file is tested before
 * the key file, so when both are too open only the config file is reported. A file that does not
 * exist is never flagged.
 */
package oracle.dbtools.extension.rcv.check.health;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.utils.FilePermissions;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;

public class FilePermissionsHealthCheck extends Check {
    private Connection conn;
    private WorkflowLogger logger;
    public static final String NAME = "File Permissions Health Check";
    public FilePermissionsHealthCheck(Connection conn) {
        super(conn, NAME, CheckId.FILE_PERMISSIONS, true);
        this.conn = conn;
        logger = this.getLogger();
    }

    @Override
    public CheckResult run() {
        GlobalMetadata globalMetadata = GlobalMetadata.load();
        OCIAuthentication authentication = globalMetadata.getAuthentication();
        if (authentication.getMethod().equals(OCIAuthentication.Method.API_KEY)) {
            try {
                String keyFile = authentication.getKeyFile();
                String configFile = authentication.getConfigFile();
                // A missing config file short-circuits the test and moves on to the key file. Its
                // alert message also carries the key file path as a second argument.
                if (Files.exists(Path.of(configFile)) && !FilePermissions.is600(configFile)) {
                    String error = CheckMessages.format("FILE_PERMISSIONS_CONFIG_FILE_INSECURE", authentication.getConfigFile(), keyFile);
                    return new CheckResult(CheckResult.Status.ALERT, error);
                } else if (Files.exists(Path.of(keyFile)) && !FilePermissions.is600(keyFile)) {
                    String error = CheckMessages.format("FILE_PERMISSIONS_INSECURE", keyFile);
                    return new CheckResult(CheckResult.Status.ALERT, error);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "ERROR: " + e.getMessage());
                return new CheckResult(CheckResult.Status.FAIL, "FILE_PERMISSIONS_UNABLE_TO_VERIFY");
            }
        }

        // Reached for non-API_KEY methods, and when both files are absent or already at 600.
        return new CheckResult(CheckResult.Status.PASS, null);
    }
}
