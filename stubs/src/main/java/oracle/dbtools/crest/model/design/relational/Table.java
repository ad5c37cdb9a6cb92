// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a table of a relational model.
package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A table: columns, primary key, unique keys and indexes.
 */
public class Table extends FKContainer {
    private final List<Index> indexes = new ArrayList<>();

    public Table(String name) {
        super(name);
    }

    /** Indexes and unique keys, in the order the design gives them. */
    public List<Index> getIndexes() {
        return indexes;
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> props = super.getProperties();
        props.put("Columns", String.valueOf(getColumnSet().size()));
        return props;
    }

    /** An index (or, with uniqueKey, a unique constraint) over columns of the table. */
    public static class Index {
        private final String name;
        private final List<String> columns = new ArrayList<>();
        private final boolean unique;
        private final boolean uniqueKey;

        public Index(String name, List<String> columns, boolean unique, boolean uniqueKey) {
            this.name = name;
            this.columns.addAll(columns);
            this.unique = unique || uniqueKey;
            this.uniqueKey = uniqueKey;
        }

        public String getName() {
            return name;
        }

        public List<String> getColumns() {
            return columns;
        }

        public boolean isUnique() {
            return unique;
        }

        /** True for a unique constraint, false for a plain (or unique) index. */
        public boolean isUniqueKey() {
            return uniqueKey;
        }
    }
}
