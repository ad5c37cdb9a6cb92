/*
 * Warns about user settings whose system entry has pub equal to "N". The check fails if any such
 * setting exists, and logs a single INFO when none do.
 */
package oracle.dbtools.extension.project.core.verify.services.settings;

import java.util.HashMap;

import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.settings.Settings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

public class NonPublicSettings implements VerifyServiceInterface {
    @Override
    public String getName() {
        return "VerifyNonPublicSettings";
    }

    @Override
    public String getGroup() {
        return "Settings";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {
        // This flag stays true until a hidden key is found. The loop does not stop early, so each
        // hidden key gets its own WARN.
        boolean status = true;
        for (String key : ProjectSettings.getUserConfigMap().keySet()) {
            Settings setting = ProjectSettings.getSystemConfigMap().get(key);
            // The lookup uses the raw user key, so an indexed "a.b[0]" is not matched as "a.b".
            // The test is a case-sensitive equals("N").
            if (setting != null && setting.getPub().equals("N")) {
                String msg = VerifyMessages.format("NON_PUBLIC_SETTINGS",key);
                addMessage(MessageLevel.WARN, msg);
                status = false;
            }
        }
        if (status) {
            addMessage(MessageLevel.INFO, VerifyMessages.getString("NON_PUBLIC_SETTINGS_INFO"));
        }
        return status;
    }
}
