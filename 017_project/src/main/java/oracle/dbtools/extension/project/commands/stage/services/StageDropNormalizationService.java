/*
 * Filters a batch of stage entries so that a DELETE of a package or type body is dropped whenever
 * the same batch also deletes the matching spec. A first pass collects a "type:name" key for every
 * DELETE entry, and a second pass keeps entries in input order, skipping only those bodies.
 * Non-DELETE entries and all other object types always pass through.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Normalizes deletion work items for stage processing.
 */
public class StageDropNormalizationService {

	/**
	 * Removes body delete entries whose matching spec is also being deleted.
	 */
	public LinkedList<StageEntryDescriptor> normalizeDeleteEntries(List<StageEntryDescriptor> entries) {
		// A null or empty input yields a new empty list, never null.
		if (entries == null || entries.isEmpty()) {
			return new LinkedList<>();
		}
		// Keys are built before filtering, so a spec that appears after its body in the list still
		// removes that body.
		Set<String> deleteKeys = collectDeleteKeys(entries);
		LinkedList<StageEntryDescriptor> normalizedEntries = new LinkedList<>();
		for (StageEntryDescriptor entry : entries) {
			if (shouldSkip(entry, deleteKeys)) {
				continue;
			}
			normalizedEntries.add(entry);
		}
		return normalizedEntries;
	}

	private Set<String> collectDeleteKeys(List<StageEntryDescriptor> entries) {
		Set<String> deleteKeys = new HashSet<>();
		for (StageEntryDescriptor entry : entries) {
			if ("DELETE".equals(entry.action())) {
				deleteKeys.add(buildDeleteKey(entry.objectType(), entry.objectName()));
			}
		}
		return deleteKeys;
	}

	private boolean shouldSkip(StageEntryDescriptor entry, Set<String> deleteKeys) {
		if (!"DELETE".equals(entry.action())) {
			return false;
		}
		if ("PACKAGE_BODY".equals(entry.objectType())) {
			// Matching is exact and case-sensitive: DELETE PACKAGE_BODY "PKG" is skipped only if
			// "PACKAGE_SPEC:PKG" was collected; a spec named "pkg" would not match.
			return deleteKeys.contains(buildDeleteKey("PACKAGE_SPEC", entry.objectName()));
		}
		if ("TYPE_BODY".equals(entry.objectType())) {
			return deleteKeys.contains(buildDeleteKey("TYPE_SPEC", entry.objectName()));
		}
		return false;
	}

	private String buildDeleteKey(String objectType, String objectName) {
		return objectType + ":" + objectName;
	}
}
