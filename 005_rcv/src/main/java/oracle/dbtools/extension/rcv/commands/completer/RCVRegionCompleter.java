/*
 * Offers OCI region identifiers known to the SDK's Region values as keyword completions, filtered
 * by the typed prefix and kept in the order Region.values() returns.
 */
package oracle.dbtools.extension.rcv.commands.completer;

import com.oracle.bmc.Region;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public final class RCVRegionCompleter implements SemanticCompleter {

    public List<CompletionItem> complete(
            String prefix,
            ScriptRunnerContext ctx,
            Map<String, Object> transformedOptionsMap) {

        // Only the prefix is lowercased, and Locale.ROOT is used so that the result does not
        // depend on the default locale; under a Turkish locale, for example, "I" would otherwise
        // become a dotless i.
        String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);

        return Arrays.stream(Region.values())
                .map(Region::getRegionId)
                .filter(region -> region.startsWith(normalizedPrefix))
                .map(region -> new CompletionItem(
                        region,
                        CompletionItem.Type.KEYWORD))
                .collect(Collectors.toUnmodifiableList());
    }
}
