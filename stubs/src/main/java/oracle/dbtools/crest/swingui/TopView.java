// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a figure on a diagram.
package oracle.dbtools.crest.swingui;

import oracle.dbtools.crest.model.design.DesignObject;

/**
 * A figure on a diagram: a box showing a design object, or (when it has two ends) a line showing a
 * link such as a relation or foreign key. Boxes are placed when the diagram is laid out.
 */
public class TopView {
    private final DesignObject model;
    private final DesignPartView dpv;
    private final TopView from;
    private final TopView to;
    private int x;
    private int y;
    private int width;
    private int height;

    public TopView(DesignObject model, DesignPartView dpv) {
        this(model, dpv, null, null);
    }

    public TopView(DesignObject model, DesignPartView dpv, TopView from, TopView to) {
        this.model = model;
        this.dpv = dpv;
        this.from = from;
        this.to = to;
    }

    public DesignObject getModel() {
        return model;
    }

    public DesignPartView getDPV() {
        return dpv;
    }

    public boolean isLink() {
        return from != null && to != null;
    }

    public TopView getFrom() {
        return from;
    }

    public TopView getTo() {
        return to;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
