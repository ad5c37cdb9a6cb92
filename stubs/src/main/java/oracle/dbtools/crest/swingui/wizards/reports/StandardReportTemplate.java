// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a standard report template (which sections a report shows).
package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.Set;
import java.util.TreeSet;

/**
 * A standard report template: its name, the class of objects it reports on, and which sections it
 * shows. A section is on when its "use" flag is set: DescriptionInfo, QuantitativeInfo,
 * EntityAttributes, EntityAttributesComments, EntityConstraints, EntityIdentifiers,
 * EntityRelationships, TableColumns, TableColumnsComments, TableConstraints,
 * TableFKReferredFrom, TableFKReferringTo, TableIndexes, DomainConstraints, DomainUsedInTables,
 * DomainUsedInEntities.
 */
public class StandardReportTemplate {
    private final String name;
    private final Class<?> clazz;
    private final String id;
    private final boolean system;
    private final Set<String> use = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param name   the template's name (blank for the default one)
     * @param clazz  the class of objects reported on; null for any
     * @param id     the template's ID
     * @param system true for a built-in template
     */
    public StandardReportTemplate(String name, Class<?> clazz, String id, boolean system) {
        this.name = name;
        this.clazz = clazz;
        this.id = id;
        this.system = system;
    }

    public String getName() {
        return name;
    }

    public Class<?> getClazz() {
        return clazz == null ? Object.class : clazz;
    }

    public String getId() {
        return id;
    }

    public boolean isSystem() {
        return system;
    }

    /** Whether the named section is shown, e.g. isUse("TableColumns"). */
    public boolean isUse(String section) {
        return use.contains(section);
    }

    public void setUse(String section, boolean on) {
        if (on) {
            use.add(section);
        } else {
            use.remove(section);
        }
    }

    public void setUseDescriptionInfo(boolean on) { setUse("DescriptionInfo", on); }
    public void setUseQuantitativeInfo(boolean on) { setUse("QuantitativeInfo", on); }
    public void setUseEntityAttributes(boolean on) { setUse("EntityAttributes", on); }
    public void setUseEntityAttributesComments(boolean on) { setUse("EntityAttributesComments", on); }
    public void setUseEntityConstraints(boolean on) { setUse("EntityConstraints", on); }
    public void setUseEntityIdentifiers(boolean on) { setUse("EntityIdentifiers", on); }
    public void setUseEntityRelationships(boolean on) { setUse("EntityRelationships", on); }
    public void setUseTableColumns(boolean on) { setUse("TableColumns", on); }
    public void setUseTableColumnsComments(boolean on) { setUse("TableColumnsComments", on); }
    public void setUseTableConstraints(boolean on) { setUse("TableConstraints", on); }
    public void setUseTableFKReferredFrom(boolean on) { setUse("TableFKReferredFrom", on); }
    public void setUseTableFKReferringTo(boolean on) { setUse("TableFKReferringTo", on); }
    public void setUseTableIndexes(boolean on) { setUse("TableIndexes", on); }
    public void setUseDomainConstraints(boolean on) { setUse("DomainConstraints", on); }
    public void setUseDomainUsedInTables(boolean on) { setUse("DomainUsedInTables", on); }
    public void setUseDomainUsedInEntities(boolean on) { setUse("DomainUsedInEntities", on); }
}
