package oracle.dbtools.raptor.newscriptrunner.settings.util;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;

public class SettingPaths {

    public static final String GLOBAL_NAMESPACE_NAME = "global";

    private SettingPaths() {
    }

    /**
     * Normalize a canonical path by removing redundant global namespace prefix. E.g. "global.linesize" -> "linesize"
     * 
     * @param path the setting path to normalize
     * @return the normalized setting path
     */
    public static SettingPath normalize(SettingPath path) {
        // A path made only of "global" is returned unchanged, since stripping it would leave no
        // segments.
        List<String> segs = path.segments();
        // Remove the global namespace prefix if present
        if (!segs.isEmpty() && GLOBAL_NAMESPACE_NAME.equals(segs.get(0)) && segs.size() > 1) {
            // For example "global.linesize" becomes "linesize"; the match on "global" is
            // case-sensitive.
            return SettingPath.of(String.join(SettingPath.separator(), segs.subList(1, segs.size())));
        }
        return path;
    }
}
