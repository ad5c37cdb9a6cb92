/*
 * Shared base for modeler command generators. It holds the design-related command arguments and
 * opens a design file from disk with its logical part and, if asked, its relational models. It
 * then picks one relational model and its physical storage, so native column types are set.
 * Subclasses call openDesign or loadRelationalModel first, then write generated text with
 * saveLocalCopy. The system types directory and settings file arguments are copied into static
 * fields of Design, so they stay in force for every design opened later in the same process.
 */
package oracle.dbtools.raptor.scriptrunner.commands.modeler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;
import oracle.dbtools.crest.swingui.ddl.DDLConfig;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public abstract class AbstractModelerGenerator {
    /**
     * Options have upper-case long and short forms. The constructor looks values up only by the
     * long forms, so the map passed in must already use those keys.
     */
    public final static String ARG_DESIGN = "-DESIGN";
    public final static String ARG_DESIGN_SHORT = "-D";
    public final static String ARG_REL_MODEL = "-RELMODEL";
    public final static String ARG_REL_MODEL_SHORT = "-RM";
    public final static String ARG_OUTPUT_FILE = "-OUTPUTFILE";
    public final static String ARG_OUTPUT_FILE_SHORT = "-O";
    public final static String ARG_TYPE = "-TYPE";
    public final static String ARG_TYPE_SHORT = "-TP";
    public final static String ARG_TITLE = "-TITLE";
    public final static String ARG_TITLE_SHORT = "-TT";
    public final static String ARG_FILE_NAME = "-FILENAME";
    public final static String ARG_FILE_NAME_SHORT = "-F";
    public final static String ARG_OUTPUT_PATH = "-OUTPUTPATH";
    public final static String ARG_OUTPUT_PATH_SHORT = "-O";
    public final static String ARG_STANDARD_TEMPLATE = "-STANDARDTEMPLATE";
    public final static String ARG_STANDARD_TEMPLATE_SHORT = "-ST";
    public final static String ARG_CUSTOM_TEMPLATE = "-CUSTOMTEMPLATE";
    public final static String ARG_CUSTOM_TEMPLATE_SHORT = "-CT";
    public final static String ARG_REPORT_CONF_TEMPLATE = "-REPORTCONFTEMPLATE";
    public final static String ARG_REPORT_CONF_TEMPLATE_SHORT = "-C";
    public final static String ARG_COMPANY_NAME = "-COMPANYNAME";
    public final static String ARG_COMPANY_NAME_SHORT = "-CN";
    public final static String ARG_SYSTEM_TYPES_DIR = "-SYSTEMTYPESDIR";
    public final static String ARG_SYSTEM_TYPES_DIR_SHORT = "-TD";
    public final static String ARG_SETTINGS_FILE = "-SETTINGSFILE";
    public final static String ARG_SETTINGS_FILE_SHORT = "-S";
    public final static String ARG_DDL_CONFIG_FILE = "-DDLCONFIGFILE";
    public final static String ARG_DDL_CONFIG_FILE_SHORT = "-C";
    public final static String ARG_DDL_DATABASE_SITE = "-DBSITE";
    public final static String AARG_DDL_DATABASE_SITE_SHORT = "-DS";
    public final static String REPORT_TYPE_TABLES = "Tables";
    public final static String REPORT_TYPE_TABLE_VIEWS = "TableViews";
    public final static String REPORT_TYPE_TABLES_AND_VIEWS = "TablesAndViews";
    public final static String REPORT_TYPE_ENTITIES = "Entities";
    public final static String REPORT_TYPE_ENTITY_VIEWS = "EntityViews";
    public final static String REPORT_TYPE_ENTITIES_AND_VIEWS = "EntitiesAndViews";
    public final static String REPORT_TYPE_DOMAINS = "Domains";

    /**
     * ctx receives user-facing messages. Each of the other fields is null when its option was not
     * given.
     */
    protected ScriptRunnerContext ctx;
    protected String designFileName;
    protected String relModelName;
    protected String systemTypesDir;
    protected String settingsFileName;

    /**
     * A map that holds only short keys such as -D leaves every argument field null.
     */
    public AbstractModelerGenerator(ScriptRunnerContext ctx, Map<String, String> arguments) {
        this.ctx = ctx;
        designFileName = arguments.get(ARG_DESIGN);
        relModelName = arguments.get(ARG_REL_MODEL);
        systemTypesDir = arguments.get(ARG_SYSTEM_TYPES_DIR);
        settingsFileName = arguments.get(ARG_SETTINGS_FILE);
    }

    /**
     * Passes no site name, so the matched model's own selected site is used.
     */
    protected Design openDesign(String designFileName, String relModelName, boolean loadRelModels) throws IOException {
        return openDesign(designFileName, relModelName, loadRelModels, null);
    }

    /**
     * Returns null after writing DESIGN_NOT_EXISTS when the file is missing or its name has no
     * dot. With loadRelModels true, each relational model up to and including the one named
     * relModelName (case-insensitive) is opened, and only that one gets storage and native types.
     * With loadRelModels false, no relational model is opened.
     */
    protected Design openDesign(String designFileName, String relModelName, boolean loadRelModels, String siteName) throws IOException {
        Design design = null;
        File designFile = new File(designFileName);
        if(designFile != null && designFile.exists()) {
            String designPath = designFile.getParent();
            String fileName = designFile.getName();
            // Splits on the last dot: model.v2.dmdz gives designName model.v2 and ext .dmdz.
            int pos = fileName.lastIndexOf(".");
            if (pos > -1) {
                String designName = fileName.substring(0, pos);
                String ext = fileName.substring(pos);

                // These fields are static on Design, so they affect this open and all later ones.
                // A null argument leaves an earlier value in place.
                if (systemTypesDir != null) {
                    Design.systemTypesDir = systemTypesDir;
                }
                if (settingsFileName != null) {
                    Design.settingsFileName = settingsFileName;
                }

                // The loading flag stays set while parts are read and is cleared after the
                // relational loop.
                design = new Design();
                design.setDmDesktopDesign(true);
                design.setLoading(true);
                design.setTempVar(true);
                design.getDomainSet().setDesignPart(design.getLogicalDesign());

                // Logical types are rebuilt and default domains loaded before the stored domains
                // and parts are read from XML.
                LogicalDataTypesReader lr = new LogicalDataTypesReader();
                lr.recreateLogicalTypes(design);

                design.setFileName(designName);
                design.setDesignPath(designPath);
                // Only a .dmdz extension, in any letter case, marks the design as compressed.
                design.setCompressedDesign(".dmdz".equalsIgnoreCase(ext));
                // The design file is opened before its parts. Data types are opened and their DDL
                // selection restored before the logical model.
                XMLTransformationManager.getInstance().openDesign(design, new File(design.getDesignPath(), designName + ext));
                design.loadDefaultDomains();
                XMLTransformationManager.getInstance().loadDomains(design);
                XMLTransformationManager.getInstance().openDesignPart(design.getDataTypesDesign());
                DDLConfig.restoreDDLSelection(design.getDataTypesDesign());
                XMLTransformationManager.getInstance().openDesignPart(design.getLogicalDesign());
                Iterator it = design.getRelationalDesigns().iterator();
                while (it.hasNext()) {
                    RelationalDesign relModel = (RelationalDesign)it.next();
                    // Non-matching models are opened only when loadRelModels is true. With models
                    // A, B, C and relModelName b, A is opened, B is fully loaded, and the break
                    // leaves C unopened.
                    if(relModelName == null || !loadRelModels || !relModel.getName().equalsIgnoreCase(relModelName)) {
                        if(loadRelModels){
                            XMLTransformationManager.getInstance().openDesignPart(relModel);
                        }
                        continue;
                    }
                    XMLTransformationManager.getInstance().openDesignPart(relModel);
                    DDLConfig.restoreDDLSelection(relModel);
                    RDBMSSite site  = null;
                    // Any failure looking up the named site is swallowed, leaving site null so the
                    // model's selected site is used instead.
                    if (siteName != null && !siteName.isEmpty()) {
                        try {
                            site  = design.getRDBMSSiteSet().getByName(siteName);
                        } catch (Exception e) {
                        }
                    }
                    if (site == null) {
                        site = relModel.getSelectedRDBMSSite();
                    } else {
                        relModel.setSelectedRDBMSSite(site);
                    }
                    StorageDesign storageDesign = relModel.getStorageDesign(site);
                    // The physical model is read only if its storage file exists.
                    File file = new File(storageDesign.getStorageName());
                    if(file.exists()) {
                        XMLTransformationManager.getInstance().openPhysicalModel(storageDesign);
                        storageDesign.setOpen(true);
                    }
                    // Runs even when no physical model was read, using the storage design's RDBMS
                    // type.
                    setColumnsNativeType(relModel, storageDesign);
                    break;
                }
                design.setLoading(false);
            }else {
                ctx.write(Messages.getString("DESIGN_NOT_EXISTS"));
                return null;
            }
        }else {
            ctx.write(Messages.getString("DESIGN_NOT_EXISTS"));
            return null;
        }
        return design;
    }

    protected RelationalDesign loadRelationalModel(String designFileName, String relModelName) throws IOException {
        return loadRelationalModel(designFileName, relModelName, null);
    }

    /**
     * Returns the relational model whose name matches case-insensitively. It returns null if the
     * design could not be opened or no name matches, so a null relModelName yields null.
     */
    protected RelationalDesign loadRelationalModel(String designFileName, String relModelName, String siteName) throws IOException {
        RelationalDesign relModel = null;
        Design design = openDesign(designFileName, relModelName, true, siteName);
        if (design != null) {
            Iterator it = design.getRelationalDesigns().iterator();
            while (it.hasNext()) {
                RelationalDesign rd = (RelationalDesign)it.next();
                if(rd.getName().equalsIgnoreCase(relModelName)){
                    relModel = rd;
                    break;
                }
            }
        }
        return relModel;
    }

    /**
     * Replaces any existing file by deleting and recreating it, then writes the content as UTF-8.
     * It returns true once the content is written; failures surface as IOException.
     */
    protected boolean saveLocalCopy(String fileName, String content) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            file.createNewFile();
        } else {
            file.delete();
            file.createNewFile();
        }

        FileOutputStream fos = new FileOutputStream(file);
        OutputStreamWriter osw = new OutputStreamWriter(fos,"UTF-8");
        osw.write(content);
        osw.close();
        return true;
    }

    /**
     * For every table, sets each column whose use value is 1 to its data type string for the
     * storage design's RDBMS type name. Other columns are left unchanged.
     */
    private void setColumnsNativeType(RelationalDesign relModel, StorageDesign storageDesign){
        Iterator it = relModel.getTableSet().iterator();
        while (it.hasNext()) {
            Table table = (Table)it.next();
            Iterator cit = table.getColumnSet().iterator();
            while (cit.hasNext()) {
                Column column = (Column)cit.next();
                if (column.getUse() == 1) {
                    String nativeType = column.getDatatypeString(storageDesign.getRDBMSType().getName());
                    column.setNativeDataType(nativeType);
                }
            }
        }
    }
}
