/*
 * Passes or fails a Project-group check purely on
 * ProjectUtils.isEmitSchemaAndSubstituteSchemaCompatible(). It logs a localized INFO or ERROR
 * message to match the result.
 */
package oracle.dbtools.extension.project.core.verify.services.project;

import java.util.HashMap;

import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

public class SubstituteSchemasService implements VerifyServiceInterface {
    @Override
    public String getName() {
        return "SubstituteSchemas";
    }

    @Override
    public String getGroup() {
        return "Project";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {
        // The params argument is never read, so callers cannot change the outcome through it.
        if (ProjectUtils.isEmitSchemaAndSubstituteSchemaCompatible()) {
            addMessage(MessageLevel.INFO, ProjectMessages.getString("EMIT_SUBSTITUTE_SCHEMAS_COMPATIBLE"));
            return true;
        } else {
            addMessage(MessageLevel.ERROR, ProjectMessages.getString("EMIT_SUBSTITUTE_SCHEMAS_INCOMPATIBLE"));
            return false;
        }
    }    
}
