package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The upper-cased words by which an item may be typed: its name and its abbreviations.
 */
public class Synonyms {
    private final Set<String> synonyms;
    private final Syntax nameSyntax;

    Synonyms(Set<String> synonyms, Syntax nameSyntax) {
        // The LinkedHashSet keeps the caller's order, so the full name stays first. Later changes
        // to the caller's set do not show here.
        this.synonyms = Collections.unmodifiableSet(new LinkedHashSet<>(synonyms));
        this.nameSyntax = nameSyntax;
    }

    /** All synonyms, upper case, the full name first. */
    public Set<String> get() {
        return synonyms;
    }

    /** True when the (case-insensitive) word is one of the synonyms. */
    public boolean matches(String word) {
        // A null word never matches. The word is upper-cased before lookup, so the stored synonyms
        // must already be upper case.
        return word != null && synonyms.contains(word.toUpperCase());
    }

    /** True when any synonym starts with the (case-insensitive) prefix. */
    public boolean startsWith(String prefix) {
        if (prefix == null) {
            return false;
        }
        // For example, the prefix sh matches the synonym SHOW. An empty prefix matches any
        // synonym.
        String upperPrefix = prefix.toUpperCase();
        for (String synonym : synonyms) {
            if (synonym.startsWith(upperPrefix)) {
                return true;
            }
        }
        return false;
    }

    /** The name as written in usage text, e.g. {@code SH[OW]} or {@code DESCRIBE|DESC}. */
    public Syntax getNameSyntax() {
        return nameSyntax;
    }

    @Override
    public String toString() {
        return synonyms.toString();
    }
}
