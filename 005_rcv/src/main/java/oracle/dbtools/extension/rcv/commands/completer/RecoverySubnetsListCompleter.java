/*
 * Completes entries for a comma-separated list of recovery subnet names. It builds its own client
 * from the globally saved config file and profile name and targets the region stored in the script
 * context. It lists subnets in the compartment option or, failing that, in the tenancy, and
 * appends each name to the text already typed. Apart from the compartment, it reads no command
 * options: neither endpoint nor region comes from them.
 */
package oracle.dbtools.extension.rcv.commands.completer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.core.oci.OCIProfiles;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.oci.OCIDatabaseRecoveryClient;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.util.Logger;

public final class RecoverySubnetsListCompleter implements SemanticCompleter {

    public List<CompletionItem> complete(
            String prefix,
            ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap
    ) {
        try {
            OCIAuthentication authentication=GlobalMetadata.load().getAuthentication();
            OCIProfile profile;
                // If no profile is found, the null check below skips the listing and the method
                // returns an empty list.
                OCIProfiles profiles = OCIProfiles.builder().configPath(authentication.getConfigFile()).build();
                profile = profiles.getProfile(authentication.getProfileName());
            if(profile != null) {
                OCIDatabaseRecoveryClient.Builder builder = OCIDatabaseRecoveryClient.builder(profile);
                // The region comes from the context property and not from the command options.
                // When the property is unset, builder.region is not called.
                String region = ctx.getStringProperty("oci.region.name", null);
                if (region != null) {
                    builder.region(region);
                }
                OCIDatabaseRecoveryClient client = builder.build();
                Object compartmentId = transformedOptionsMap.get(RCVOptions.COMPARTMENT_ID_O.getId().toString());
                if (compartmentId != null) {
                    // Records the chosen compartment in the context under
                    // "oci.recoverySubnet.compartment" before the listing.
                    ctx.putProperty("oci.recoverySubnet.compartment",compartmentId);
                    return getItems(client, (String) compartmentId,  prefix);
                } else {
                    return getItems(client, profile.getTenantId(), prefix);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught and logged here, so runtime errors raised by the client
            // reach the caller.
            Logger.warn(this.getClass(), e.getMessage(), e);
        }
        return List.of();
    }
    /**
     * The prefix is the whole text typed so far, for example "subA,". A subnet whose name equals
     * the prefix with its commas removed ("subA") is left out, and every other name is appended to
     * the prefix, giving "subA,subB". A blank prefix returns the names alone.
     */
    private List<CompletionItem> getItems(OCIDatabaseRecoveryClient client, String compartmentId, String prefix) {
        return client.listRecoverySubnets(compartmentId).stream()
                .filter(rs -> !rs.getDisplayName().equals(prefix.replace(",", "")))
                .map(recoverySubnet -> new CompletionItem((prefix.isBlank() ? recoverySubnet.getDisplayName():prefix+recoverySubnet.getDisplayName()), CompletionItem.Type.KEYWORD))
                .collect(Collectors.toUnmodifiableList());
    }
}
