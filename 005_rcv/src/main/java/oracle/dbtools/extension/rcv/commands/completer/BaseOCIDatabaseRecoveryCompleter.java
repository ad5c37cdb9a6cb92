/*
 * Shared base for completers that list Recovery Service objects through OCIDatabaseRecoveryClient
 * and turn each object into completion text with a mapper supplied by the subclass factory. The
 * client builder starts from an OCIProfile, which getProfile always resolves from the globally
 * saved authentication settings and never from its arguments. The builder is pointed at the
 * endpoint option when one is given, otherwise at the region option. Each subclass overrides
 * listItems to choose what is listed.
 */
package oracle.dbtools.extension.rcv.commands.completer;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.oci.OCIDatabaseRecoveryClient;
import oracle.dbtools.net.commands.completers.BaseOCICompleter;

public abstract class BaseOCIDatabaseRecoveryCompleter<T>
        extends BaseOCICompleter<OCIDatabaseRecoveryClient, OCIDatabaseRecoveryClient.Builder, T> {

    /**
     * Maps one listed item to the string offered as a completion, for example its OCID or its
     * display name.
     */
    protected final Function<T, String> mapper;

    protected BaseOCIDatabaseRecoveryCompleter(Function<T, String> mapper) {
        this.mapper = mapper;
    }

    @Override
    public OCIDatabaseRecoveryClient.Builder getClientBuilder(
            OCIProfile profile,
            Map<String, Object> transformedOptionsMap) {

        // Options are looked up by the string form of their option id, and an option that was not
        // supplied reads as null.
        Object endpoint = transformedOptionsMap.get(RCVOptions.ENDPOINT_O.getId().toString());
        Object region = transformedOptionsMap.get(RCVOptions.REGION_O.getId().toString());

        OCIDatabaseRecoveryClient.Builder builder =
                OCIDatabaseRecoveryClient.builder(profile);

        // An endpoint takes priority over a region. With neither option set, no endpoint or region
        // call is made on the builder.
        if (endpoint != null) {
            builder.endpoint((String) endpoint);
        } else if (region != null) {
            builder.region((String) region);
        }

        return builder;
    }

    /**
     * The prefix is not used here, so every item is mapped the same way whatever the user has
     * typed.
     */
    protected String mapItem(T item, String prefix) {
        return this.mapper.apply(item);
    }

    @Override
    protected OCIProfile getProfile(String configPath, String profileName)
            throws IOException {
        OCIAuthentication authentication =
                GlobalMetadata.load().getAuthentication();

        // Both parameters are overwritten before the super call, so values passed in by the caller
        // have no effect.
        configPath = authentication.getConfigFile();
        profileName = authentication.getProfileName();

        return super.getProfile(configPath, profileName);
    }
}
