// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the placeholder of a diagram (subview or display) of a model.
package oracle.dbtools.crest.model.placeholder;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.swingui.DesignPartView;

/**
 * Stands for a diagram of a model (a subview, or another display of one) by name and object ID.
 */
public class DesignPartViewPlaceHolder extends DesignObject {
    private final DesignPartView designPartView;

    public DesignPartViewPlaceHolder(String name, DesignPartView designPartView) {
        super(name);
        this.designPartView = designPartView;
    }

    public DesignPartView getDesignPartView() {
        return designPartView;
    }

    /** The diagram this placeholder stands for. */
    public Object getObject() {
        return designPartView;
    }
}
