/*
 * Completes protected database OCIDs or display names within a compartment, and also acts as a
 * Transformer that turns a typed display name back into its OCID. listItems stores its latest
 * listing in an instance list, and transform searches that list. transform therefore finds a match
 * only after a listing has run on the same instance; until then, or when nothing matches, it
 * returns the input unchanged.
 */
package oracle.dbtools.extension.rcv.commands.completer;

import com.oracle.bmc.recovery.model.ProtectedDatabaseSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.oci.OCIDatabaseRecoveryClient;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public class ProtectedDatabaseCompleter extends BaseOCIDatabaseRecoveryCompleter<ProtectedDatabaseSummary>
        implements Transformer<String, String> {
    /**
     * Cleared and refilled in place by each listItems call, so it holds only the most recently
     * listed compartment.
     */
    private final List<ProtectedDatabaseSummary> result = new ArrayList<>();

    /**
     * Instances come only from the static factories, which fix the field the mapper returns.
     */
    private ProtectedDatabaseCompleter(Function<ProtectedDatabaseSummary, String> mapper) {
        super(mapper);
    }

    public static ProtectedDatabaseCompleter of(Function<ProtectedDatabaseSummary, String> mapper) {
        return new ProtectedDatabaseCompleter(mapper);
    }

    public static ProtectedDatabaseCompleter ofIds() {
        return of(ProtectedDatabaseSummary::getId);
    }

    public static ProtectedDatabaseCompleter ofNames() {
        return of(ProtectedDatabaseSummary::getDisplayName);
    }

    @Override
    protected List<ProtectedDatabaseSummary> listItems(OCIDatabaseRecoveryClient client, String tenantId,
            Map<String, Object> transformedOptionsMap) {

        // Without a compartment option the tenancy OCID is used, which is the root compartment. A
        // non-String option value would fail the cast with a ClassCastException.
        Object compartmentId = transformedOptionsMap.get(RCVOptions.COMPARTMENT_ID_O.getId().toString());

        result.clear();
        result.addAll(
                client.listProtectedDatabases(
                        compartmentId == null ? tenantId : (String) compartmentId));

        return result;
    }

    @Override
    public String transform(String rawValue, TransformContext context, Environment environment) {
        // The display name comparison ignores case and the first match wins. For example, rawValue
        // "mydb" with a listed "MyDB" returns that database's OCID, while a value that matches no
        // name, such as an OCID typed directly, passes through as is.
        return result.stream()
                .filter(policy -> policy.getDisplayName().equalsIgnoreCase(rawValue))
                .map(ProtectedDatabaseSummary::getId)
                .findFirst()
                .orElse(rawValue); // fallback
    }
}
