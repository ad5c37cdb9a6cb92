/*
 * Turns a diff entry and its branch and master file text into a descriptor by delegating all
 * parsing to StageEntryMetadataParser and copying each parsed field into the record. The parsed
 * base-object references are not part of the descriptor, so they are returned alongside it in a
 * small result record.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.util.List;

import oracle.dbtools.extension.project.commands.stage.objectclasses.StageEntryMetadataParser;
import oracle.dbtools.extension.project.commands.stage.objectclasses.StageEntryParsedMetadata;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * Creates prepared stage entry descriptors from raw branch/master file contents.
 */
public final class StageEntryDescriptorFactory {

	/**
	 * Private constructor: the class exposes only the static build method.
	 */
	private StageEntryDescriptorFactory() {
	}

	public static StageEntryBuildResult build(DiffEntry diffEntry, String branchContent, String masterContent)
			throws Exception {
		// Any exception from parsing propagates unchanged to the caller; no partial descriptor is
		// produced.
		StageEntryParsedMetadata parsed = StageEntryMetadataParser.parse(diffEntry, branchContent, masterContent);
		// Uses the constructor without the snapshot flag, so every built descriptor starts with
		// snapshotOnlyModifyCandidate false.
		StageEntryDescriptor descriptor = new StageEntryDescriptor(diffEntry, parsed.sourceFileContent(),
				parsed.destFileName(), parsed.objectType(), parsed.objectName(), parsed.action(), parsed.softObject(),
				parsed.schema(), parsed.masterFileContent(), parsed.branchFileContent(), parsed.masterHash(),
				parsed.branchHash(), parsed.masterSxml(), parsed.branchSxml(), parsed.mvLogDependentObjects(),
				parsed.mvDependentObjects());
		return new StageEntryBuildResult(descriptor, parsed.baseObjectReferences());
	}

	public record StageEntryBuildResult(StageEntryDescriptor descriptor, List<String> baseObjectReferences) {
	}
}
