/*
 * Holds the current branch name and the staged descriptors grouped by change type. The map and
 * lists are copied at construction into unmodifiable form, so later changes to the caller's map do
 * not affect it.
 */
package oracle.dbtools.extension.project.commands.stage.application;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.extension.project.commands.stage.services.StageEntryDescriptor;

public record StagePreparedDiff(String currentBranch, Map<String, List<StageEntryDescriptor>> descriptors) {

    /**
     * This runs for every construction path, including from(), so the stored map is always the
     * read-only snapshot.
     */
    public StagePreparedDiff {
        descriptors = snapshotDescriptors(descriptors);
    }
    public static StagePreparedDiff from(String currentBranch,
                                         Map<String, ? extends List<StageEntryDescriptor>> descriptors) {
        // Accepts maps whose value type is a List subtype and copies them into the declared map
        // type.
        return new StagePreparedDiff(currentBranch, new LinkedHashMap<>(descriptors));
    }

    /**
     * A null map becomes an empty immutable map. A null key throws NullPointerException.
     * List.copyOf also rejects a null list or a null element. The copy keeps the source's
     * iteration order.
     */
    private static Map<String, List<StageEntryDescriptor>> snapshotDescriptors(Map<String, List<StageEntryDescriptor>> descriptors) {
        Map<String, List<StageEntryDescriptor>> snapshot = new LinkedHashMap<>();
        if (descriptors == null) {
            return Map.copyOf(snapshot);
        }
        for (Map.Entry<String, List<StageEntryDescriptor>> entry : descriptors.entrySet()) {
            snapshot.put(Objects.requireNonNull(entry.getKey()), List.copyOf(entry.getValue()));
        }
        return Collections.unmodifiableMap(snapshot);
    }
}
