// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the ordered set of design objects a design part holds.
package oracle.dbtools.crest.model.design;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered set of design objects of one kind (tables, entities, domains, sites ...).
 */
public class ObjectSet<T> implements Iterable<T> {
    private final List<T> elements = new ArrayList<>();
    private DesignPart designPart;

    public void add(T element) {
        if (element != null && !elements.contains(element)) {
            elements.add(element);
        }
    }

    public void clear() {
        elements.clear();
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    /** Appends every element, in order, to the given list. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void addAllElementsTo(List list) {
        list.addAll(elements);
    }

    public List<T> toList() {
        return new ArrayList<>(elements);
    }

    /** The first element whose name equals name, ignoring case; null when there is none. */
    public T getByName(String name) {
        if (name == null) {
            return null;
        }
        for (T element : elements) {
            if (element instanceof DesignObject && name.equalsIgnoreCase(((DesignObject) element).getName())) {
                return element;
            }
        }
        return null;
    }

    /** The design part the elements belong to. */
    public void setDesignPart(DesignPart designPart) {
        this.designPart = designPart;
    }

    public DesignPart getDesignPart() {
        return designPart;
    }
}
