package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Collects the name, help id and abbreviations shared by types, attributes, rules and grammar
 * words, and turns them into {@link NameProperties}.
 * <p>
 * A quote in the name marks its shortest abbreviation: {@code lin'esize} is named
 * {@code linesize} and may be typed as {@code lin}, {@code line}, ... up to {@code linesize}.
 */
class NamePropertiesBuilder {
    private String name;
    private String helpId;
    /**
     * Tells an explicit null (no help id) apart from a help id never set.
     */
    private boolean helpIdSet;
    private final List<String> abbrevs = new ArrayList<>();

    void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the help id explicitly; null means the item has no help id.
     */
    void setHelpId(String helpId) {
        this.helpId = helpId;
        this.helpIdSet = true;
    }

    void setAbbrevs(String... abbrevs) {
        this.abbrevs.clear();
        for (String abbrev : abbrevs) {
            // Null and empty abbreviations are dropped.
            if (abbrev != null && !abbrev.isEmpty()) {
                this.abbrevs.add(abbrev);
            }
        }
    }

    /**
     * Builds the properties of an item without an id; it has a help id only when one was set.
     */
    NameProperties build(boolean defaultHelpIdFromName) {
        return build(null, defaultHelpIdFromName);
    }

    /**
     * Builds the properties of an item. The name defaults to the id's name; when no help id was
     * set (nor explicitly cleared) and {@code defaultHelpId} is true, the id's help id is used (or
     * the upper-cased name when there is no id).
     */
    NameProperties build(Id id, boolean defaultHelpId) {
        String rawName = name != null ? name : (id != null ? id.getName() : null);
        if (rawName == null) {
            throw new IllegalArgumentException("a name or an id is required");
        }

        // The quote index, taken before removal, is the length of the shortest typed form.
        int quote = rawName.indexOf('\'');
        String fullName = rawName.replace("'", "");

        Optional<String> resolvedHelpId;
        if (helpIdSet) {
            resolvedHelpId = Optional.ofNullable(helpId);
        } else if (defaultHelpId) {
            resolvedHelpId = Optional.of(id != null ? id.getHelpId() : fullName.toUpperCase());
        } else {
            resolvedHelpId = Optional.empty();
        }

        // Keeps the full name first, then shorter forms, then abbreviations, with no repeats; all
        // upper-cased.
        Set<String> synonyms = new LinkedHashSet<>();
        synonyms.add(fullName.toUpperCase());
        int shortest = fullName.length();
        if (quote >= 0) {
            // A leading quote still requires one character. Example: lin'esize gives quote 3 and
            // full name linesize (8 chars), so the forms LINESIZ down to LIN are added.
            shortest = Math.max(1, quote);
            for (int len = fullName.length() - 1; len >= shortest; len--) {
                synonyms.add(fullName.substring(0, len).toUpperCase());
            }
        }

        List<String> otherNames = new ArrayList<>();
        for (String abbrev : abbrevs) {
            String upper = abbrev.replace("'", "").toUpperCase();
            synonyms.add(upper);
            // A prefix abbreviation can shorten the bracketed form. For example, linesize with
            // abbreviation lin gives lin[esize], but only LINESIZE and LIN are accepted, not LINE.
            if (fullName.toUpperCase().startsWith(upper)) {
                shortest = Math.min(shortest, upper.length());
            } else {
                // A non-prefix abbreviation such as ls is listed as an alternative: linesize|ls.
                otherNames.add(abbrev.replace("'", ""));
            }
        }

        StringBuilder syntax = new StringBuilder();
        // Example: lin'esize gives lin[esize]; a name without quote or prefix abbreviation gives
        // the full name alone.
        syntax.append(fullName, 0, shortest);
        if (shortest < fullName.length()) {
            syntax.append('[').append(fullName.substring(shortest)).append(']');
        }
        for (String other : otherNames) {
            syntax.append('|').append(other);
        }

        return new NameProperties(fullName, resolvedHelpId,
                new Synonyms(synonyms, new Syntax(syntax.toString(), !otherNames.isEmpty())));
    }

    /**
     * The resolved name, help id and synonyms of an item.
     */
    static class NameProperties {
        private final String name;
        private final Optional<String> helpId;
        private final Synonyms synonyms;

        private NameProperties(String name, Optional<String> helpId, Synonyms synonyms) {
            this.name = name;
            this.helpId = helpId;
            this.synonyms = synonyms;
        }

        String getName() {
            return name;
        }

        Optional<String> getHelpId() {
            return helpId;
        }

        Synonyms getSynonyms() {
            return synonyms;
        }
    }
}
