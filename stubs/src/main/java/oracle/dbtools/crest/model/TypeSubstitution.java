// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a subtype link between two containers.
package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;

/**
 * A type substitution: the child container (entity or table) is a subtype of the parent container.
 */
public class TypeSubstitution extends DesignObject {
    private DesignObject childContainerObject;
    private DesignObject parentContainerObject;
    private ContainerView childCV;
    private ContainerView parentCV;

    public TypeSubstitution(String name, DesignObject child, DesignObject parent) {
        super(name);
        this.childContainerObject = child;
        this.parentContainerObject = parent;
    }

    public DesignObject getChildContainerObject() {
        return childContainerObject;
    }

    public DesignObject getParentContainerObject() {
        return parentContainerObject;
    }

    public void setChildCV(ContainerView childCV) {
        this.childCV = childCV;
    }

    public void setParentCV(ContainerView parentCV) {
        this.parentCV = parentCV;
    }

    /** The line drawn for this link on the diagram; null until both ends have views. */
    public TopView getViewFor(DesignPartView dpv) {
        if (childCV == null || parentCV == null) {
            return null;
        }
        return dpv.getLinkView(this, childCV, parentCV);
    }
}
