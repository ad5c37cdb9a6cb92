/*
 * Walks a folder tree depth-first and returns the upper-cased names of directories whose name,
 * passed through ObjectTypes.singular and upper-cased, is in StageHelpers.SoftObjects. Other
 * entries, files included, are searched the same way, and a non-directory adds nothing. A name
 * found in several places is listed once per place.
 */
package oracle.dbtools.extension.project.core.verify.services.stage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;

public class SoftObjectIsolationUtils {
    public static List<String> subfoldersFromSoftObjects(File folder) {
        List<String> result = new ArrayList<>();
        if ( folder.isDirectory()) {
            File[] subfiles = folder.listFiles();
            if (subfiles != null) {
                for (File subFile : subfiles) {
                    // A matching directory is recorded but not searched further, so matches nested
                    // inside it are not reported.
                    if (subFile.isDirectory() && StageHelpers.SoftObjects.contains(ObjectTypes.singular(subFile.getName()).toUpperCase())) {
                        result.add(subFile.getName().toUpperCase());
                    } else {
                        // Also reached for plain files and for directories that do not match; a
                        // file returns an empty list because its isDirectory check fails.
                        result.addAll(subfoldersFromSoftObjects(subFile));
                    }
                }
            }
        }

        return result;
    }
}
