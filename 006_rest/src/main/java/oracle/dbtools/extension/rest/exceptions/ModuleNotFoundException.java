package oracle.dbtools.extension.rest.exceptions;

/**
 * No REST module matched the export request: none at all (ALL), none with the given name (NAME),
 * or none under the given URI prefix (PATH).
 */
public class ModuleNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ModuleSearchOrigin origin;
    private final String moduleName;
    private final String modulePath;

    public ModuleNotFoundException(ModuleSearchOrigin origin, String moduleName, String modulePath) {
        // The message shows the path for a PATH search and the module name otherwise, so an ALL
        // search prints whatever name was passed, "null" if none.
        super(origin + ": " + (origin == ModuleSearchOrigin.PATH ? modulePath : moduleName)); //$NON-NLS-1$
        this.origin = origin;
        this.moduleName = moduleName;
        this.modulePath = modulePath;
    }

    public ModuleSearchOrigin getOrigin() {
        return origin;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModulePath() {
        return modulePath;
    }
}
