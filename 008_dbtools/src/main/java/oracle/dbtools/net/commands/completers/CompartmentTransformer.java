/*
 * Turns a user-typed compartment path into a compartment OCID before a command uses it. It reads
 * the profile name from the script context and loads the profile through the completer. It then
 * resolves the path with the same CompartmentPathMapper that the completer uses. Any value that
 * cannot be resolved, including a blank one or one entered when no profile is set, is returned
 * unchanged.
 */
package oracle.dbtools.net.commands.completers;

import java.io.IOException;

import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.util.Logger;

public class CompartmentTransformer implements Transformer<String, String> {
    /**
     * Shared with the completer built by the factories below, so both read and fill the same
     * compartment cache.
     */
    private final CompartmentPathMapper compartmentPathMapper;
    private final CompartmentCompleter compartmentCompleter;

    protected CompartmentTransformer(CompartmentPathMapper compartmentPathMapper,
                                  CompartmentCompleter compartmentCompleter) {
        this.compartmentPathMapper = compartmentPathMapper;
        this.compartmentCompleter = compartmentCompleter;
    }

    public static CompartmentTransformer create(CompartmentPathMapper compartmentPathMapper,
                                              CompartmentCompleter compartmentCompleter) {
        return new CompartmentTransformer(compartmentPathMapper, compartmentCompleter);
    }

    public static CompartmentTransformer create(CompartmentPathMapper compartmentPathMapper) {
        return create(compartmentPathMapper, CompartmentCompleter.ofDisplayNames(
                compartmentPathMapper
        ));
    }

    /**
     * One mapper instance is passed to both the transformer and its completer, so paths resolved
     * while completing are cached for transforming.
     */
    public static CompartmentTransformer create() {
        CompartmentPathMapper compartmentPathMapper = new CompartmentPathMapper();
        return create(compartmentPathMapper,
                CompartmentCompleter.ofDisplayNames(compartmentPathMapper));
    }

    @Override
    public String transform(String rawValue, TransformContext context, Environment environment) {
        // Blank input skips every lookup and is returned as typed.
        if (!rawValue.isBlank()) {
            ScriptRunnerContext ctx = environment.getCtx();

            String profileName = ctx.getStringProperty("oci.profile.name", null);

            // Without a profile name in the context, no OCI call is made.
            if (profileName != null) {
                try {
                    OCIProfile profile = compartmentCompleter.getProfile(null, profileName);
                    // For example, "MyTenancy/Dev" becomes Dev's OCID, while a raw OCID matches no
                    // child name and so passes through unchanged.
                    return compartmentPathMapper.pathToOcid(profile, rawValue).orElse(rawValue);

                } catch(IOException | RuntimeException e) {
                    // Exceptions, including those from a missing profile, are logged and the raw
                    // value is returned.
                    Logger.warn(this.getClass(), e.getMessage(), e);
                }
            }
        }

        // pass through unknown values
        return rawValue;
    }
}
