// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a design (logical model, relational models, domains, sites).
package oracle.dbtools.crest.model.design;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;

/**
 * A design: one logical model, any number of relational models, the domains, the RDBMS sites and
 * the settings. Its content is read by {@link XMLTransformationManager}.
 */
public class Design extends DesignObject {
    /** Folder of the system types (logicaltypes.json, defaultdomains.json); null for the built-in ones. */
    public static String systemTypesDir;
    /** A settings file (JSON) applied to every design opened; null for the defaults. */
    public static String settingsFileName;

    /** The RDBMS types every design knows, oldest first; each is also a site of that name. */
    public static final String[] RDBMS_TYPES = { "Oracle Database 11g", "Oracle Database 12c", "Oracle Database 12cR2",
            "Oracle Database 18c", "Oracle Database 19c", "Oracle Database 21c", "Oracle Database 23ai" };
    public static final String DEFAULT_RDBMS_TYPE = "Oracle Database 21c";

    private boolean dmDesktopDesign;
    private boolean loading;
    private boolean tempVar;
    private boolean compressedDesign;
    private String fileName;
    private String designPath;
    private final ObjectSet<Domain> domainSet = new ObjectSet<>();
    private final LogicalDesign logicalDesign;
    private final DesignPart dataTypesDesign;
    private final ObjectSet<RelationalDesign> relationalDesigns = new ObjectSet<>();
    private final ObjectSet<RDBMSSite> rdbmsSiteSet = new ObjectSet<>();
    private final Map<String, Map<String, String>> logicalTypes = new LinkedHashMap<>();
    private Settings settings;
    private JsonNode source;

    public Design() {
        logicalDesign = new LogicalDesign(this, "Logical");
        dataTypesDesign = new DesignPart(this, "DataTypes");
        for (String type : RDBMS_TYPES) {
            rdbmsSiteSet.add(new RDBMSSite(type, null));
        }
    }

    public void setDmDesktopDesign(boolean dmDesktopDesign) {
        this.dmDesktopDesign = dmDesktopDesign;
    }

    public boolean isDmDesktopDesign() {
        return dmDesktopDesign;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setTempVar(boolean tempVar) {
        this.tempVar = tempVar;
    }

    public boolean isTempVar() {
        return tempVar;
    }

    public void setCompressedDesign(boolean compressedDesign) {
        this.compressedDesign = compressedDesign;
    }

    /** A compressed design file is the design document gzipped. */
    public boolean isCompressedDesign() {
        return compressedDesign;
    }

    /** The design file's name without its extension; the design's name unless the file gives one. */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        if (getName() == null) {
            setName(fileName);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setDesignPath(String designPath) {
        this.designPath = designPath;
    }

    public String getDesignPath() {
        return designPath;
    }

    /** The design document read from the design file; null until it is read. */
    public JsonNode getSource() {
        return source;
    }

    public void setSource(JsonNode source) {
        this.source = source;
    }

    public String getDesignID() {
        return getObjectID();
    }

    public ObjectSet<Domain> getDomainSet() {
        return domainSet;
    }

    public LogicalDesign getLogicalDesign() {
        return logicalDesign;
    }

    public DesignPart getDataTypesDesign() {
        return dataTypesDesign;
    }

    public ObjectSet<RelationalDesign> getRelationalDesigns() {
        return relationalDesigns;
    }

    public ObjectSet<RDBMSSite> getRDBMSSiteSet() {
        return rdbmsSiteSet;
    }

    /** Logical type name -> (RDBMS type or "*") -> native type pattern ("NAME", "NAME|S" sized, "NAME|P" precision/scale). */
    public Map<String, Map<String, String>> getLogicalTypes() {
        return logicalTypes;
    }

    /** Loads the domains of defaultdomains.json in the system types folder, when there is one. */
    public void loadDefaultDomains() throws IOException {
        if (systemTypesDir != null) {
            File file = new File(systemTypesDir, "defaultdomains.json");
            if (file.isFile()) {
                XMLTransformationManager.getInstance().readDomains(new ObjectMapper().readTree(file), this);
            }
        }
    }

    /** The design's settings: the defaults, then those of the settings file when one is set. */
    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
            if (settingsFileName != null && new File(settingsFileName).isFile()) {
                try {
                    JsonNode node = new ObjectMapper().readTree(new File(settingsFileName));
                    settings.generateHTMLReportTOCInSeparateFile = node.path("generateHTMLReportTOCInSeparateFile").asBoolean(false);
                    settings.includeSelectStatementInViewReport = node.path("includeSelectStatementInViewReport").asBoolean(true);
                    settings.reportsCompanyName = node.path("reportsCompanyName").asText(null);
                } catch (IOException e) {
                    throw new IllegalArgumentException(settingsFileName + ": " + e.getMessage(), e);
                }
            }
        }
        return settings;
    }

    /** Report settings of a design. */
    public static class Settings {
        private boolean generateHTMLReportTOCInSeparateFile;
        private boolean includeSelectStatementInViewReport = true;
        private String reportsCompanyName;

        public void setGenerateHTMLReportTOCInSeparateFile(boolean value) {
            generateHTMLReportTOCInSeparateFile = value;
        }

        public boolean isGenerateHTMLReportTOCInSeparateFile() {
            return generateHTMLReportTOCInSeparateFile;
        }

        public void setIncludeSelectStatementInViewReport(boolean value) {
            includeSelectStatementInViewReport = value;
        }

        public boolean isIncludeSelectStatementInViewReport() {
            return includeSelectStatementInViewReport;
        }

        public void setReportsCompanyName(String name) {
            reportsCompanyName = name;
        }

        public String getReportsCompanyName() {
            return reportsCompanyName;
        }
    }
}
