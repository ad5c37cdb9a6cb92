/*
 * Holds one row as a column-name-to-value map and renders it as a SQL-style condition, for example
 * "ID=1 and\nNAME is NULL". equals, compareTo and hashCode all compare that cached condition text,
 * so two tuples are equal when their rendered conditions match. The column order follows the map's
 * iteration order. project builds a TreeMap, so projected tuples list their columns
 * alphabetically. An empty map is rejected in the constructor, because the condition could not be
 * built without at least one column.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ProjectedTuple implements Comparable<ProjectedTuple> {
    /**
     * The map passed in is stored directly, not copied.
     */
    Map<String,String> name2value;
    public ProjectedTuple(Map<String,String> name2value) {
        this.name2value = name2value;
        // The check runs after assignment; an empty map throws AssertionError, so no tuple ever
        // has zero columns.
        if (name2value.size() == 0) {
            throw new AssertionError("Empty Key");
        }
    }
    
    public String toString() {
        return condition();
    }
    
    public boolean equals(Object o) {
        return compareTo((ProjectedTuple)o) == 0;
    }
    
    public int hashCode() {
        return condition().hashCode();
    }
    
    /**
     * Computed once on first use; later changes to the stored map do not alter it.
     */
    private String cond = null;
    public String condition() {
        if (cond != null) {
            return cond;
        }
        cond = "";
        for(String name: name2value.keySet()) {
            String val = name2value.get(name);
            if (val == null) {
                cond += name+" is NULL and\n";
            } else {
                // Values are inserted verbatim, so any SQL quoting must already be part of the
                // stored string.
                cond += name+"="+val+" and\n";
            }
        }
        // Cuts the last four characters, "and\n", leaving a trailing space: "A=1 and\n" becomes
        // "A=1 ".
        cond = cond.substring(0,cond.length()-4);
        return cond;
    }

    @Override
    public int compareTo(ProjectedTuple o) {
        return condition().compareTo(o.condition());
    }

    /**
     * Keeps only the columns found in pks. For example, {ID=1,NAME='X'} projected on [ID] gives
     * {ID=1}. If no column matches, the constructor throws AssertionError.
     */
    public ProjectedTuple project(Collection<String> pks) {
        Map<String,String> ret = new TreeMap<String, String>();
        for(String key: name2value.keySet()) {
            if (pks.contains(key)) {
                ret.put(key,name2value.get(key));
            }
        }
        return new ProjectedTuple(ret);
    }

    public Set<String> header() {
        Set<String> ret = new TreeSet<String>();
        ret.addAll(name2value.keySet());
        return ret;
    }
}
