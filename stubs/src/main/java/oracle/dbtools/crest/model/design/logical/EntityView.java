// Stand-in for the maker's modeling engine (oracle.dbtools.crest): an entity view (a query over entities).
package oracle.dbtools.crest.model.design.logical;

import java.util.Map;

import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DataTypedObject;
import oracle.dbtools.crest.model.design.ObjectSet;

/**
 * An entity view: a named query with its select statement and the attributes it shows.
 */
public class EntityView extends ContainerWithKeyObject {
    private final ObjectSet<DataTypedObject> attributeSet = new ObjectSet<>();

    public EntityView(String name) {
        super(name);
    }

    @Override
    public ObjectSet<DataTypedObject> getElements() {
        return attributeSet;
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> props = super.getProperties();
        props.put("Select", getSelectStatement() == null ? "" : getSelectStatement());
        return props;
    }
}
