// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a diagram of a model.
package oracle.dbtools.crest.swingui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.ObjectSet;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;

/**
 * A diagram of a model: the boxes and lines on it, in the order they were added.
 */
public class DesignPartView {
    private final DesignPart designPart;
    private final List<TopView> topviews = new ArrayList<>();
    private final Map<DesignObject, TopView> linkViews = new LinkedHashMap<>();
    private final ObjectSet<DesignPartViewPlaceHolder> displays = new ObjectSet<>();

    public DesignPartView(DesignPart designPart) {
        this.designPart = designPart;
    }

    public DesignPart getDesignPart() {
        return designPart;
    }

    /** Adds a box for the object (a new one each call) and returns it. */
    public TopView createTopViewFor(DesignObject obj) {
        TopView tv = newContainerView(obj);
        topviews.add(tv);
        return tv;
    }

    protected TopView newContainerView(DesignObject obj) {
        return new ContainerView(obj, this);
    }

    /** The first figure showing the object; null when it is not on this diagram. */
    public TopView getFirstViewFor(Object obj) {
        for (TopView tv : topviews) {
            if (tv.getModel() == obj) {
                return tv;
            }
        }
        return null;
    }

    public List<TopView> getTopviewsList() {
        return topviews;
    }

    public void add(TopView tv) {
        if (tv != null) {
            topviews.add(tv);
        }
    }

    /** The line for a link between two figures of this diagram, made once per link. */
    public TopView getLinkView(DesignObject link, TopView from, TopView to) {
        return linkViews.computeIfAbsent(link, l -> new TopView(l, this, from, to));
    }

    /** The other displays of this diagram. */
    public ObjectSet<DesignPartViewPlaceHolder> getDisplays() {
        return displays;
    }
}
