// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a physical (storage) model of a relational model.
package oracle.dbtools.crest.model.design.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;

/**
 * The physical model of a relational model for one RDBMS site: the tablespaces of the tables,
 * read from its storage file when that file exists.
 */
public class StorageDesign extends DesignPart {
    private final RelationalDesign relationalDesign;
    private final RDBMSSite site;
    private final String storageName;
    private String defaultTablespace;
    private final Map<String, String> tablespaces = new LinkedHashMap<>();

    public StorageDesign(RelationalDesign relationalDesign, RDBMSSite site, String storageName) {
        super(relationalDesign.getDesign(), site.getName());
        this.relationalDesign = relationalDesign;
        this.site = site;
        this.storageName = storageName;
    }

    /** The path of the physical model's file. */
    public String getStorageName() {
        return storageName;
    }

    public RelationalDesign getRelationalDesign() {
        return relationalDesign;
    }

    public RDBMSSite getSite() {
        return site;
    }

    public RDBMSSite getRDBMSType() {
        return site.getRDBMSType();
    }

    public String getDefaultTablespace() {
        return defaultTablespace;
    }

    public void setDefaultTablespace(String defaultTablespace) {
        this.defaultTablespace = defaultTablespace;
    }

    /** Table name (upper case) -> tablespace. */
    public Map<String, String> getTablespaces() {
        return tablespaces;
    }

    /** The tablespace of a table: its own, else the default; null when neither is set or the model is not open. */
    public String getTablespaceFor(String tableName) {
        if (!isOpen()) {
            return null;
        }
        String ts = tablespaces.get(tableName.toUpperCase());
        return ts != null ? ts : defaultTablespace;
    }
}
