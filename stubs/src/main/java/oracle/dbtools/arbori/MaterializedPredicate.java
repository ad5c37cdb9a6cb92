// Stand-in for the rule engine's materialized predicate (a relation of parse nodes).
package oracle.dbtools.arbori;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.ParseNode;

/**
 * The value of one rule of a program: named attributes and the set of tuples of parse nodes
 * that satisfy the rule.
 */
public class MaterializedPredicate {
    private final String name;
    private final List<String> attributes;
    private final Set<Tuple> tuples = new TreeSet<>();

    public MaterializedPredicate(String name, List<String> attributes) {
        this.name = name;
        this.attributes = new ArrayList<>(attributes);
    }

    public String getName() {
        return name;
    }

    public int arity() {
        return attributes.size();
    }

    public int cardinality() {
        return tuples.size();
    }

    /** Name of the attribute at the position. */
    public String getAttribute(int pos) {
        return attributes.get(pos);
    }

    /** Position of the attribute, or null when the predicate has no such attribute. */
    public Integer getAttribute(String attribute) {
        int pos = attributes.indexOf(attribute);
        return pos < 0 ? null : pos;
    }

    /** The node of the tuple for the attribute, or null. */
    public ParseNode getAttribute(Tuple t, String attribute) {
        int pos = attributes.indexOf(attribute);
        return pos < 0 ? null : t.values[pos];
    }

    public List<String> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    public Set<Tuple> getTuples() {
        return Collections.unmodifiableSet(tuples);
    }

    public void add(Tuple t) {
        tuples.add(t);
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(name + attributes + "\n");
        for (Tuple t : tuples) {
            ret.append("  ").append(t).append('\n');
        }
        return ret.toString();
    }
}
