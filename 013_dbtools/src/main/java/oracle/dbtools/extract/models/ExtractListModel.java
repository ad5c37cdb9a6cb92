package oracle.dbtools.extract.models;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.ddl.DDLFormat;
import oracle.dbtools.common.ddl.DDLTypes;
import oracle.dbtools.common.utils.BasicDBObject;
import oracle.dbtools.extract.ExtractReconciler;

/**
 * What an extract writes: its objects (one list per source; list 0 is the only one a command line
 * extract uses), the DDL and data formats and the source connection.
 */
public class ExtractListModel {
    private final List<List<ExtractObject>> lists = new ArrayList<>();
    private String sourceConnName;
    /**
     * NONE unless set.
     */
    private ExtractReconciler.ReconcileType reconcileType = ExtractReconciler.ReconcileType.NONE;
    private DDLFormat ddlFormat;
    private DDLTypes ddlTypes;
    private ExtractDataFormat dataFormat;

    public ExtractListModel() {
        // List 0 always exists, so getList(0) and getOrAddExtractObject work on a new model.
        lists.add(new ArrayList<>());
    }

    public String getSourceConnName() {
        return sourceConnName;
    }

    public void setSourceConnName(String sourceConnName) {
        this.sourceConnName = sourceConnName;
    }

    public ExtractReconciler.ReconcileType getReconcileType() {
        return reconcileType;
    }

    public void setReconcileType(ExtractReconciler.ReconcileType reconcileType) {
        this.reconcileType = reconcileType;
    }

    public DDLFormat getDDLFormat() {
        return ddlFormat;
    }

    public void setDDLFormat(DDLFormat ddlFormat) {
        this.ddlFormat = ddlFormat;
    }

    public DDLTypes getDDLTypes() {
        return ddlTypes;
    }

    public void setDDLTypes(DDLTypes ddlTypes) {
        this.ddlTypes = ddlTypes;
    }

    public ExtractDataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(ExtractDataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    /** The objects of one list. */
    public List<ExtractObject> getList(int index) {
        // Only list 0 is created here; any other index fails unless that list was added.
        return lists.get(index);
    }

    /**
     * The entry of list 0 for the database object (same connection, schema, type and name), added
     * when there is none yet.
     */
    public ExtractObject getOrAddExtractObject(BasicDBObject dbo) {
        // Matches on schema, name and type only, by exact case-sensitive equality.
        for (ExtractObject eo : lists.get(0)) {
            if (same(eo.getSchema(), dbo.getSchemaName()) && same(eo.getName(), dbo.getObjectName())
                    && same(eo.getType(), dbo.getObjectType())) {
                return eo;
            }
        }
        ExtractObject eo = new ExtractObject(dbo);
        lists.get(0).add(eo);
        return eo;
    }

    /**
     * Two nulls count as the same.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
