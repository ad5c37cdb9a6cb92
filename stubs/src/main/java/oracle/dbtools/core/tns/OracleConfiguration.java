// Stand-in for the maker's connection library: a parsed Oracle Net configuration text
// ("NAME=(A=..)(B=atom)" entries, as in tnsnames.ora) as a tree of named atoms and lists.
package oracle.dbtools.core.tns;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.net.jdbc.nl.NLException;
import oracle.net.jdbc.nl.NLParamParser;
import oracle.net.jdbc.nl.NVPair;

public final class OracleConfiguration {

    public enum ValueType {
        ATOM, LIST
    }

    private final String name;
    private final String value;
    private final List<OracleConfiguration> elements;

    private OracleConfiguration(String name, String value, List<OracleConfiguration> elements) {
        this.name = name;
        this.value = value;
        this.elements = elements;
    }

    /**
     * Parses configuration text; the result is an unnamed list holding one element per entry.
     * Text that cannot be parsed throws IllegalArgumentException.
     */
    public static OracleConfiguration of(String text) {
        try {
            NLParamParser parser = new NLParamParser(new StringReader(text));
            List<OracleConfiguration> entries = new ArrayList<>();
            for (String n : parser.getNLPAllNames()) {
                entries.add(of(parser.getNLPListElement(n)));
            }
            return new OracleConfiguration(null, null, Collections.unmodifiableList(entries));
        } catch (IOException | NLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static OracleConfiguration of(NVPair pair) {
        if (pair.getRHSType() != NVPair.RHS_LIST) {
            return new OracleConfiguration(pair.getName(), pair.getAtom(), null);
        }
        List<OracleConfiguration> children = new ArrayList<>();
        for (int i = 0; i < pair.getListSize(); i++) {
            children.add(of(pair.getListElement(i)));
        }
        return new OracleConfiguration(pair.getName(), null, Collections.unmodifiableList(children));
    }

    /** The name of this entry; null for the unnamed top level. */
    public String name() {
        return name;
    }

    public ValueType valueType() {
        return elements == null ? ValueType.ATOM : ValueType.LIST;
    }

    /** The atom text; null for a list. */
    public String value() {
        return value;
    }

    /** The list elements; empty for an atom. */
    public List<OracleConfiguration> elements() {
        return elements == null ? Collections.<OracleConfiguration>emptyList() : elements;
    }

    public int size() {
        return elements().size();
    }

    public OracleConfiguration get(int index) {
        return elements().get(index);
    }

    /** The value as text: the atom, or "(A=..)(B=..)" for a list. */
    public String valueToString() {
        if (elements == null) {
            return value == null ? "" : value;
        }
        StringBuilder sb = new StringBuilder();
        for (OracleConfiguration e : elements) {
            sb.append(e);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return name == null ? valueToString() : "(" + name + "=" + valueToString() + ")";
    }
}
