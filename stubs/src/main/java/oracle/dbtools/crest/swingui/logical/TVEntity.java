// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the box of an entity on a logical diagram.
package oracle.dbtools.crest.swingui.logical;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;

/**
 * The box of an entity (or entity view) on a logical diagram.
 */
public class TVEntity extends ContainerView {
    public TVEntity(DesignObject model, DesignPartView dpv) {
        super(model, dpv);
    }
}
