// Stand-in for the maker's modeling engine (oracle.dbtools.crest): an entity of the logical model.
package oracle.dbtools.crest.model.design.logical;

import java.util.Map;

import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DataTypedObject;
import oracle.dbtools.crest.model.design.ObjectSet;

/**
 * An entity: attributes, the primary identifier (attributes marked primaryKey) and a comment.
 */
public class Entity extends ContainerWithKeyObject {
    private final ObjectSet<DataTypedObject> attributeSet = new ObjectSet<>();

    public Entity(String name) {
        super(name);
    }

    public ObjectSet<DataTypedObject> getAttributeSet() {
        return attributeSet;
    }

    @Override
    public ObjectSet<DataTypedObject> getElements() {
        return attributeSet;
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> props = super.getProperties();
        props.put("Attributes", String.valueOf(attributeSet.size()));
        return props;
    }
}
