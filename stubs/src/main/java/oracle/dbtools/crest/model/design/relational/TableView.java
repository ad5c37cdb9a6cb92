// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a view of a relational model.
package oracle.dbtools.crest.model.design.relational;

import java.util.Map;

/**
 * A view: its select statement and the columns it shows.
 */
public class TableView extends FKContainer {
    public TableView(String name) {
        super(name);
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> props = super.getProperties();
        props.put("Select", getSelectStatement() == null ? "" : getSelectStatement());
        return props;
    }
}
