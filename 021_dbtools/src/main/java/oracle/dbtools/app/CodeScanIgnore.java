/*
 * Turns the "ignore" array of the code scan settings into validated entries and uses them to
 * suppress findings. Each entry may restrict by rule number, by file path, and by a scope built
 * from "component" and "property". fromJson or fromSettings must run first; any malformed entry
 * aborts the whole list with IllegalArgumentException. globalRuleExclusions then picks out the
 * entries that name only a rule, so that rule can be skipped up front. filter drops each issue
 * that at least one entry matches.
 */
package oracle.dbtools.app;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** An entry of the ignore list that suppresses matching code scan findings. */
public final class CodeScanIgnore {
    /**
     * A null ruleNo or file, or an empty scope, leaves the entry unrestricted in that dimension;
     * an entry with all three unrestricted is rejected during parsing.
     */
    private final String ruleNo;
    private final String file;
    private final Map<String, Object> scope;

    private CodeScanIgnore(String ruleNo, String file, Map<String, Object> scope) {
        this.ruleNo = ruleNo;
        this.file = file;
        this.scope = scope;
    }

    /** Parses and validates the top-level {@code ignore} array of a JSON settings document. */
    public static List<CodeScanIgnore> fromJson(String settings) throws IOException {
        // JSON.std.mapFrom turns the text into a map, and malformed JSON surfaces as the declared
        // IOException.
        return fromSettings(JSON.std.mapFrom(settings));
    }

    /** Parses and validates already loaded configuration, rejecting malformed entries. */
    public static List<CodeScanIgnore> fromSettings(Map<String, Object> settings) {
        // A missing "ignore" key yields null, which fails the List check, so settings without the
        // key are rejected rather than read as empty.
        Object value = settings.get("ignore");
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("Attribute \"ignore\" must be an array");
        }

        List<CodeScanIgnore> ignore = new ArrayList<>();
        for (Object item : (List<?>) value) {
            if (!(item instanceof Map)) {
                throw new IllegalArgumentException("Each \"ignore\" entry must be an object");
            }
            Map<?, ?> fields = (Map<?, ?>) item;
            // The check for "target" comes before the allowed-key check so that the old attribute
            // gets its specific message instead of "Unknown ignore attribute".
            if (fields.containsKey("target")) {
                throw new IllegalArgumentException(
                    "Ignore attribute \"target\" is no longer supported; use \"component\" and \"property\"");
            }
            for (Object name : fields.keySet()) {
                if (!"ruleNo".equals(name) && !"file".equals(name) && !"component".equals(name)
                    && !"property".equals(name) && !"reason".equals(name)) {
                    throw new IllegalArgumentException("Unknown ignore attribute \"" + name + "\"");
                }
            }

            String ruleNo = optionalString(fields, "ruleNo");
            String file = optionalString(fields, "file");
            Map<String, Object> scope = new LinkedHashMap<>();
            if (fields.containsKey("component")) {
                scope.put("component", readComponent(fields.get("component"), false));
            }
            String property = optionalString(fields, "property");
            if (property != null) scope.put("property", property);
            // "reason" is only validated as a non-empty string; its value is not kept.
            optionalString(fields, "reason");
            // An entry holding only "reason" would match every finding, so at least one
            // restricting attribute is required.
            if (ruleNo == null && file == null && scope.isEmpty()) {
                throw new IllegalArgumentException(
                    "Each \"ignore\" entry requires \"ruleNo\", \"file\", \"component\", or \"property\"");
            }
            ignore.add(new CodeScanIgnore(ruleNo, file, scope));
        }
        return ignore;
    }

    /**
     * Rule-only entries skip evaluation of that rule. Entries restricted by file or scope
     * are matched per finding instead.
     */
    public static Set<String> globalRuleExclusions(Collection<CodeScanIgnore> ignore) {
        Set<String> globalRuleExclusions = new HashSet<>();
        for (CodeScanIgnore entry : ignore) {
            if (entry.ruleNo != null && entry.file == null && entry.scope.isEmpty()) {
                globalRuleExclusions.add(entry.ruleNo);
            }
        }
        return globalRuleExclusions;
    }

    /** Removes findings matching any entry while preserving the input collection. */
    public static Collection<Issue> filter(String file, Collection<Issue> issues,
            Collection<CodeScanIgnore> ignore) {
        // The original collection comes back unchanged when there are no entries. Otherwise a new
        // TreeSet is built, so the result follows Issue's natural ordering.
        if (ignore.isEmpty()) return issues;
        Collection<Issue> filtered = new TreeSet<>();
        for (Issue issue : issues) {
            boolean ignored = false;
            for (CodeScanIgnore entry : ignore) {
                if (entry.matches(file, issue)) {
                    ignored = true;
                    break;
                }
            }
            if (!ignored) filtered.add(issue);
        }
        return filtered;
    }

    private boolean matches(String source, Issue issue) {
        if (ruleNo != null && !ruleNo.equals(issue.ruleNo)) return false;
        // Separators are normalised first, so "src/a.sql" matches "C:\proj\src\a.sql" because
        // "C:/proj/src/a.sql" ends with "/src/a.sql". The prepended '/' keeps "a.sql" from
        // matching "xa.sql".
        if (file != null) {
            // Accept either an exact scanned path or a path suffix.
            String actual = source.replace('\\', '/');
            String expected = file.replace('\\', '/');
            if (!actual.equals(expected) && !actual.endsWith('/' + expected)) return false;
        }
        if (scope.isEmpty()) return true;
        // Scoped entries only match issues that carry a scope.
        if (!(issue instanceof ScopedIssue)) return false;
        return contains(((ScopedIssue) issue).scope(), scope);
    }

    /**
     * A subset test: every expected key must be present and match, while extra keys in actual are
     * ignored. Nested maps recurse, and other values compare with equals. Expected values always
     * come from fromSettings, so they are non-null strings or maps.
     */
    private static boolean contains(Map<?, ?> actual, Map<?, ?> expected) {
        for (Map.Entry<?, ?> field : expected.entrySet()) {
            Object actualValue = actual.get(field.getKey());
            Object expectedValue = field.getValue();
            if ("component".equals(field.getKey()) && expectedValue instanceof Map) {
                if (!(actualValue instanceof Map) || !matchesComponent((Map<?, ?>) actualValue,
                    (Map<?, ?>) expectedValue)) return false;
            } else if (expectedValue instanceof Map) {
                if (!(actualValue instanceof Map) || !contains((Map<?, ?>) actualValue, (Map<?, ?>) expectedValue)) {
                    return false;
                }
            } else if (!expectedValue.equals(actualValue)) {
                return false;
            }
        }
        return true;
    }

    /** Selectors without type and id match on the parent only. */
    private static boolean matchesComponent(Map<?, ?> actual, Map<?, ?> expected) {
        // With type and id, the whole selector must be contained, including any parent chain. A
        // parent-only selector ignores the component's own type and id, so it matches any
        // component directly under that parent.
        if (expected.containsKey("type") || expected.containsKey("id")) {
            return contains(actual, expected);
        }
        Object actualParent = actual.get("parent");
        Object expectedParent = expected.get("parent");
        return actualParent instanceof Map && expectedParent instanceof Map &&
            contains((Map<?, ?>) actualParent, (Map<?, ?>) expectedParent);
    }

    /** Validates a component selector and converts it to a scope map. */
    private static Map<String, Object> readComponent(Object value, boolean ancestor) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("Ignore component and parent selectors must be objects");
        Map<?, ?> fields = (Map<?, ?>) value;
        String type = optionalString(fields, "type");
        String id = optionalString(fields, "id");
        // Both or neither of type and id must be present. A parent selector (ancestor) needs type
        // and id, and a top-level selector without them needs a parent. For example,
        // {"parent":{"type":"page","id":"1"}} is accepted, while {"type":"page"} is rejected.
        if ((type == null) != (id == null) || (ancestor && type == null) ||
            (!ancestor && type == null && !fields.containsKey("parent"))) {
            throw new IllegalArgumentException(
                "Ignore component selectors require type and id, or parent; parent selectors require type and id");
        }
        Map<String, Object> component = new LinkedHashMap<>();
        if (type != null) {
            component.put("type", type);
            component.put("id", id);
        }
        // Parent selectors may nest to any depth; each level is validated as an ancestor.
        if (fields.containsKey("parent")) component.put("parent", readComponent(fields.get("parent"), true));
        return component;
    }

    private static String optionalString(Map<?, ?> fields, String name) {
        if (!fields.containsKey(name)) return null;
        Object value = fields.get(name);
        // Present but empty or non-string values are rejected instead of being treated as absent.
        if (value instanceof String && !((String) value).isEmpty()) return (String) value;
        throw new IllegalArgumentException("Each \"ignore\" entry has an invalid \"" + name + "\" attribute");
    }
}
