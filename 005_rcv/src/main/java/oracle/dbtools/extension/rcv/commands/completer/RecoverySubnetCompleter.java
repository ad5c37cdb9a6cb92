/*
 * Completes recovery service subnet OCIDs or display names for a compartment. It relies on the
 * base class for client setup and for the global profile, and each call makes a fresh listing.
 */
package oracle.dbtools.extension.rcv.commands.completer;

import com.oracle.bmc.recovery.model.RecoveryServiceSubnetSummary;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.oci.OCIDatabaseRecoveryClient;

public class RecoverySubnetCompleter extends BaseOCIDatabaseRecoveryCompleter<RecoveryServiceSubnetSummary> {
    private RecoverySubnetCompleter(Function<RecoveryServiceSubnetSummary, String> mapper) {
        super(mapper);
    }

    /**
     * ofIds and ofNames fix the mapper, while of takes any function from a subnet summary to its
     * completion text.
     */
    public static RecoverySubnetCompleter of(Function<RecoveryServiceSubnetSummary, String> mapper) {
        return new RecoverySubnetCompleter(mapper);
    }

    public static RecoverySubnetCompleter ofIds() {
        return of(RecoveryServiceSubnetSummary::getId);
    }

    public static RecoverySubnetCompleter ofNames() {
        return of(RecoveryServiceSubnetSummary::getDisplayName);
    }

    @Override
    protected List<RecoveryServiceSubnetSummary> listItems(
            OCIDatabaseRecoveryClient client,
            String tenantId,
            Map<String, Object> transformedOptionsMap) {

        // Falls back to the tenancy OCID when no compartment option is given. A non-String option
        // value would fail the cast.
        Object compartmentId =
                transformedOptionsMap.get(RCVOptions.COMPARTMENT_ID_O.getId().toString());

        return client.listRecoverySubnets(
                compartmentId == null ? tenantId : (String) compartmentId);
    }
}
