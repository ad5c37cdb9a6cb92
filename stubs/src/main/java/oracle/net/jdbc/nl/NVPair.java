// Stand-in for the maker's network-layer name-value pair: "(NAME=atom)" or "(NAME=(A=..)(B=..))".
package oracle.net.jdbc.nl;

import java.util.ArrayList;
import java.util.List;

public class NVPair {

    public static final int RHS_NONE = 0;
    public static final int RHS_ATOM = 1;
    public static final int RHS_LIST = 2;

    private final String name;
    private String atom;
    private final List<NVPair> list = new ArrayList<>();
    private int rhsType = RHS_NONE;

    public NVPair(String name) {
        this.name = name;
    }

    public NVPair(String name, String atom) {
        this(name);
        setAtom(atom);
    }

    public String getName() {
        return name;
    }

    public int getRHSType() {
        return rhsType;
    }

    public String getAtom() {
        return atom;
    }

    public void setAtom(String atom) {
        this.atom = atom;
        this.list.clear();
        this.rhsType = RHS_ATOM;
    }

    public void addListElement(NVPair pair) {
        if (rhsType != RHS_LIST) {
            atom = null;
            rhsType = RHS_LIST;
        }
        list.add(pair);
    }

    public int getListSize() {
        return list.size();
    }

    public NVPair getListElement(int index) {
        return list.get(index);
    }

    /** The value as text: the atom, or the list elements one after the other. */
    public String valueToString() {
        if (rhsType == RHS_LIST) {
            StringBuilder sb = new StringBuilder();
            for (NVPair p : list) {
                sb.append(p);
            }
            return sb.toString();
        }
        return atom == null ? "" : atom;
    }

    @Override
    public String toString() {
        return "(" + name + "=" + valueToString() + ")";
    }
}
