/*
 * Builds lookup tables once from a Settings instance, mapping any spelling of a namespace and
 * option to one canonical SettingPath and each canonical path back to all its spellings.
 * canonicalOf tries an exact alias match first and then a case-insensitive token lookup. aliasesOf
 * falls back to canonicalOf for non-canonical input. Canonical paths of global-namespace options
 * drop the namespace prefix. All tables are unmodifiable once from returns.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

/**
 * Pre-indexes canonical paths and their aliases for efficient lookups.
 */
public final class SettingPathResolver {

    /**
     * Maps lower-cased namespace names and synonyms to their namespace; the first namespace to
     * claim a token keeps it.
     */
    private final Map<String, Namespace> namespaceByToken;

    /**
     * Per namespace, maps lower-cased option names and synonyms to the option, for the
     * case-insensitive fallback in canonicalOf.
     */
    private final Map<Namespace, Map<String, Option<?>>> optionsByToken;

    private final Map<SettingPath, Set<SettingPath>> canonicalToAliases;

    /**
     * Keys keep the original case of names and synonyms, so lookups here match only exact
     * spellings.
     */
    private final Map<SettingPath, SettingPath> aliasToCanonical;

    private SettingPathResolver(Map<String, Namespace> namespaceByToken, Map<Namespace, Map<String, Option<?>>> optionsByToken,
            Map<SettingPath, Set<SettingPath>> canonicalToAliases, Map<SettingPath, SettingPath> aliasToCanonical) {
        this.namespaceByToken = namespaceByToken;
        this.optionsByToken = optionsByToken;
        this.canonicalToAliases = canonicalToAliases;
        this.aliasToCanonical = aliasToCanonical;
    }

    public static SettingPathResolver from(Settings settings) {
        Objects.requireNonNull(settings, "settings can not be null");

        Map<String, Namespace> nsTokens = new LinkedHashMap<>();
        Map<Namespace, Map<String, Option<?>>> optTokens = new LinkedHashMap<>();
        Map<SettingPath, Set<SettingPath>> canonToAliases = new LinkedHashMap<>();
        Map<SettingPath, SettingPath> aliasToCanon = new LinkedHashMap<>();

        for (Namespace ns : settings.getNamespaces()) {
            List<String> nsTokensList = new ArrayList<>();
            nsTokensList.add(ns.getName());
            nsTokensList.addAll(ns.getSynonyms().get());
            for (String t : nsTokensList) {
                // Locale.ROOT keeps keys independent of the default locale, and putIfAbsent leaves
                // a token already claimed by an earlier namespace with that namespace.
                nsTokens.putIfAbsent(t.toLowerCase(Locale.ROOT), ns);
            }

            Map<String, Option<?>> perNs = new LinkedHashMap<>();
            for (Option<?> opt : ns.getSettings().values()) {
                List<String> optTokensList = new ArrayList<>();
                optTokensList.add(opt.getName());
                optTokensList.addAll(opt.getSynonyms().get());
                for (String t : optTokensList) {
                    perNs.putIfAbsent(t.toLowerCase(Locale.ROOT), opt);
                }

                // Build canonical
                SettingPath canonical = SettingPaths.normalize(SettingPath.of(ns.getName(), opt.getName()));

                // Build aliases: cross-product of nsTokensList × optTokensList
                Set<SettingPath> aliases = new LinkedHashSet<>();
                for (String nst : nsTokensList) {
                    for (String optt : optTokensList) {
                        // Example: namespace "ns" with synonym "n" and option "opt" with synonym
                        // "o" give four aliases, ns.opt, ns.o, n.opt and n.o, all in their given
                        // case.
                        aliases.add(SettingPath.of(nst, optt));
                    }
                }

                // Global shorthand: include bare-token aliases for global-namespace options so lookups work
                if (SettingPaths.GLOBAL_NAMESPACE_NAME.equals(ns.getName())) {
                    for (String optt : optTokensList) {
                        // A global option's canonical path is its bare name, and these one-segment
                        // aliases let canonicalOf's fast path find it.
                        aliases.add(SettingPath.of(optt));
                    }
                }

                canonToAliases.put(canonical, Collections.unmodifiableSet(aliases));
                for (SettingPath alias : aliases) {
                    // An alias already mapped by an earlier option stays with that option.
                    aliasToCanon.putIfAbsent(alias, canonical);
                }
            }
            optTokens.put(ns, Collections.unmodifiableMap(perNs));
        }

        return new SettingPathResolver(Collections.unmodifiableMap(nsTokens), Collections.unmodifiableMap(optTokens),
                Collections.unmodifiableMap(canonToAliases), Collections.unmodifiableMap(aliasToCanon));
    }

    public Optional<SettingPath> canonicalOf(SettingPath anyPath) {
        Objects.requireNonNull(anyPath, "path can not be null");

        // Fast path: already cataloged alias
        SettingPath direct = aliasToCanonical.get(anyPath);
        if (direct != null) {
            return Optional.of(direct);
        }

        // Otherwise, try namespace/option-token resolution
        List<String> segs = anyPath.segments();
        if (segs.isEmpty()) {
            return Optional.empty();
        }

        Namespace ns;
        String optToken;
        // Segments are lower-cased, so "NS.O" misses the case-sensitive alias table but still
        // resolves here to ns.opt in the example above.
        String first = segs.get(0).toLowerCase(Locale.ROOT);
        if (segs.size() == 1) {
            // Global shorthand: resolve 'first' as an option name within 'global'
            ns = namespaceByToken.getOrDefault(SettingPaths.GLOBAL_NAMESPACE_NAME, null);
            optToken = first;
        } else {
            ns = namespaceByToken.get(first);
            // Only the first two segments are read; any further ones are ignored.
            optToken = segs.get(1).toLowerCase(Locale.ROOT);
        }

        // ns is null when the first segment is no known namespace token, or, for a one-segment
        // path, when no namespace uses the token "global".
        if (ns == null) {
            return Optional.empty();
        }

        Map<String, Option<?>> perNs = optionsByToken.get(ns);
        if (perNs == null) {
            return Optional.empty();
        }

        Option<?> opt = perNs.get(optToken);
        if (opt == null) {
            return Optional.empty();
        }

        // The result is built from the option's registered name, not the token given, and then
        // normalized, so "global.x" comes back as "x".
        return Optional.of(SettingPaths.normalize(SettingPath.of(ns.getName(), opt.getName())));
    }

    public Set<SettingPath> aliasesOf(SettingPath canonicalPath) {
        Objects.requireNonNull(canonicalPath, "canonicalPath can not be null");
        // A canonical path hits directly; anything else falls through to canonicalOf, so a
        // resolvable alias returns the same set as its canonical path.
        Set<SettingPath> aliases = canonicalToAliases.get(canonicalPath);
        if (aliases != null) {
            return aliases;
        }
        // Try resolved alias to canonical
        Optional<SettingPath> resolved = canonicalOf(canonicalPath);
        if (resolved.isEmpty()) {
            // Unknown paths give an empty immutable set rather than null.
            return Set.of();
        }
        return canonicalToAliases.getOrDefault(resolved.get(), Set.of());
    }

    // Convenience string views if callers need raw strings
    public Set<String> aliasStringsOf(SettingPath canonicalPath) {
        // Each path becomes its fullPath string, and collecting into a plain set drops the
        // insertion order of the alias set.
        return aliasesOf(canonicalPath).stream().map(SettingPath::fullPath).collect(Collectors.toSet());
    }
}
