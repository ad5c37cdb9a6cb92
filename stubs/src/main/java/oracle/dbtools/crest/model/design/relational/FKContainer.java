// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a table or view that foreign keys can link.
package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.ObjectSet;

/**
 * A relational container (table or view) with columns.
 */
public abstract class FKContainer extends ContainerWithKeyObject {
    private final ObjectSet<Column> columnSet = new ObjectSet<>();

    public FKContainer(String name) {
        super(name);
    }

    public ObjectSet<Column> getColumnSet() {
        return columnSet;
    }

    @Override
    public ObjectSet<Column> getElements() {
        return columnSet;
    }
}
