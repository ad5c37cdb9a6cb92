// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a relational model of a design.
package oracle.dbtools.crest.model.design.relational;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.ObjectSet;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.relational.DPVRelational;

/**
 * A relational model: tables, views and foreign keys, the selected RDBMS site and one physical
 * (storage) model per site.
 */
public class RelationalDesign extends DesignPart {
    private final ObjectSet<Table> tableSet = new ObjectSet<>();
    private final ObjectSet<TableView> tableViewSet = new ObjectSet<>();
    private final ObjectSet<FKIndexAssociation> fkIndexAssociationSet = new ObjectSet<>();
    private final Map<String, StorageDesign> storageDesigns = new LinkedHashMap<>();
    private final Map<String, Boolean> ddlOptions = new LinkedHashMap<>();
    private RDBMSSite selectedRDBMSSite;

    public RelationalDesign(Design design, String name) {
        super(design, name);
        ddlOptions.put("dropStatements", false);
        ddlOptions.put("comments", true);
        ddlOptions.put("views", true);
        ddlOptions.put("indexes", true);
    }

    public ObjectSet<Table> getTableSet() {
        return tableSet;
    }

    public ObjectSet<TableView> getTableViewSet() {
        return tableViewSet;
    }

    public ObjectSet<FKIndexAssociation> getFKIndexAssociationSet() {
        return fkIndexAssociationSet;
    }

    /** The site DDL is made for; the design's default RDBMS type when none is selected. */
    public RDBMSSite getSelectedRDBMSSite() {
        if (selectedRDBMSSite == null && getDesign() != null) {
            selectedRDBMSSite = getDesign().getRDBMSSiteSet().getByName(Design.DEFAULT_RDBMS_TYPE);
        }
        return selectedRDBMSSite;
    }

    public void setSelectedRDBMSSite(RDBMSSite site) {
        this.selectedRDBMSSite = site;
    }

    /** The physical model for the selected site. */
    public StorageDesign getStorageDesign() {
        return getStorageDesign(getSelectedRDBMSSite());
    }

    /**
     * The physical model for a site, kept in the file
     * {@code <design path>/<design file name>.<model name>.<site name>.phys.json}.
     */
    public StorageDesign getStorageDesign(RDBMSSite site) {
        return storageDesigns.computeIfAbsent(site.getName(), n -> {
            Design d = getDesign();
            String file = new File(d == null || d.getDesignPath() == null ? "." : d.getDesignPath(),
                    (d == null ? "design" : d.getFileName()) + "." + getName() + "." + site.getName() + ".phys.json").getPath();
            return new StorageDesign(this, site, file);
        });
    }

    /** DDL options (dropStatements, comments, views, indexes), set by a DDL configuration file. */
    public Map<String, Boolean> getDDLOptions() {
        return ddlOptions;
    }

    @Override
    protected DesignPartView createMainView() {
        return new DPVRelational(this);
    }
}
