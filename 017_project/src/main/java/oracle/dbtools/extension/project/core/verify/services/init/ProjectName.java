package oracle.dbtools.extension.project.core.verify.services.init;

import java.util.HashMap;

import oracle.dbtools.extension.project.commands.init.InitMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

public class ProjectName implements VerifyServiceInterface {
    @Override
    public String getName() {
        return "VerifyProjectName";
    }

    @Override
    public String getGroup() {
        return "Init";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {

        try {
            String name;
            boolean singleSpaces;
            boolean replaceWhitespace;

            // Caller values are used only when exactly three entries are given; any other count
            // falls back to the "project" setting with both options on. Missing or non-boolean
            // entries throw and are reported by the catch below.
            if (params != null && params.size() == 3) {
                name = params.get("projectName").toString();
                singleSpaces = (boolean) params.get("singleSpaces");
                replaceWhitespace = (boolean) params.get("replaceWhitespace");
            } else {
                name = ProjectSettings.getSettingAsString("project");
                singleSpaces = true;
                replaceWhitespace = true;
            }

            if (name == null || name.isEmpty()) {
                addMessage(MessageLevel.ERROR, "Name can not be null, unable to determine name.");
                return false;
            }

            String safe = name.trim();

            // Block 1 — Forbidden characters
            // ------------------------------
            // Removed:    <  >  :  '  "  /  \  |  ?  *  {  }  %  @

            safe = safe.replaceAll("[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|@]", "");  // delete

            // Block 2 — Multiple consecutive spaces
            // -----------------------------------
            // Replace runs of spaces with a single space.
            if (singleSpaces) {
                // Only literal spaces are collapsed here; tabs and other whitespace are left for
                // Block 3.
                safe = safe.replaceAll(" {2,}", " ");
            }

            // Block 3 — Whitespace that should be converted to underscores
            // ------------------------------------------------------------
            // Wherever spaces are converted to underscores, any
            // *multi-character whitespace* sequences (tabs, repeated spaces,
            // mix of spaces and tabs) must be replaced by a *single* underscore.

            if (replaceWhitespace) {
                // Example: "my  \t proj" becomes "my_proj"; each whole run maps to one underscore,
                // whether or not Block 2 ran.
                safe = safe.replaceAll("\\s+", "_");
            }

            addMessage(MessageLevel.INFO, InitMessages.format("PROJECT_NAME_RESULT", safe));
        } catch (Exception e) {
            addMessage(MessageLevel.ERROR, "EXCEPTION",
                    "exception", e);
            return false;
        }
        return true;
    }
}
