/*
 * Checks the project's "sqlcl.version" setting against the version reported by ProjectConfig. A
 * missing setting, or one that sorts before the current version, logs an ERROR and fails.
 * Otherwise the check logs an INFO and passes.
 */
package oracle.dbtools.extension.project.core.verify.services.project;

import java.util.HashMap;

import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

/**
 * Service to verify that the SQLcl version is correct.
 */
public class SqlClVersionService implements VerifyServiceInterface {

    @Override
    public String getName() {
        return "SQLclVersion";
    }

    @Override
    public String getGroup() {
        return "Project";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {

        try {
            String expectedVersion = ProjectSettings.getSettingAsString("sqlcl.version");
            String currentVersion = ProjectConfig.getSqlclVersion();
            // This is a plain String compareTo, so versions are compared character by character.
            // For example, expected "23.4" against current "24.1" fails at '3' < '4'. An equal or
            // later expected string passes.
            if (expectedVersion == null || (expectedVersion.compareTo(currentVersion) < 0)) {
                addMessage(MessageLevel.ERROR, VerifyMessages.format("BAD_VERSION", expectedVersion, currentVersion));
            } else {
                addMessage(MessageLevel.INFO, "SQLcl Version check passed");
                return true;
            }
        } catch (Exception e) {
            addMessage(MessageLevel.ERROR, "EXCEPTION",
                    "exception", e);
        }

        // Both the ERROR branch and any caught exception end here and return false.
        return false;
    }

}
