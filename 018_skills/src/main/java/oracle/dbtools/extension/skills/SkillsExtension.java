/*
 * Service provider that hands the host one command listener class, SkillsCommand, and reads the
 * extension's name, description and version text from the skills message bundle.
 */
package oracle.dbtools.extension.skills;

import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.extension.skills.commands.SkillsCommand;
import oracle.dbtools.extension.skills.commands.SkillsMessages;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public class SkillsExtension implements MultiCommandSQLCLService {

    @Override
    public List<Class<? extends CommandListener>> getCommandListeners() {
        return List.of(SkillsCommand.class);
    }

    /**
     * Returns null; the only listener is supplied by getCommandListeners above.
     */
    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return null;
    }

    @Override
    public String getExtensionDescription() {
        return SkillsMessages.getString("SKILLS_EXTENSION_DESCRIPTION");
    }

    @Override
    public String getExtensionName() {
        return SkillsMessages.getString("SKILLS_EXTENSION_NAME");
    }

    @Override
    public String getExtensionVersion() {
        // The version string comes from a message key, not from a compiled constant.
        return SkillsMessages.getString("SQLclVersion.VERSION");
    }
}
