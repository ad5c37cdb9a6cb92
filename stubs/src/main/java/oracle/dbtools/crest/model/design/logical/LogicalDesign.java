// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the logical model of a design.
package oracle.dbtools.crest.model.design.logical;

import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.ObjectSet;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.logical.DPVLogical;

/**
 * The logical model: entities, entity views and the relations between entities.
 */
public class LogicalDesign extends DesignPart {
    private final ObjectSet<Entity> entitySet = new ObjectSet<>();
    private final ObjectSet<EntityView> entityViewSet = new ObjectSet<>();
    private final ObjectSet<Relation> relationSet = new ObjectSet<>();

    public LogicalDesign(Design design, String name) {
        super(design, name);
    }

    public ObjectSet<Entity> getEntitySet() {
        return entitySet;
    }

    public ObjectSet<EntityView> getEntityViewSet() {
        return entityViewSet;
    }

    public ObjectSet<Relation> getRelationSet() {
        return relationSet;
    }

    @Override
    protected DesignPartView createMainView() {
        return new DPVLogical(this);
    }
}
