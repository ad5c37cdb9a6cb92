// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a foreign key between two tables.
package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.design.DataTypedObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;

/**
 * A foreign key: columns of the source (child) table referring to the primary key (or the named
 * columns) of the target (referenced) table.
 */
public class FKIndexAssociation extends DesignObject {
    private FKContainer sourceObject;
    private FKContainer targetObject;
    private final List<String> columns = new ArrayList<>();
    private final List<String> referencedColumns = new ArrayList<>();
    private String deleteRule;
    private ContainerView sourceTV;
    private ContainerView targetTV;

    public FKIndexAssociation(String name) {
        super(name);
    }

    /** The table holding the foreign key columns. */
    public FKContainer getSourceObject() {
        return sourceObject;
    }

    public void setSourceObject(FKContainer sourceObject) {
        this.sourceObject = sourceObject;
    }

    /** The referenced table. */
    public FKContainer getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(FKContainer targetObject) {
        this.targetObject = targetObject;
    }

    public List<String> getColumns() {
        return columns;
    }

    /** The referenced columns: those given, else the target's primary key columns. */
    public List<String> getReferencedColumns() {
        if (!referencedColumns.isEmpty() || targetObject == null) {
            return referencedColumns;
        }
        List<String> pk = new ArrayList<>();
        for (DataTypedObject c : targetObject.getPrimaryKeyElements()) {
            pk.add(c.getName());
        }
        return pk;
    }

    public void setReferencedColumns(List<String> names) {
        referencedColumns.clear();
        referencedColumns.addAll(names);
    }

    /** CASCADE, SET NULL or null (no action). */
    public String getDeleteRule() {
        return deleteRule;
    }

    public void setDeleteRule(String deleteRule) {
        this.deleteRule = deleteRule;
    }

    public void setSourceTVTable(ContainerView sourceTV) {
        this.sourceTV = sourceTV;
    }

    public void setTargetTVTable(ContainerView targetTV) {
        this.targetTV = targetTV;
    }

    /** The line drawn for this key on the diagram; null until both ends have views there. */
    public TopView getViewFor(DesignPartView dpv) {
        if (sourceTV == null || targetTV == null) {
            return null;
        }
        return dpv.getLinkView(this, sourceTV, targetTV);
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> props = super.getProperties();
        props.put("Child Table", sourceObject == null ? "" : sourceObject.getName());
        props.put("Parent Table", targetObject == null ? "" : targetObject.getName());
        props.put("Columns", String.join(", ", columns));
        return props;
    }
}
