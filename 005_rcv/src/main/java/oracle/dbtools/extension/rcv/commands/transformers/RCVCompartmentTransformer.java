/*
 * Resolves a compartment option through the path mapper's pathToOcid, using the OCI profile named
 * in the stored global metadata. Blank input, an unresolved path and any I/O or runtime failure
 * all return the raw value unchanged, so this transform never adds an error to the context. The
 * mapper and completer can be injected through the two-argument constructor; the no-argument
 * constructor supplies defaults.
 */
package oracle.dbtools.extension.rcv.commands.transformers;

import java.io.IOException;

import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.extension.rcv.commands.completer.RCVCompartmentCompleter;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.net.commands.completers.CompartmentCompleter;
import oracle.dbtools.net.commands.completers.CompartmentPathMapper;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.util.Logger;

public class RCVCompartmentTransformer implements Transformer<String, String> {
    private final CompartmentPathMapper compartmentPathMapper;
    private final CompartmentCompleter compartmentCompleter;

    public RCVCompartmentTransformer(CompartmentPathMapper compartmentPathMapper,
            CompartmentCompleter compartmentCompleter) {
        this.compartmentPathMapper = compartmentPathMapper;
        this.compartmentCompleter = compartmentCompleter;
    }

    public RCVCompartmentTransformer() {
        this(new CompartmentPathMapper(), RCVCompartmentCompleter.ofDisplayNames());
    }

    @Override
    public String transform(String rawValue, TransformContext context, Environment environment) {
        // Blank input skips loading metadata entirely and is passed through as typed.
        if (rawValue.isBlank()) {
            return rawValue;
        }

        try {
            OCIAuthentication authentication = GlobalMetadata.load().getAuthentication();
            OCIProfile profile = compartmentCompleter
                    .getProfile(authentication.getConfigFile(), authentication.getProfileName());
            // An empty Optional from the mapper keeps the raw value, so input it cannot resolve
            // passes through unchanged.
            return compartmentPathMapper.pathToOcid(profile, rawValue).orElse(rawValue);
        } catch (IOException | RuntimeException e) {
            Logger.warn(getClass(), e.getMessage(), e);
            return rawValue;
        }
    }
}
