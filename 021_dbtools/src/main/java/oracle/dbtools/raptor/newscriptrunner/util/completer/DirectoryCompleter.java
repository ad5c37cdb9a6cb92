/*
 * Limits file completion to directory entries by overriding the inclusion filter.
 */
package oracle.dbtools.raptor.newscriptrunner.util.completer;

import java.io.File;

public class DirectoryCompleter extends FileCompleter{
    @Override
    protected boolean include(File file) {
        return file.isDirectory();
    }

}
