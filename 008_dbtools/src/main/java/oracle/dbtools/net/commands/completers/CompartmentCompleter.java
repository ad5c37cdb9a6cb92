/*
 * Completes compartment paths one level at a time. A blank prefix yields only the tenancy display
 * name followed by "/". Any other prefix is resolved to a compartment OCID through the shared
 * CompartmentPathMapper, and each direct child is then offered as the prefix plus the mapped name
 * plus "/". Failures are logged and produce whatever was collected so far.
 */
package oracle.dbtools.net.commands.completers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.core.oci.OCICompartment;
import oracle.dbtools.core.oci.OCIIdentityClient;
import oracle.dbtools.core.oci.OCIObject;
import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.core.oci.OCIProfiles;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.util.Logger;

/**
 * Completer for OCI compartments.
 */
public class CompartmentCompleter implements SemanticCompleter {

    /**
     * Turns a compartment into the text segment that is appended to the prefix; both factories use
     * the display name.
     */
    private final Function<OCICompartment, String> mapper;
    /**
     * Resolves the typed path to the OCID whose children are listed; sharing an instance shares
     * its per-profile cache.
     */
    private final CompartmentPathMapper compartmentPathMapper;

    protected CompartmentCompleter(Function<OCICompartment, String> mapper, CompartmentPathMapper compartmentMapper) {
        this.mapper = mapper;
        this.compartmentPathMapper = compartmentMapper;
    }

    public static CompartmentCompleter ofDisplayNames() {
        return new CompartmentCompleter(OCIObject::getDisplayName, new CompartmentPathMapper());
    }

    public static CompartmentCompleter ofDisplayNames(CompartmentPathMapper compartmentPathMapper) {
        return new CompartmentCompleter(OCIObject::getDisplayName, compartmentPathMapper);
    }


    @Override
    public List<CompletionItem> complete(String prefix,
                                         ScriptRunnerContext ctx,
                                         Map<String, Object> transformedOptionsMap) {

        List<CompletionItem> vals = new ArrayList<>();

        try {
            String profileName = ctx.getStringProperty("oci.profile.name", null);
            OCIProfile profile = getProfile(null, profileName);

            if (profile != null) {
                OCIIdentityClient client = OCIIdentityClient.builder(profile).build();

                // A blank prefix offers just the tenancy root, e.g. "MyTenancy/", because the root
                // does not need to be looked up through the mapper.
                if (prefix.isBlank()) {
                    // no recursion needed, root compartment is implicit
                    vals.add(new CompletionItem(client.getTenancy().getDisplayName() + "/"));
                } else {
                    // The prefix is split on "/" and Java's split drops trailing empty strings.
                    // For example, "MyTenancy/Dev/" resolves to Dev's OCID and offers
                    // "MyTenancy/Dev/App/". A partial segment such as "MyTenancy/De" fails to
                    // resolve, so no items are added.
                    Optional<String> parentCompartmentId = compartmentPathMapper.pathToOcid(profile, prefix);

                    parentCompartmentId.ifPresent(id -> {
                        // The children here come straight from the client, not from the mapper's
                        // cache, so this listing is fetched on each call.
                        client.getCompartmentMap(id)
                                .values()
                                .stream()
                                .map(mapper)
                                .map(c -> new CompletionItem((!prefix.isBlank() ? prefix : "") + c + "/", CompletionItem.Type.KEYWORD))
                                .forEach(vals::add);
                    });
                }
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(this.getClass(), e.getMessage(), e);
        }

        return vals;
    }

    /**
     * Public, so CompartmentTransformer can load the profile by name; a null configPath keeps the
     * builder's config location.
     */
    public OCIProfile getProfile(String configPath, String profileName) throws IOException{
        OCIProfiles.Builder builder = OCIProfiles.builder();

        if (configPath != null) {
            builder.configPath(configPath);
        }

        OCIProfiles profiles = builder.build();
        return profiles.getProfile(profileName);
    }
}
