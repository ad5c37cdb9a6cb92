/*
 * Reports how the contents of dist/releases/next fit the isolation setting. It returns false only
 * for a missing next folder, a code folder under change isolation, or soft-object subfolders in
 * changes under release isolation. Checks run in order: next must exist, and some subfolder name
 * must contain code or changes. Then the code folder decides the result if present; otherwise the
 * soft-object subfolders of changes decide it, and with neither, the test passes with a warning.
 */
package oracle.dbtools.extension.project.core.verify.services.stage;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class StageSoftObjectIsolationSprintChange implements VerifyServiceInterface {

	@Override
	public String getName() {
		return "StageSoftObjectIsolationSprintChange";
	}

	@Override
	public String getGroup() {
		return "Stage";
	}

	@Override
	public boolean doTest(HashMap<String, Object> params) {

		Path nextFolderPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/next");
		File nextFolderFile = new File(nextFolderPath.toString());
		// A missing next folder is the only outcome that fails regardless of isolation mode.
		if (nextFolderFile.isDirectory()) {
			File[] nextFolderSubFolders = nextFolderFile.listFiles();
			// listFiles returns null on an I/O error, which is reported the same way as an empty
			// next folder.
			if (nextFolderSubFolders != null) {
				if (containsCodeOrChanges(nextFolderSubFolders)) {

					Path codeFolderPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/next/code");
					File codeFolderFile = new File(codeFolderPath.toString());
					// Reached only when next holds a folder whose name contains code or changes,
					// which may be the changes folder alone.
					if (codeFolderFile.isDirectory()) {

						if (StageHelpers.isReleaseIsolation()) {
							addMessage(MessageLevel.INFO, VerifyMessages.getString("STAGESOFTOBJECTISOLATIONSPRINTCHANGE_CODE_PRESENT_RELEASE"));
							return true;
						} else {
							addMessage(MessageLevel.ERROR, VerifyMessages.getString("STAGESOFTOBJECTISOLATIONSPRINTCHANGE_CODE_PRESENT_CHANGE"));
							return false;
						}

					} else {
						Path changesFolderPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/next/changes");

						// Reached when code is absent; soft-object subfolders in changes are then
						// allowed under change isolation and an error under release isolation.
						List<String> subfoldersList = SoftObjectIsolationUtils.subfoldersFromSoftObjects(new File(changesFolderPath.toString()));
						if (!subfoldersList.isEmpty()) {

							if (StageHelpers.isReleaseIsolation()) {
								addMessage(MessageLevel.ERROR, VerifyMessages.getString("STAGESOFTOBJECTISOLATIONSPRINTCHANGE_SOFTOBJECTS_PRESENT_RELEASE"));
								return false;
							} else {
								addMessage(MessageLevel.INFO, VerifyMessages.getString("STAGESOFTOBJECTISOLATIONSPRINTCHANGE_SOFTOBJECTS_PRESENT_CHANGE"));
								return true;
							}

						} else {

							// Neither code nor soft-object subfolders were found, so the test
							// passes with a warning in either mode.
							addMessage(MessageLevel.WARN, VerifyMessages.getString("STAGESOFTOBJECTISOLATIONSPRINTCHANGE_SOFTOBJECTS_ABSENT"));
							return true;

						}	
					}
				} else {
					addMessage(MessageLevel.INFO, VerifyMessages.getString("STAGESOFTOBJECTISOLATIONSPRINTCHANGE_NEXT_EMPTY"));
					return true;
				}
			} else {
				addMessage(MessageLevel.INFO, VerifyMessages.getString("STAGESOFTOBJECTISOLATIONSPRINTCHANGE_NEXT_EMPTY"));
				return true;
			}
		} else {
			addMessage(MessageLevel.ERROR, VerifyMessages.getString("STAGESOFTOBJECTISOLATIONSPRINTCHANGE_NEXT_MISSING"));
			return false;
		}
	}

	private boolean containsCodeOrChanges(File[] nextFolderSubFolders) { 
		for (File file : nextFolderSubFolders) {
			// Names are matched by substring, so a folder such as codes or old_changes also
			// counts; plain files are ignored.
			if (file.isDirectory() && (file.getName().contains("code") || file.getName().contains("changes"))) {
				return true;
			}
		}
		return false;
	}

}
