// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a relation between two entities.
package oracle.dbtools.crest.model.design.logical;

import java.util.Map;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.logical.TVEntity;

/**
 * A relation: the source entity (the "one" side) relates to the target entity with a cardinality
 * such as "1:N"; each side may be optional.
 */
public class Relation extends DesignObject {
    private Entity sourceObject;
    private Entity targetObject;
    private String cardinality = "1:N";
    private boolean sourceOptional;
    private boolean targetOptional = true;
    private TVEntity sourceTV;
    private TVEntity targetTV;

    public Relation(String name) {
        super(name);
    }

    public Entity getSourceObject() {
        return sourceObject;
    }

    public void setSourceObject(Entity sourceObject) {
        this.sourceObject = sourceObject;
    }

    public Entity getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(Entity targetObject) {
        this.targetObject = targetObject;
    }

    public String getCardinality() {
        return cardinality;
    }

    public void setCardinality(String cardinality) {
        this.cardinality = cardinality;
    }

    public boolean isSourceOptional() {
        return sourceOptional;
    }

    public void setSourceOptional(boolean sourceOptional) {
        this.sourceOptional = sourceOptional;
    }

    public boolean isTargetOptional() {
        return targetOptional;
    }

    public void setTargetOptional(boolean targetOptional) {
        this.targetOptional = targetOptional;
    }

    public void setSourceTV(TVEntity sourceTV) {
        this.sourceTV = sourceTV;
    }

    public void setTargetTV(TVEntity targetTV) {
        this.targetTV = targetTV;
    }

    /** The line drawn for this relation on the diagram; null until both ends have views there. */
    public TopView getViewFor(DesignPartView dpv) {
        if (sourceTV == null || targetTV == null) {
            return null;
        }
        return dpv.getLinkView(this, sourceTV, targetTV);
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> props = super.getProperties();
        props.put("Source", sourceObject == null ? "" : sourceObject.getName());
        props.put("Target", targetObject == null ? "" : targetObject.getName());
        props.put("Cardinality", cardinality);
        return props;
    }
}
