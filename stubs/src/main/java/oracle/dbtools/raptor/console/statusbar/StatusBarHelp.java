// Stand-in for the console's status-bar help texts (oracle.dbtools.raptor.console.statusbar.StatusBarHelp).
package oracle.dbtools.raptor.console.statusbar;

import oracle.dbtools.core.l8n.MessagesBase;

/** Descriptions of the status-bar segments, keyed by segment name. */
public final class StatusBarHelp extends MessagesBase {
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.console.statusbar.StatusBarHelp";
    private static final StatusBarHelp INSTANCE = new StatusBarHelp();

    private StatusBarHelp() {
        super(BUNDLE_NAME, StatusBarHelp.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
}
