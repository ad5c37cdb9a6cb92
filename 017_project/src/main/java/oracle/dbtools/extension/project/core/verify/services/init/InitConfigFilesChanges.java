package oracle.dbtools.extension.project.core.verify.services.init;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.settings.Settings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

/**
 * Verify – Init/InitConfigFilesChanges
 *
 * Purpose:
 * - Compare the project user config map against the system config map (default system settings).
 *   Namespace prefixes with pub=="N" are considered hidden/non-public.
 * - Report two buckets:
 *   (1) user-only keys
 *   (2) system-only keys, excluding keys under non-public namespaces
 *
 * Array Settings:
 * - Account for settings that have multiple entries (arrays). In the user config map, array entries
 *   are encoded as "key[0]", "key[1]", ... Collapse such encodings to the base key.
 * - If the user config contains the base key (non-indexed), it should not be reported as a system-only difference.
 *
 * Supersets:
 * - A key may have 0..n subkeys (trees). Every key also contributes all of its parent keys,
 *   so a parent present on both sides is not a difference.
 */
public class InitConfigFilesChanges implements VerifyServiceInterface {
    /**
     * Shared by every instance and call; doTest resets it and printComparisonReport sets it, so
     * the result is only meaningful between those two steps of one run.
     */
    private static boolean hasDifference = false;

    @Override
    public String getName() {
        return "InitConfigFilesChanges";
    }

    @Override
    public String getGroup() {
        return "Init";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {
        // Reset first, because printComparisonReport only ever sets the flag to true and a
        // previous run would otherwise leave it set.
        hasDifference = false;
        try {
            ProjectSettings.loadSystemSettings();
            LinkedHashMap<String, Settings> systemConfigMap = ProjectSettings.getSystemConfigMap();

            ProjectSettings.loadUserSettings();
            Map<String, Object> userConfigMap = ProjectSettings.getUserConfigMap();

            ComparisonReport report = compareUserAndSystem(systemConfigMap, userConfigMap);
            String comparisonReport = printComparisonReport(report);

            String currentProjectSqlClVersion = ProjectConfig.getSqlclVersion();
            String settingSqlClVersion = ProjectSettings.getSettingAsString("sqlcl.version");

            // A difference counts as an error only when the project and the settings agree on the
            // SQLcl version; with a version mismatch the same report is downgraded to a warning.
            if (currentProjectSqlClVersion.equals(settingSqlClVersion)) {
                if (hasDifference) {
                    addMessage(MessageLevel.ERROR, comparisonReport);
                    return false;
                } else {
                    addMessage(MessageLevel.INFO, comparisonReport);
                }
            } else {
                addMessage(MessageLevel.WARN, comparisonReport);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Only an ERROR fails the check; INFO and the downgraded WARN pass.
        return true;
    }

    /**
     * Stores only differences (resolved for supersets). System namespaces with pub == N are removed after normalizing keys.
     */
    private static final class ComparisonReport {
        public final Set<String> onlyInUser = new LinkedHashSet<>();
        public final Set<String> onlyInSystem = new LinkedHashSet<>();
    }

    /**
     * Compare user vs system config maps and compute diffs considering:
     * - arrays encoded as key[n] in user map
     * - superset semantics (parents vs children)
     * - hidden namespaces where system pub == "N"
     */
    private static ComparisonReport compareUserAndSystem(
            LinkedHashMap<String, Settings> systemConfigMap,
            Map<String, Object> userConfigMap) {

        ComparisonReport report = new ComparisonReport();

        // 1) Raw key sets
        Set<String> rawSystemKeys = new LinkedHashSet<>(systemConfigMap.keySet());
        // User keys may carry array indexes such as "key[0]"; they are collapsed in step 4 before
        // comparing.
        Set<String> rawUserKeys = new LinkedHashSet<>(userConfigMap.keySet());

        // 2) Determine hidden (pub == N) namespaces from system map
        Set<String> nonPublicPrefixes = buildNonPublicPrefixes(systemConfigMap);

        // 3) Prepare system keys: expand parents (superset), filter out hidden
        Set<String> systemKeys = filterOutNonPublic(normalizeAndExpandKeys(rawSystemKeys), nonPublicPrefixes);

        // 4) Prepare user keys: strip array indexes, expand parents (superset)
        Set<String> userKeys = normalizeAndExpandKeys(stripArrayIndexes(rawUserKeys));

        // 5) Diffs
        for (String k : userKeys) {
            // Both sides are expanded with ancestors, so a shared parent such as "a" never appears
            // as a difference even when its children differ.
            if (!systemKeys.contains(k)) {
                report.onlyInUser.add(k);
            }
        }
        // System keys here are already stripped of hidden namespaces, so a hidden key set by the
        // user shows up in onlyInUser instead.
        for (String k : systemKeys) {
            if (!userKeys.contains(k)) {
                report.onlyInSystem.add(k);
            }
        }

        return report;
    }

    private static String printComparisonReport(ComparisonReport r) {
        StringBuilder sb = new StringBuilder(VerifyMessages.getString("INITCONFIGDIFFS_TITLE"));

        if (!r.onlyInUser.isEmpty()) {
            // Side effect: this is the only place the shared flag becomes true, and doTest reads
            // it after this method returns.
            hasDifference = true;
            sb.append("\n")
                    .append(VerifyMessages.format("INITCONFIGDIFFS_USER_ONLY",
                            r.onlyInUser.size(),
                            r.onlyInUser));
        }
        if (!r.onlyInSystem.isEmpty()) {
            hasDifference = true;
            sb.append("\n")
                    .append(VerifyMessages.format("INITCONFIGDIFFS_SYSTEM_ONLY",
                            r.onlyInSystem.size(),
                            r.onlyInSystem));
        }
        // Reads the shared flag, so doTest must reset it before calling, or the "no difference"
        // line is dropped.
        if (!hasDifference) {
            sb.append("\n").append(VerifyMessages.getString("INITCONFIGDIFFS_NO_DIFFERENCE"));
        }
        return sb.toString();
    }

    /**
     * Build a set of hidden namespace prefixes where system Settings#getPub() is "N" (case-insensitive).
     * Each such key hides itself and its descendants.
     */
    private static Set<String> buildNonPublicPrefixes(LinkedHashMap<String, Settings> systemConfigMap) {
        Set<String> nonPublic = new LinkedHashSet<>();
        for (Map.Entry<String, Settings> e : systemConfigMap.entrySet()) {
            Settings s = e.getValue();
            // Null Settings values are skipped; the check ignores case, so "n" hides too.
            if (s != null && "N".equalsIgnoreCase(s.getPub())) {
                nonPublic.add(e.getKey());
            }
        }
        return nonPublic;
    }

    /**
     * Normalize raw keys (trim) and add ancestor parents to express superset semantics.
     * Example: "a.b.c" → also add "a.b" and "a".
     */
    private static Set<String> normalizeAndExpandKeys(Set<String> keys) {
        Set<String> normalized = new LinkedHashSet<>(keys.size());
        for (String k : keys) {
            // Null and empty keys are dropped before trimming, but a key of only spaces survives
            // as "" after the trim.
            if (k == null || k.isEmpty()) continue;
            String nk = k.trim();
            normalized.add(nk);
        }
        Set<String> expanded = new LinkedHashSet<>(normalized);
        for (String k : normalized) {
            // Example: "a.b.c" adds "a.b" and "a", giving the set {a.b.c, a.b, a}.
            expanded.addAll(ancestorsOf(k));
        }
        return expanded;
    }

    /**
     * Collapse array-encoded user keys like key[0], key[1] to base 'key' (no numeric index).
     */
    private static Set<String> stripArrayIndexes(Set<String> keys) {
        Set<String> out = new LinkedHashSet<>(keys.size());
        for (String k : keys) {
            if (k == null) continue;
            // e.g., a.b[0].c -> a.b.c ; a.b[2] -> a.b
            String baseKey = k.replaceAll("\\[\\d+]", "");
            out.add(baseKey);
        }
        return out;
    }

    /**
     * Returns all ancestors (dot-separated) for a key, from nearest parent to root.
     * Example: "a.b.c" → ["a.b", "a"]
     */
    private static List<String> ancestorsOf(String key) {
        List<String> res = new ArrayList<>();
        // Stops at idx > 0, so a leading dot adds no empty ancestor, and ".a" yields none.
        // Example: "a.b.c" gives "a.b" and then "a".
        for (int idx = key.lastIndexOf('.'); idx > 0; idx = key.lastIndexOf('.', idx - 1)) {
            res.add(key.substring(0, idx));
        }
        return res;
    }

    /**
     * Remove keys that equal or descend from any hidden (pub=="N") system namespace.
     */
    private static Set<String> filterOutNonPublic(Set<String> keys, Set<String> nonPublicPrefixes) {
        // Returns the same set instance, not a copy, when nothing is hidden.
        if (nonPublicPrefixes == null || nonPublicPrefixes.isEmpty()) {
            return keys;
        }
        Set<String> out = new LinkedHashSet<>(keys.size());
        outer:
        for (String key : keys) {
            for (String prefix : nonPublicPrefixes) {
                // The appended dot keeps "ab" from being hidden by the prefix "a" while "a.b"
                // still is.
                if (key.equals(prefix) || key.startsWith(prefix + ".")) {
                    continue outer; // hidden: skip
                }
            }
            out.add(key);
        }
        return out;
    }
}
