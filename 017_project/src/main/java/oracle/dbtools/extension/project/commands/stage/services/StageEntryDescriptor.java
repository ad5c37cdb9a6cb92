/*
 * Carries everything prepared for one changed file: the git diff entry, parsed object identity and
 * action, master and branch content, hashes and SXML, and materialized-view dependency data.
 * Instances are never changed in place; the with-methods return a new descriptor that copies every
 * other component. Those copies pass the same list and map references along, so the dependency
 * collections are shared between a descriptor and the copies derived from it.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.util.List;
import java.util.Map;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * Immutable description of one prepared stage entry.
 */
public record StageEntryDescriptor(DiffEntry diffEntry, String sourceFileContent, String destFileName,
		String objectType, String objectName, String action, boolean softObject, String schema,
		String masterFileContent, String branchFileContent, String masterHash, String branchHash,
		String masterSxml, String branchSxml, boolean snapshotOnlyModifyCandidate,
		List<String> mvLogDependentObjects, Map<String, Map<String, List<String>>> mvDependentObjects) {

	/**
	 * Convenience constructor for callers that do not know the snapshot flag; it delegates to the
	 * canonical constructor with snapshotOnlyModifyCandidate set to false.
	 */
	public StageEntryDescriptor(DiffEntry diffEntry, String sourceFileContent, String destFileName, String objectType,
			String objectName, String action, boolean softObject, String schema, String masterFileContent,
			String branchFileContent, String masterHash, String branchHash, String masterSxml, String branchSxml,
			List<String> mvLogDependentObjects, Map<String, Map<String, List<String>>> mvDependentObjects) {
		this(diffEntry, sourceFileContent, destFileName, objectType, objectName, action, softObject, schema,
				masterFileContent, branchFileContent, masterHash, branchHash, masterSxml, branchSxml, false,
				mvLogDependentObjects, mvDependentObjects);
	}

	/**
	 * Returns a descriptor with updated source and branch content and branch hash.
	 */
	public StageEntryDescriptor withUpdatedSource(String updatedFileContent, String updatedBranchHash) {
		// The new content replaces both sourceFileContent and branchFileContent, and only
		// branchHash changes among the hashes; branchSxml and the master fields are kept, so they
		// may no longer match the new branch content.
		return new StageEntryDescriptor(diffEntry, updatedFileContent, destFileName, objectType, objectName, action,
				softObject, schema, masterFileContent, updatedFileContent, masterHash, updatedBranchHash, masterSxml,
				branchSxml, snapshotOnlyModifyCandidate, mvLogDependentObjects, mvDependentObjects);
	}

	/**
	 * Returns a descriptor with the snapshot-only modify candidate flag set to the given value.
	 */
	public StageEntryDescriptor withSnapshotOnlyModifyCandidate(boolean value) {
		return new StageEntryDescriptor(diffEntry, sourceFileContent, destFileName, objectType, objectName, action,
				softObject, schema, masterFileContent, branchFileContent, masterHash, branchHash, masterSxml,
				branchSxml, value, mvLogDependentObjects, mvDependentObjects);
	}
}
