// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the box of a container (table, view) on a diagram.
package oracle.dbtools.crest.swingui;

import oracle.dbtools.crest.model.design.DesignObject;

/**
 * The box of a table, view or entity on a diagram.
 */
public class ContainerView extends TopView {
    public ContainerView(DesignObject model, DesignPartView dpv) {
        super(model, dpv);
    }
}
