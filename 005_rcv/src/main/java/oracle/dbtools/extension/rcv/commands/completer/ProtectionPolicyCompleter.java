/*
 * Completes protection policy OCIDs or display names for a compartment, depending on the factory
 * used. Each listing is fetched fresh from the client, and nothing is cached between calls.
 */
package oracle.dbtools.extension.rcv.commands.completer;

import com.oracle.bmc.recovery.model.ProtectionPolicySummary;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.oci.OCIDatabaseRecoveryClient;

public class ProtectionPolicyCompleter extends BaseOCIDatabaseRecoveryCompleter<ProtectionPolicySummary> {
    private ProtectionPolicyCompleter(Function<ProtectionPolicySummary, String> mapper) {
        super(mapper);
    }

    /**
     * of accepts any mapper, while ofIds and ofNames are the two fixed forms.
     */
    public static ProtectionPolicyCompleter of(Function<ProtectionPolicySummary, String> mapper) {
        return new ProtectionPolicyCompleter(mapper);
    }

    public static ProtectionPolicyCompleter ofIds() {
        return of(ProtectionPolicySummary::getId);
    }

    public static ProtectionPolicyCompleter ofNames() {
        return of(ProtectionPolicySummary::getDisplayName);
    }

    @Override
    protected List<ProtectionPolicySummary> listItems(
            OCIDatabaseRecoveryClient client,
            String tenantId,
            Map<String, Object> transformedOptionsMap) {

        // If the compartment option is set it must hold a String, or the cast throws. When it is
        // absent, the tenancy OCID is used as the root compartment.
        Object compartmentId =
                transformedOptionsMap.get(RCVOptions.COMPARTMENT_ID_O.getId().toString());

        return client.listProtectionPolicies(compartmentId == null ? tenantId : (String) compartmentId);
    }
}
