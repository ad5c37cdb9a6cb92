package oracle.dbtools.raptor.liquibase.generator.changesets.data;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.sql.RowId;

import liquibase.exception.LiquibaseException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.raptor.liquibase.core.ActiveCommand;
import oracle.dbtools.raptor.liquibase.util.LbFileUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions.Options;

import org.apache.commons.io.FilenameUtils;

/**
 * This change data contains all the information related to a change
 */
@Getter
@Setter
public class ChangeData {
	/**
	 * Constant; never changed by this class.
	 */
	public static final boolean isDISABLETRANS = false;
	private final static String SQL_EXT = ".sql";
	/**
	 * Type and name have no public setters; setObject is the only way to change them after
	 * construction, so file names stay in step.
	 */
	@Setter(AccessLevel.NONE)
	private String OTYPE;
	@Setter(AccessLevel.NONE)
	private String ONAME;
	private String DDL;
	private String FILENAME;
	private String SQLFILENAME;
	private boolean OVERWRITEFILES = false;
	private File FILE;
	private String CHANGELOG;
	private File SQLFILE;
	private boolean OUTPUTDEFAULTSCHEMA;
    // SCHEMA -- connection information where ddl is found// could be needed as not
    // possible to rely on DEFAULTSCHEMANAME in case of same name being in multiple
    // schemas
    private String SCHEMA;
	private String DEFAULTSCHEMANAME;
	private String CHANGETYPE = "XML";
	private boolean isSQL = false;
    private String CONTEXT;
    private String LABEL;

	// extensions need to have reference but added to runner/scripcontext to allow
	// access to potential ORDS connection
	private ScriptRunnerContext ctx;

	// if objecttype is split by type and name
	private boolean isSPLIT = false;
    private boolean isFAIL = false;
    private boolean isREPLACE = false;
    private boolean isRUNONCHANGE = false;
    private boolean isRUNALWAYS = false;
    
    private RowId rowId=null;

	/**
	 * Constructor
	 * 
	 * @param ac
	 */
	public ChangeData(ActiveCommand ac) throws LiquibaseException {

		OTYPE = (String) ac.getOptionValue(Options.OBJECT_TYPE);
		// Unquoted parts are upper-cased and quoted parts are kept.
		ONAME = normalizeObjectName((String) ac.getOptionValue(Options.OBJECT_NAME));
		
		DDL = (String) ac.getOptionValue(Options.DDL);
		OVERWRITEFILES = (Boolean) ac.getOptionValue(Options.OVERWRITE_FILES);
		CHANGELOG = (String) ac.getOptionValue(Options.CHANGELOG_FILE);// always going to have a master changelog so can
																			// be a name
		CHANGETYPE =  (String) ac.getOptionValue(Options.CHANGE_TYPE);
		isSPLIT = ac.isFlagSet(ApexOptions.Symbol.SPLIT);
		isSQL = ac.isFlagSet(LBOptions.Options.SQL);
		
		ctx = ac.getContext();// could be working with ORDS or DB context
		
		OUTPUTDEFAULTSCHEMA =  ac.isFlagSet(Options.OUTPUT_DEFAULT_SCHEMA);
		SCHEMA =   ac.getActiveConn().getConnectionUserName();
		DEFAULTSCHEMANAME =  (String) ac.getOptionValue(Options.DEFAULT_SCHEMA_NAME);

		CONTEXT = (String) ac.getOptionValue(Options.CONTEXTS);
		LABEL = (String) ac.getOptionValue(Options.LABELS);

		// these are all boolean flags
		isFAIL = ac.isFlagSet(Options.FAIL_ON_ERROR);
		isREPLACE = ac.isFlagSet(Options.REPLACE);
		isRUNONCHANGE = ac.isFlagSet(Options.RUNONCHANGE);
		isRUNALWAYS = ac.isFlagSet(Options.RUNALWAYS);

		// Needs type, name, change type, split and SQL flags and context already set.
		setFileNames();

	}

	public ChangeData() {
	}

    public void setObject(String name, String type) throws LiquibaseException {
        if(name == null || type == null) {
            throw new LiquibaseException("Object name and type must be specified.");
        }
        ONAME = schemaObjectName(name);
        OTYPE = type;
        setFileNames();
    }

    /**
     * Example: ab"Cd"ef becomes AB"Cd"EF; the quotes themselves are kept.
     */
    static String normalizeObjectName(String name) {
        if(name == null) {
            return null;
        }
        // An unmatched quote leaves the rest of the name in original case.
        boolean inQuotes = false;
        StringBuilder normalized = new StringBuilder(name.length());
        for(int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if(c == '"') {
                inQuotes = !inQuotes;
                normalized.append(c);
            } else if(inQuotes) {
                normalized.append(c);
            } else {
                normalized.append(Character.toUpperCase(c));
            }
        }
        return normalized.toString();
    }

    static String sanitizeFileToken(String name) {
        if(name == null) {
            return null;
        }
        // Example: a.b/c becomes a_b_c; letters and case are untouched.
        return name.replace(".", "_").replace("/", "_").replace("|", "_").replace("'", "_");
    }

    static String schemaObjectName(String name) {
        return sanitizeFileToken(name);
    }
    
	private void setFileNames() throws LiquibaseException {

		// With a missing type or name no file names are set and the method returns silently.
		if (OTYPE != null && ONAME != null) {

			try {
				
				if(null == CHANGETYPE) {// default when no change type was given
					CHANGETYPE = "XML";
				}
				
				// When SHORTEN_SPLIT is ON the type suffix is left out of the base name.
				boolean shorten = LbUtils.getParameter("SHORTEN_SPLIT").equalsIgnoreCase("ON");
				// Example: name EMP, type TABLE, change type XML gives emp_table.xml, then the
				// extension is cut and dots replaced, giving emp_table.
				String cleanName = removeSpecialChars((ONAME + (shorten ? "" : "_" + OTYPE)).toLowerCase()+ "."+CHANGETYPE.toLowerCase());
				if(isSPLIT) {
					// Split output places each file in a subdirectory named after the lower-cased
					// type.
					cleanName = OTYPE.toLowerCase() + File.separator + cleanName;
				}
				// Extension is added back after cleaning, e.g. emp_table.xml.
				FILENAME = cleanName+"."+CHANGETYPE.toLowerCase();

				FILE = LbFileUtils.getFile(OVERWRITEFILES, FILENAME, ctx);
				//make sure we have relative path
				FILENAME   = FILE.toString().replace(LbUtils.getCWD()+File.separator, "");
				
				// when we get xml then we need to modify the sql filename into different name
				// so it is consistent with xml
				if(isSQL) {
					
					// use a distinct suffix when the change type is already SQL
					SQLFILENAME = FILE.toString().replace("."+CHANGETYPE.toLowerCase(), CHANGETYPE.equalsIgnoreCase("SQL") ? "_sql.sql" : SQL_EXT);
					// The file is resolved again from the derived name, which may differ from
					// SQLFILENAME when files are not overwritten.
					SQLFILE = LbFileUtils.getFile(OVERWRITEFILES, SQLFILENAME, ctx);
					// prefer to not have path to file - as this is passed to liquibase
					SQLFILENAME = FilenameUtils.getName(SQLFILE.toString());
				}
				
			} catch (IOException e) {
				// The IOException is turned into a message only; no cause is attached here.
				throw new LiquibaseException(Throwables.getStackTraceAsString(e));
			}

		}

	}

	private String removeSpecialChars(String FileName) {
		if (FileName == null) {
			return null;
		}

		// Every occurrence of the extension text is removed, not only the trailing one.
		if (FilenameUtils.getExtension(FileName) != null && !FilenameUtils.getExtension(FileName).isEmpty()) {
			String extension = "." + FilenameUtils.getExtension(FileName);
			return cleanString(FileName.replace(extension, ""));
		}
		return cleanString(FileName);

	}

	private String cleanString(String name) {
		return sanitizeFileToken(name);
	}

}
