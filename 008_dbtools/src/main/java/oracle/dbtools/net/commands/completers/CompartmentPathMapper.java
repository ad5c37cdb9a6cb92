package oracle.dbtools.net.commands.completers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.core.oci.OCICompartment;
import oracle.dbtools.core.oci.OCIIdentityClient;
import oracle.dbtools.core.oci.OCIObject;
import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.core.oci.OCIProfiles;

/**
 * Maps between slash-separated compartment display-name paths and compartment OCIDs, caching child
 * lookups per profile.
 */
public class CompartmentPathMapper {
    public static final String PATH_SEPARATOR = "/";

    /**
     * Contains cached list of compartments per profile and compartment ocid.
     *
     * Structure: Map<Profile, Map<Compartment OCID, List<Compartment>>>
     */
    private final Map<String, Map<String, List<OCICompartment>>> compartments = new ConcurrentHashMap<>();


    /**
     * Lists all compartments within a given parent compartment ({@code parentCompartmentId})
     * for the given OCI configuration profile.
     *
     * <p>The result is taken from a cache. If no entry for the specified profile or parent compartment
     * exists, the entry is queried from the API and then cached.</p>
     *
     * @param profile           The OCI configuration profile
     * @param parentCompartmentId The OCID of the parent compartment
     * @return A list of OCICompartment objects representing the child compartments. Returns an empty list
     *         if the specified compartment has no child compartments.
     */
    private List<OCICompartment> listCompartments(OCIProfile profile, String parentCompartmentId) {
        // The cache key is the profile name, so profiles with the same name share cached entries.
        String profileName = profile.getAuthenticationProperty("ProfileName");

        Map<String, List<OCICompartment>> compartment =
                compartments.computeIfAbsent(profileName, unused -> new ConcurrentHashMap<>());

        // A client is built on every call, even when the answer comes from the cache.
        OCIIdentityClient client = OCIIdentityClient.builder(profile).build();

        return compartment
                .computeIfAbsent(
                        parentCompartmentId,
                        ocid -> fetchAllChildCompartments(client, ocid));
    }

    private List<OCICompartment> fetchAllChildCompartments(OCIIdentityClient client, String compartmentId) {
        return new ArrayList<>(client.getCompartmentMap(compartmentId).values());
    }

    /**
     * Converts a path to an OCI Compartment ID.
     * <p>If the path is empty or contains no items, returns the tenant id. Otherwise,
     * it tries to resolve the path to a compartment ID as if it was a UNIX path.</p>
     *
     * <p>A path consisting only of the tenancy display name resolves to the tenant id.</p>
     *
     * @param profile The OCI profile for which {@code path} is resolved
     * @param path    The path to resolve
     * @return The OCI compartment ID or {@link Optional#empty()} if a compartment name cannot be resolved
     */
    public Optional<String> pathToOcid(OCIProfile profile, String path) throws IOException {
        // traverse path
        String currentCompartmentId = profile.getTenantId();

        if (path == null || path.isBlank()) {
            return Optional.of(currentCompartmentId);
        }

        // Trailing separators are dropped by split, so "a/b/" gives ["a", "b"]. A leading "/"
        // gives an empty first name, which matches no compartment and resolves to empty.
        String[] paths = path.split(PATH_SEPARATOR);
        
        // Reached for input made only of separators, such as "/".
        if (paths.length == 0) {
            return Optional.of(currentCompartmentId);
        }

        // we have at least one item
        if (paths[0].equals(getTenancyDisplayName(profile))) {
            if (paths.length == 1) {
                return Optional.of(currentCompartmentId);
            }
            paths = Arrays.copyOfRange(paths, 1, paths.length);
        }

        for (String name : paths) {
            Optional<String> childCompartmentId = findChildCompartmentId(
                    profile,
                    currentCompartmentId,
                    name);

            if (childCompartmentId.isEmpty()) {
                // if multiple items, could continue with other items,
                // but now, we already know that we don't make it
                return Optional.empty();
            }
            currentCompartmentId = childCompartmentId.get();
        }

        return Optional.of(currentCompartmentId);
    }


    String getTenancyDisplayName(OCIProfile profile) {
        return OCIIdentityClient.builder(profile).build().getTenancy().getDisplayName();
    }


    Optional<String> findChildCompartmentId(OCIProfile profile, String parentCompartmentId, String childName) {
        // Display names are matched case-sensitively; if siblings share a name, the first one
        // listed wins.
        return listCompartments(profile, parentCompartmentId).stream()
                .filter(c -> c.getDisplayName().equals(childName))
                .map(OCIObject::getResourceId)
                .findFirst();
    }

    public String ocidToPath(String profileName, String compartmentId) throws IOException {
        // Always reads the default configuration, not the path accepted by getProfile.
        OCIProfile profile = OCIProfiles.builder().build().getProfile(profileName);

        if (profile == null) {
            throw new NoSuchElementException("no profile found");
        }

        OCIIdentityClient client = OCIIdentityClient.builder(profile).build();

        List<String> path = new LinkedList<>();

        String currentOcid = compartmentId;

        // walk up the parent chain until the tenancy root is reached
        while (!currentOcid.equals(profile.getTenantId())) {
            // An OCID absent from the map makes compartment null and throws NullPointerException.
            OCICompartment compartment = (OCICompartment) client.getCompartmentMap().get(currentOcid);
            path.add(0, compartment.getDisplayName());

            currentOcid = compartment.getCompartmentID();

            if (currentOcid == null || currentOcid.isEmpty()) {
                throw new IllegalStateException("Compartment has no parent: " + compartment.getResourceId());
            }
        }

        return String.join(PATH_SEPARATOR, path);
    }
}
