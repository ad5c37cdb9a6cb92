/*
 * Registers the extension with SQLcl: it names one command listener class to handle its command
 * and reports no further listeners. It supplies fixed name and description text, and a version
 * read from the message bundle.
 */
package oracle.dbtools.extension.aienrichment;

import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.extension.aienrichment.command.AIEnrichCommand;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public class AIEnrichmentExtension implements MultiCommandSQLCLService {

	@Override
	public Class<? extends CommandListener> getCommandListener() {
		return AIEnrichCommand.class;
	}

	@Override
	public List<Class<? extends CommandListener>> getCommandListeners() {
		return List.of(); // No additional commands are registered
	}

	@Override
	public String getExtensionDescription() {
		return "SQLcl Schema Enrichment Tools";
	}

	@Override
	public String getExtensionName() {
		return "Schema Enrichment for AI";
	}

	@Override
	public String getExtensionVersion() {
		// The version text is held in the bundle under SQLclVersion.VERSION, so it comes from the
		// properties rather than from code.
		return AIEnrichmentExtensionMessages.getString(AIEnrichmentExtensionMessages.SQLclVersion_VERSION);
	}
}
