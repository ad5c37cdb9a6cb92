package oracle.dbtools.extension.project.core.completers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

/**
 * Suggests keys taken from the system config map, with the set shown depending on whether anything
 * has been typed yet.
 */
public class ConfigKeyCompleter implements SemanticCompleter {

	/** gets completer for project config keys */
	public List<CompletionItem> complete(final String prefix, ScriptRunnerContext ctx,
			Map<String, Object> transformedOptionsMap) {

		// Add all keys in the config map ...
		ArrayList<CompletionItem> vals = new ArrayList<CompletionItem>();
		Set<String> keys = null;

		// If there is no prefix - then limit the CHoices to single level keys (no
		// sub-keys with 'dot/dot' type structure in menu)
		if (prefix.isEmpty()) {
			// Add all keys in the config map ...
			keys = ProjectSettings.getSystemConfigMap().keySet();
			for (String item : keys) {
				// With an empty prefix only top-level keys are offered, so a key such as "a.b" is
				// hidden until the user starts typing.
				if (item.contains(".") == false) {
					vals.add(new CompletionItem(item, Type.KEYWORD));
				}

			}
		} else {
			// No filter for prefix if we have something entered
			keys = ProjectSettings.getSystemConfigMap().keySet();
			// Once a prefix exists every key is returned unfiltered, including dotted sub-keys.
			for (String item : keys) {
				vals.add(new CompletionItem(item, Type.KEYWORD));
			}
		}
		return vals;
	}
}
