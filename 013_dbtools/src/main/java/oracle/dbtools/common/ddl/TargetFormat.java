package oracle.dbtools.common.ddl;

import java.awt.Component;
import java.io.File;
import java.util.Map;

import oracle.dbtools.export.ExportResources;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Where an extract writes: a local directory or file (save-as type 0 one file, 1 one file per
 * object in a directory), or a cloud storage bucket URL with its authentication and properties.
 */
public class TargetFormat {
    /** validateSaveAsDir: the directory is usable. */
    public static final int VALID = 0;
    /** validateSaveAsDir: the directory does not exist. */
    public static final int NOT_FOUND = 1;
    /** validateSaveAsDir: the path is not a writable directory. */
    public static final int NOT_WRITABLE = 2;

    private boolean cloudStorage;
    private String saveAs;
    private int saveAsType;
    private String encoding;
    private String cloudStorageAuth;
    /**
     * May be null; ExportCL copies it before changing anything.
     */
    private Map<String, Object> cloudStorageProps;

    public boolean isCloudStorage() {
        return cloudStorage;
    }

    /**
     * The setter is named isCloudStorage and takes the flag.
     */
    public void isCloudStorage(boolean cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public String getSaveAs() {
        return saveAs;
    }

    public void setSaveAs(String saveAs) {
        this.saveAs = saveAs;
    }

    public int getSaveAsType() {
        return saveAsType;
    }

    public void setSaveAsType(int saveAsType) {
        this.saveAsType = saveAsType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getCloudStorageAuth() {
        return cloudStorageAuth;
    }

    public void setCloudStorageAuth(String cloudStorageAuth) {
        this.cloudStorageAuth = cloudStorageAuth;
    }

    public Map<String, Object> getCloudStorageProps() {
        return cloudStorageProps;
    }

    public void setCloudStorageProps(Map<String, Object> cloudStorageProps) {
        this.cloudStorageProps = cloudStorageProps;
    }

    /**
     * Checks the save-as directory: {@link #VALID}, {@link #NOT_FOUND} or {@link #NOT_WRITABLE}.
     * The parent is the window a GUI would report to; with quiet set (or no parent) no window is
     * shown, and a rejected directory is reported on the current script context.
     */
    public int validateSaveAsDir(Component parent, boolean quiet) {
        // A null save-as becomes an empty path, which the next check treats as not found.
        File dir = new File(saveAs == null ? "" : saveAs); //$NON-NLS-1$
        // Existence is checked first: a null, empty or missing path is NOT_FOUND. An existing
        // plain file, or a directory that cannot be written, is NOT_WRITABLE.
        int result = saveAs == null || saveAs.isEmpty() || !dir.exists() ? NOT_FOUND
                : !dir.isDirectory() || !dir.canWrite() ? NOT_WRITABLE : VALID;
        ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
        // A rejected directory is written out only when a script context is current; the result is
        // returned either way.
        if (result != VALID && ctx != null) {
            ctx.write(ExportResources.format(result == NOT_FOUND ? "DIR_NOT_FOUND" : "DIR_NOT_WRITABLE", saveAs) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return result;
    }
}
