// Stand-in for the maker's APEX extension: picks the APEXlang compiler version for an MMD version.
package oracle.dbtools.extension.apex.core.apexlang;

public class APEXLangMmdVersionResolver {

    /** The MMD version this stand-in's compiler reports. */
    public static final String DEFAULT_MMD_VERSION = "1.0";

    /** The chosen version, with a warning when the found version was missing and a default was used. */
    public static class ResolvedCompilerVersion {
        private final String mmdVersion;
        private final String warningMessage;

        public ResolvedCompilerVersion(String mmdVersion, String warningMessage) {
            this.mmdVersion = mmdVersion;
            this.warningMessage = warningMessage;
        }

        public String getMmdVersion() {
            return mmdVersion;
        }

        public boolean hasWarning() {
            return warningMessage != null;
        }

        public String getWarningMessage() {
            return warningMessage;
        }
    }

    public ResolvedCompilerVersion resolveCompilerVersion(String foundMmdVersion) {
        if (foundMmdVersion == null || foundMmdVersion.isBlank()) {
            return new ResolvedCompilerVersion(DEFAULT_MMD_VERSION,
                    "No MMD version found in the APEXlang source; using " + DEFAULT_MMD_VERSION + ".");
        }
        return new ResolvedCompilerVersion(foundMmdVersion.trim(), null);
    }
}
