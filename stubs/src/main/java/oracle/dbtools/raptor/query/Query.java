// Stand-in for the maker's query definition type (oracle.dbtools.raptor.query.Query).
package oracle.dbtools.raptor.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A query from a query definition file: its id, SQL text, binds, and the range of database
 * versions it is meant for (minversion inclusive, maxversion exclusive; null when open).
 * SQL binds ({@code :name}) and host command binds ({@code ${name}}) are kept apart.
 */
public class Query {
    private String id;
    private String sql;
    private String minVersion;
    private String maxVersion;
    private final List<Bind> binds = new ArrayList<>();
    private final List<Bind> hostBinds = new ArrayList<>();

    public Query() {
    }

    public Query(String sql) {
        this.sql = sql;
    }

    public Query(String id, String sql) {
        this.id = id;
        this.sql = sql;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    /** The :name binds (live list). */
    public List<Bind> getBinds() {
        return binds;
    }

    /** The ${name} binds of a host command (live list). */
    public List<Bind> getHostBinds() {
        return hostBinds;
    }

    /** Adds the bind to the host binds when it is one, else to the SQL binds. */
    public void addBind(Bind bind) {
        if (bind != null) {
            (bind.isHostBind() ? hostBinds : binds).add(bind);
        }
    }

    @Override
    public String toString() {
        return sql;
    }
}
