// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a report configuration (which objects and subviews a report covers).
package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * A report configuration: made for a design or model (its design ID), it names the objects (by
 * object ID) and the subviews (by object ID) a report covers.
 */
public class StandardReportConfiguration {
    private final String name;
    private final String designID;
    private final List<String> objects = new ArrayList<>();
    private final List<String> subviews = new ArrayList<>();

    public StandardReportConfiguration(String name, String designID) {
        this.name = name;
        this.designID = designID;
    }

    public String getName() {
        return name;
    }

    public String getDesignID() {
        return designID;
    }

    public List<String> getObjects() {
        return objects;
    }

    public List<String> getSubviews() {
        return subviews;
    }
}
