/*
 * Supports projects set up for RDBMS schema diffing by choosing version-specific scripts and
 * appending them to staged output. loadURIs reads the upgrade or downgrade URI list from settings
 * and keeps the URIs whose version lies between source and target. It groups them by a lowercase
 * key built from their path segments, with each group kept in version order. generateScriptOutput
 * then reads the matching script files under the configured issues path and appends them to an
 * entry's raw output. Versions are ranked by compareVersions, which places plain integers below
 * "230" and "230" below "main".
 */
package oracle.dbtools.extension.project.commands.stage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.extension.project.commands.stage.services.StageEntryDescriptor;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;

public class RdbmsSchemaDiffManager {

    public static final String UPGRADE = "upgrade";
    public static final String DOWNGRADE = "downgrade";
    private static final String MAIN_VERSION = "main";
    private static final String PRE_MAIN_VERSION = "230";

    /**
     * Both comparators order URIs by their first path segment. The reverse one is used for
     * downgrades, so later versions come first.
     */
    static Comparator<String> naturalOrderURIs = (o1, o2) -> compareVersions(getUriVersion(o1), getUriVersion(o2));
    static Comparator<String> reverseOrderURIs = (o1, o2) -> compareVersions(getUriVersion(o2), getUriVersion(o1));

    private RdbmsSchemaDiffManager() {
    }

    public static boolean isRdbmsDiffProject() {
        // Only a Boolean true config value turns the feature on; a string such as "true" is not
        // equal to Boolean.TRUE.
        return Objects
                .equals(ProjectSettings.getConfigValue("rdbmsSchemaDiff.isRdbmsSchemaDiff"), Boolean.TRUE);
    }

    public static Map<String, List<String>> loadURIs(String src, String trg) {
        // When the feature is off or either version is missing, an empty immutable map is
        // returned.
        if (isRdbmsDiffProject() && (src != null && trg != null)) {
            String upgradeOrDowngrade = isUpgrade(src, trg) ? UPGRADE : DOWNGRADE;
            List<String> objectsURIs = ProjectSettings.getSettingAsList("rdbmsSchemaDiff." + upgradeOrDowngrade
                    + "Scripts" + ".URIs");
            Map<String, List<String>> finalObjectsURIs = new HashMap<>();
            // Each URI needs at least four slash-separated segments: a version, two key segments
            // and a file name. With fewer segments, the array index access fails.
            for (String URI : objectsURIs) {
                String[] elements = URI.split("/");
                String uriVersion = elements[0];

                if (!isVersionInRange(uriVersion, src, trg)) {
                    continue;
                }

                // in some case the file name doesn't have extension so -1
                String objectNameExt = elements[3];
                int lastDotIndex = objectNameExt.lastIndexOf('.');
                String objectName = lastDotIndex == -1 ? objectNameExt : objectNameExt.substring(0, lastDotIndex);
                // For example, "21/A/tables/Emp.sql" gives the key "a:tables:emp", so files that
                // differ only in extension or letter case share one group.
                String key = (elements[1]).toLowerCase() + ":" + (elements[2]).toLowerCase() + ":" + (objectName)
                        .toLowerCase();

                List<String> tmp;
                if (finalObjectsURIs.containsKey(key)) {
                    tmp = finalObjectsURIs.get(key);
                    tmp.add(URI);
                    // The group is sorted again after every addition, so it stays ascending for
                    // upgrades and descending for downgrades.
                    if (upgradeOrDowngrade.equalsIgnoreCase(UPGRADE)) {
                        tmp.sort(naturalOrderURIs);
                    } else {
                        tmp.sort(reverseOrderURIs);
                    }
                } else {
                    tmp = new ArrayList<>();
                    tmp.add(URI);
                }
                finalObjectsURIs.put(key, tmp);
            }
            return finalObjectsURIs;
        }
        return Collections.emptyMap();
    }

    public static String getSourceVersion() {
        if (!isRdbmsDiffProject()) {
            return null;
        }
        Object sourceVersion = ProjectSettings.getConfigValue("rdbmsSchemaDiff.sourceVersion");
        // String.valueOf lets a numeric config value, such as 19, be used as the string "19".
        return sourceVersion == null ? null : String.valueOf(sourceVersion);
    }


    public static String getTargetVersion() {
        if (!isRdbmsDiffProject()) {
            return null;
        }
        Object targetVersion = ProjectSettings.getConfigValue("rdbmsSchemaDiff.targetVersion");
        return targetVersion == null ? null : String.valueOf(targetVersion);
    }

    public static String generateScriptOutput(StageEntryDescriptor entry, List<String> URIs, String rawOutput)
            throws StageProcessException {
        String sourceVersion = getSourceVersion();
        String targetVersion = getTargetVersion();
        if (isRdbmsDiffProject() && (sourceVersion != null && targetVersion != null)) {
            // The plural form names the subfolder under the issues path, either "upgrades" or
            // "downgrades".
            String upgradeOrDowngrade = isUpgrade(sourceVersion, targetVersion) ? UPGRADE + "s" : DOWNGRADE + "s";
            String output = rawOutput;
            for (String URI : URIs) {
                String[] elements = URI.split("/");
                //filtering the URI to the entry's object type
                if (!elements[2].equalsIgnoreCase(ObjectTypes.plural(entry.objectType()))) {
                    continue;
                }
                //Load the script file from the issues path
                String issuesPath = (String) ProjectSettings.getConfigValue("rdbmsSchemaDiff.issuesPath");
                Path projectPath = ProjectConfig.getCurrentWorkingProjectRoot();
                // A missing issuesPath setting makes requireNonNull throw before any file is read.
                // The final path is root, then issuesPath, then upgrades or downgrades, then the
                // URI.
                Path fullPath = projectPath.resolve(Objects.requireNonNull(issuesPath));
                fullPath = fullPath.resolve(upgradeOrDowngrade).resolve(URI);
                try {
                    // Scripts are appended in list order, so a group from loadURIs lands in
                    // version order. A read failure stops the loop and is rethrown as a
                    // StageProcessException that names the object and the path.
                    output = appendScript(Files.readString(fullPath), output);
                } catch (IOException e) {
                    throw new StageProcessException(
                            StageMessages.format("RDBMS_MANAGED_OBJECTS_EXCEPTION",
                            entry.objectName(), fullPath.toString()));
                }
            }
            return output;
        }
        return rawOutput;
    }

    private static String appendScript(String script, String rawOutput) {
        // With no raw output, the first script stands alone with no leading newline.
        if (rawOutput == null) {
            return script;
        }
        return rawOutput + "\n" + script;
    }

    static boolean isUpgrade(String sourceVersion, String targetVersion) {
        // Equal versions do not count as an upgrade, so they take the downgrade branch in the
        // callers.
        return compareVersions(targetVersion, sourceVersion) > 0;
    }

    static boolean isVersionInRange(String version, String sourceVersion, String targetVersion) {
        // The upgrade range includes the source and excludes the target: with source 19 and target
        // 23, versions 19 and 21 are kept but 23 is not.
        if (isUpgrade(sourceVersion, targetVersion)) {
            return compareVersions(version, sourceVersion) >= 0 && compareVersions(version, targetVersion) < 0;
        }
        // downgrade case
        return compareVersions(version, sourceVersion) <= 0 && compareVersions(version, targetVersion) > 0;
    }

    static int compareVersions(String leftVersion, String rightVersion) {
        return versionRank(leftVersion).compareTo(versionRank(rightVersion));
    }

    private static String getUriVersion(String uri) {
        return uri.split("/")[0];
    }

    /**
     * Input is trimmed, and "main" is matched without regard to case; any other non-integer text
     * throws IllegalArgumentException. "main" is tier 2, "230" is tier 1 and other integers are
     * tier 0, so "300" ranks below "230".
     */
    private static VersionRank versionRank(String version) {
        String trimmedVersion = version.trim();
        if (MAIN_VERSION.equalsIgnoreCase(trimmedVersion)) {
            return new VersionRank(2, 0);
        }
        if (PRE_MAIN_VERSION.equalsIgnoreCase(trimmedVersion)) {
            return new VersionRank(1, 0);
        }
        try {
            return new VersionRank(0, Integer.parseInt(trimmedVersion));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid RDBMS schema diff version: " + version, e);
        }
    }

    private record VersionRank(int tier, int version) implements Comparable<VersionRank> {
        @Override
        public int compareTo(VersionRank other) {
            // The tier decides first; the numeric value only separates versions within the same
            // tier.
            int tierComparison = Integer.compare(this.tier, other.tier);
            if (tierComparison != 0) {
                return tierComparison;
            }
            return Integer.compare(this.version, other.version);
        }
    }
}
