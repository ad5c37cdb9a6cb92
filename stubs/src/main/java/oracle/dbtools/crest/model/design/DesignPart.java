// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a part (model) of a design.
package oracle.dbtools.crest.model.design;

import com.fasterxml.jackson.databind.JsonNode;

import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;

/**
 * A model of a design (logical model, relational model, physical model, data types): opened on
 * demand from its part of the design file, with a main diagram and subviews.
 */
public class DesignPart extends DesignObject {
    private Design design;
    private boolean open;
    private JsonNode source;
    private DesignPartView mainView;
    private final ObjectSet<DesignPartViewPlaceHolder> designSubviews = new ObjectSet<>();
    private final ObjectSet<TypeSubstitution> typeSubstitutionSet = new ObjectSet<>();

    public DesignPart() {
    }

    public DesignPart(Design design, String name) {
        super(name);
        this.design = design;
    }

    public Design getDesign() {
        return design;
    }

    public void setDesign(Design design) {
        this.design = design;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /** The part of the design file this model is read from; null when there is none. */
    public JsonNode getSource() {
        return source;
    }

    public void setSource(JsonNode source) {
        this.source = source;
    }

    /** The main diagram of the model, created empty on first use. */
    public DesignPartView getMainView() {
        if (mainView == null) {
            mainView = createMainView();
        }
        return mainView;
    }

    protected DesignPartView createMainView() {
        return new DesignPartView(this);
    }

    /** The subviews (further diagrams) of the model. */
    public ObjectSet<DesignPartViewPlaceHolder> getDesignSubviews() {
        return designSubviews;
    }

    /** The subtype links (child container is a subtype of parent container). */
    public ObjectSet<TypeSubstitution> getTypeSubstitutionSet() {
        return typeSubstitutionSet;
    }
}
