package oracle.dbtools.extension.project.core.completers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

/**
 * Suggests the permitted values for the config key held under "NAME" in the transformed options.
 */
public class ConfigValueCompleter implements SemanticCompleter {

	/**
	 * gets completer for the allowed values of a project config key
	 * 
	 */
	public List<CompletionItem> complete(final String prefix, ScriptRunnerContext ctx,
			Map<String, Object> transformedOptionsMap) {
		ArrayList<CompletionItem> vals = new ArrayList<CompletionItem>();

		// Get config name ...
		String name = (String) transformedOptionsMap.get("NAME");
		// Stays null when no name is given or the key has no allowed values, and in either case an
		// empty list is returned.
		String allowed = null;
		
		// If a name is given, look up its allowed values
		if (name != null) {
			allowed = ProjectSettings.getAllowedValues(name);
			if (allowed != null) {
				// CSV string - convert to list
				for (String item: allowed.split(",")) {
					 // Items are added as split, so spaces after commas stay in the suggestion:
					 // "a, b" yields "a" and " b".
					 vals.add(new CompletionItem(item, Type.KEYWORD));					
				}
			}
			
		}
	
		return vals;
	}


}
