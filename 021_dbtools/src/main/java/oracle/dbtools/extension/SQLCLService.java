package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

/**
 * An extension that adds one command to the shell, found through java.util.ServiceLoader and
 * registered by {@link SQLCLServices}.
 */
public interface SQLCLService {

    /** The listener class of the command; the registry creates one instance of it. */
    Class<? extends CommandListener> getCommandListener();

    /**
     * Name, description and version only describe the extension; registration goes by the listener
     * class.
     */
    String getExtensionName();

    String getExtensionDescription();

    String getExtensionVersion();
}
