// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a diagram of the logical model.
package oracle.dbtools.crest.swingui.logical;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;

/**
 * A logical diagram: entities and entity views are shown as {@link TVEntity} boxes.
 */
public class DPVLogical extends DesignPartView {
    public DPVLogical(LogicalDesign model) {
        super(model);
    }

    @Override
    protected TopView newContainerView(DesignObject obj) {
        return new TVEntity(obj, this);
    }
}
