/*
 * Compartment completer for the recovery commands that offers compartments by display name, with a
 * CompartmentPathMapper passed to the parent CompartmentCompleter. Profile lookup is redirected to
 * the config file and profile name held in the globally saved authentication settings, the same
 * identity that BaseOCIDatabaseRecoveryCompleter uses.
 */
package oracle.dbtools.extension.rcv.commands.completer;

import java.io.IOException;
import java.util.function.Function;

import oracle.dbtools.core.oci.OCICompartment;
import oracle.dbtools.core.oci.OCIObject;
import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.net.commands.completers.CompartmentCompleter;
import oracle.dbtools.net.commands.completers.CompartmentPathMapper;

public class RCVCompartmentCompleter extends CompartmentCompleter {

    private RCVCompartmentCompleter(
            Function<OCICompartment, String> mapper,
            CompartmentPathMapper compartmentMapper) {
        super(mapper, compartmentMapper);
    }

    /**
     * The declared return type is the parent CompartmentCompleter. This form creates a new default
     * CompartmentPathMapper for each instance.
     */
    public static CompartmentCompleter ofDisplayNames() {
        return new RCVCompartmentCompleter(
                OCIObject::getDisplayName,
                new CompartmentPathMapper());
    }

    /**
     * Lets the caller supply its own path mapper, or share one between completers.
     */
    public static CompartmentCompleter ofDisplayNames(
            CompartmentPathMapper compartmentPathMapper) {

        return new RCVCompartmentCompleter(
                OCIObject::getDisplayName,
                compartmentPathMapper);
    }

    @Override
    public OCIProfile getProfile(String configPath, String profileName)
            throws IOException {

        OCIAuthentication authentication =
                GlobalMetadata.load().getAuthentication();

        // The configPath and profileName passed in are discarded in favour of the global settings.
        configPath = authentication.getConfigFile();
        profileName = authentication.getProfileName();

        return super.getProfile(configPath, profileName);
    }
}
