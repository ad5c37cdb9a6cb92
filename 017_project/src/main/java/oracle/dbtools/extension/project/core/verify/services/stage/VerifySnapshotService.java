package oracle.dbtools.extension.project.core.verify.services.stage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Pattern;

import oracle.dbtools.extension.project.commands.stage.objectclasses.SrcSnapShot;
import oracle.dbtools.extension.project.core.apex.ProjectApexLangSupport;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

import org.apache.commons.io.FileUtils;

/**
 * Checks every SQL or PL/SQL source file under src/database for a loadable snapshot whose name,
 * type, schema and hash are all set.
 */
public class VerifySnapshotService implements VerifyServiceInterface {
	String [] fileTypes = new String [] {"sql","pks","pkb","pls"};
    boolean DEBUG = false;

	// detect and exclude generated APEX readable yaml files
    Pattern apex_yaml_pattern = Pattern.compile(".*\\/apex_apps\\/.*\\/readable");

    @Override
    public String getName() {
        return "VerifySnapshot";
    }

    @Override
    public String getGroup() {
        return "Snapshot";
    }

    /**
     * Returns true when an error was found, which is the opposite of the pass flag returned by the
     * other services. Directories are walked recursively with the same file-type filter.
     */
    private boolean processFiles (Collection<File> files) {
        boolean error = false;
        Collection<File> exclusions = new ArrayList<File>();
        for (File file:files) {
            if (file.isDirectory()) {
                // The nested call's result overwrites the flag, so an error found in an earlier
                // file or directory of this collection can be lost.
                error = processFiles (FileUtils.listFiles(file, fileTypes, true));
            } else {
                // Matches on the parent path with forward slashes, so a file sits under a
                // "readable" folder below apex_apps only when its path uses '/' separators.
                if (apex_yaml_pattern.matcher(file.getParent()).find()) {
                    addMessage(MessageLevel.HIDDEN, "SKIPPING_FILE", "file", file);
                    continue;
                }
                if (isApexLangProjectSource(file)) {
                    addMessage(MessageLevel.HIDDEN, "SKIPPING_FILE", "file", file);
                    continue;
                }
                
                SrcSnapShot snap;
                try {
                    snap = SrcSnapShot.loadSnapShot(file);
                    // A missing snapshot is reported as an error but does not set the error flag.
                    if (snap == null) {
                        addMessage(MessageLevel.ERROR, "NO_SNAPSHOT", "file", file);
                        continue;
                    }
                } catch (IOException e) {
                    addMessage(MessageLevel.ERROR, "LOAD_SNAPSHOT_FAILED\n"+e.getMessage(), "file", file);
                    error = true;
                    continue;
                }
                if (snap.getName() == null) {
                    addMessage(MessageLevel.ERROR, "NULL_NAME", "file", file);
                    error = true;
                }		      				
                if (snap.getType() == null) {
                    addMessage(MessageLevel.ERROR, "NULL_TYPE", "file", file);
                    error = true;
                }				
                if (snap.getSchemaName() == null) {
                    addMessage(MessageLevel.ERROR, "NULL_SCHEMA", "file", file);
                    error = true;
                }      				
                if (snap.getHash() == null) {
                    addMessage(MessageLevel.ERROR, "NULL_HASH", "file", file);
                    error = true;
                }				                         
            }
        }
        // Runs at every level of the recursion, so the INFO message can appear once per clean
        // directory.
        if (!error)
            addMessage(MessageLevel.INFO, "Snapshot validation found no issues.");

        return error;
    }

    /**
     * Walks every ancestor of the file, so a file nested at any depth below an APEXlang source
     * directory is skipped. Outside APEXlang mode nothing is skipped.
     */
    private boolean isApexLangProjectSource(File file) {
        if (!ProjectApexLangSupport.isApexLangMode()) {
            return false;
        }
        Path path = file.toPath();
        for (Path parent = path.getParent(); parent != null; parent = parent.getParent()) {
            if (ProjectApexLangSupport.isApexLangSourceDirectory(parent)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {
        try {
                // Source files are looked up under src/database of the current project root.
                Path root = ProjectConfig.getCurrentWorkingProjectRoot().resolve("src").resolve("database");
                return processFiles(FileUtils.listFiles(root.toFile(), fileTypes, true));
            } catch (Exception e) {
                addMessage(MessageLevel.ERROR, e.getMessage(), "exception", e);
                return false;
        }
    }
}
