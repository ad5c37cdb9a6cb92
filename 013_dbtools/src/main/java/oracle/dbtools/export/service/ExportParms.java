/*
 * Collects the settings of one export in a mutable holder: the data and DDL formats, the list
 * model of objects to extract, the destination connection and schema, the target, and how the
 * export runs. Every field is read and written through plain accessors with no checks. Each field
 * is null, zero or false until it is set, except the service type.
 */
package oracle.dbtools.export.service;

import oracle.dbtools.common.ddl.DDLFormat;
import oracle.dbtools.common.ddl.TargetFormat;
import oracle.dbtools.extract.models.ExtractDataFormat;
import oracle.dbtools.extract.models.ExtractListModel;
import oracle.dbtools.raptor.utils.IToolRunMode;

/**
 * Everything one export needs: what to extract, in which formats, where to, and how it runs.
 */
public class ExportParms {
    private ExtractDataFormat dataFormat;
    /**
     * Kept apart from the list model's own DDL and data formats, so setting one here does not
     * change the other.
     */
    private DDLFormat ddlFormat;
    private String destConnName;
    private String destSchema;
    private ExtractListModel listModel;
    private String name;
    private TargetFormat targetFormat;
    /**
     * Held beside the target format's own save-as path and type, and nothing in this class keeps
     * the two in step.
     */
    private String saveAs;
    private int saveAsType;
    /**
     * Starts as STANDARD, the only constant ExportServiceType defines.
     */
    private ExportServiceType serviceType = ExportServiceType.STANDARD;
    private boolean logTimings;
    private IToolRunMode toolRunMode;

    public ExtractDataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(ExtractDataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public DDLFormat getDDLFormat() {
        return ddlFormat;
    }

    public void setDDLFormat(DDLFormat ddlFormat) {
        this.ddlFormat = ddlFormat;
    }

    public String getDestConnName() {
        return destConnName;
    }

    public void setDestConnName(String destConnName) {
        this.destConnName = destConnName;
    }

    public String getDestSchema() {
        return destSchema;
    }

    public void setDestSchema(String destSchema) {
        this.destSchema = destSchema;
    }

    public ExtractListModel getListModel() {
        return listModel;
    }

    public void setListModel(ExtractListModel listModel) {
        this.listModel = listModel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TargetFormat getTargetFormat() {
        return targetFormat;
    }

    public void setTargetFormat(TargetFormat targetFormat) {
        this.targetFormat = targetFormat;
    }

    public String getSaveAs() {
        return saveAs;
    }

    public void setSaveAs(String saveAs) {
        this.saveAs = saveAs;
    }

    public int getSaveAsType() {
        return saveAsType;
    }

    public void setSaveAsType(int saveAsType) {
        this.saveAsType = saveAsType;
    }

    public ExportServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ExportServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public boolean isLogTimings() {
        return logTimings;
    }

    /**
     * Stores the flag that isLogTimings returns; despite the getter-style name, this takes the
     * boolean to store.
     */
    public void isLogTimings(boolean logTimings) {
        this.logTimings = logTimings;
    }

    public IToolRunMode getToolRunMode() {
        return toolRunMode;
    }

    public void setToolRunMode(IToolRunMode toolRunMode) {
        this.toolRunMode = toolRunMode;
    }
}
