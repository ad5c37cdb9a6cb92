/*
 * Checks that the dist/releases/next layout agrees with the isolation setting and reports one INFO
 * or ERROR message. Under release isolation, the changes folder must hold no soft-object
 * subfolders, and the code folder must exist with every subfolder of its schema folder named for a
 * soft-object type. The outcomes of these checks are joined into one message, and any failure
 * makes the test return false. Under change isolation, only the absence of the code folder is
 * required.
 */
package oracle.dbtools.extension.project.core.verify.services.stage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class StageSoftObjectIsolation implements VerifyServiceInterface {

	@Override
	public String getName() {
		return "StageSoftObjectIsolation";
	}

	@Override
	public String getGroup() {
		return "Stage";
	}

	@Override
	public boolean doTest(HashMap<String, Object> params) {
		
		// Both paths are built from the script runner's working directory, so the result depends
		// on where the command runs.
		Path codeFolderPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/next/code");
		Path changesFolderPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/next/changes");

		if (StageHelpers.isReleaseIsolation()) {

			String message = VerifyMessages.format("SOFTOBJECTISOLATION_VALUE", "Release");
			boolean releaseError = false;

			// Checks the dist/releases/next/changes folder for SoftObjects subfolders
			List<String> subfoldersList = SoftObjectIsolationUtils.subfoldersFromSoftObjects(new File(changesFolderPath.toString()));
			// The returned names are joined with commas into the failure message; only an empty
			// list passes.
			if (!subfoldersList.isEmpty()) {
				String subfoldersListConcatenated =  String.join(", ", subfoldersList);
				message += "\n" + VerifyMessages.format("SOFTOBJECTISOLATION_CHANGES_SOFTOBJECTS_KO", subfoldersListConcatenated);
				releaseError = true;
			} else {
				message += "\n" + VerifyMessages.getString("SOFTOBJECTISOLATION_CHANGES_SOFTOBJECTS_OK");
			}

			// Checks the dist/releases/next/code to be present and its schema folder to be composed only of SoftObjects FOLDERS (not files)
			if (Files.isDirectory(codeFolderPath)) {
				// Set by a non-soft-object subfolder or by a failure to get the schema; either
				// case yields the same content failure message.
				boolean codeError = false;
				try {
					// The schema folder name is the current connection's schema in lower case; an
					// SQLException here is reported as a content failure rather than thrown.
					String schema = ProjectConfig.getCurrentContext().getCurrentConnection().getSchema();
					Path schemaFolder = Path.of(codeFolderPath.toString(), schema.toLowerCase());
					// If the schema folder is absent, nothing is checked and the code folder
					// passes.
					if (Files.isDirectory(schemaFolder)) {
						File[] codeFolderFiles = new File(schemaFolder.toString()).listFiles();
				        // listFiles returns null on an I/O error, in which case no entry is
				        // checked and no error is flagged.
				        if (codeFolderFiles != null) {
				            for (File currentFile : codeFolderFiles) {
				            	// Checks all the subfolders in the schema folder to be SoftObjects subfolders only
				            	// IMPORTANT: no check for recursion is done, and a plain file present in the schema folder
				            	// will not trigger the codeError
				                if (currentFile.isDirectory() && !StageHelpers.SoftObjects.contains(ObjectTypes.singular(currentFile.getName()).toUpperCase())) {
				                    codeError = true;
				                }
				            }
				        }
					}
				} catch (SQLException e) {
					codeError = true;
				}
				if (codeError) {
					message += "\n" + VerifyMessages.getString("SOFTOBJECTISOLATION_CODE_PRESENT_CONTENT_KO");
					releaseError = true;
				} else {
					message += "\n" + VerifyMessages.getString("SOFTOBJECTISOLATION_CODE_PRESENT_CONTENT_OK");
				}
			} else {
				message += "\n" + VerifyMessages.getString("SOFTOBJECTISOLATION_CODE_ABSENT_ERROR");
				releaseError = true;
			}

			if (releaseError) {
				addMessage(MessageLevel.ERROR, message);
				return false;
			} else {
				addMessage(MessageLevel.INFO, message);
				return true;
			} 
		} else { // Change isolation

			// Verifies that dist/releases/next/code is absent
			if (Files.isDirectory(codeFolderPath)) {
				// Only the presence of the code folder matters here; the changes folder is not
				// inspected under change isolation.
				addMessage(MessageLevel.ERROR, VerifyMessages.format("SOFTOBJECTISOLATION_VALUE", "Change") + "\n" + VerifyMessages.getString("SOFTOBJECTISOLATION_CODE_PRESENT_ERROR"));
				return false;
			} else {
				addMessage(MessageLevel.INFO, VerifyMessages.format("SOFTOBJECTISOLATION_VALUE", "Change") + "\n" + VerifyMessages.getString("SOFTOBJECTISOLATION_CODE_ABSENT"));
				return true;
			}
		}
	}
}
