// Stand-in for the maker's modeling engine (oracle.dbtools.crest): an object holding typed elements and a primary key.
package oracle.dbtools.crest.model.design;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity, table or one of their views: a box of typed elements, some of which form the primary
 * key (identifier).
 */
public abstract class ContainerWithKeyObject extends Label {
    private String primaryKeyName;
    private String selectStatement;

    public ContainerWithKeyObject() {
    }

    public ContainerWithKeyObject(String name) {
        super(name);
    }

    /** The columns or attributes, in order. */
    public abstract ObjectSet<? extends DataTypedObject> getElements();

    /** The elements that form the primary key, in order. */
    public List<DataTypedObject> getPrimaryKeyElements() {
        List<DataTypedObject> pk = new ArrayList<>();
        for (DataTypedObject e : getElements()) {
            if (e.isPrimaryKey()) {
                pk.add(e);
            }
        }
        return pk;
    }

    /** The primary key's name; by default the object name with "_PK". */
    public String getPrimaryKeyName() {
        return primaryKeyName != null ? primaryKeyName : getName() + "_PK";
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    /** The query of a view; null for entities and tables. */
    public String getSelectStatement() {
        return selectStatement;
    }

    public void setSelectStatement(String selectStatement) {
        this.selectStatement = selectStatement;
    }
}
