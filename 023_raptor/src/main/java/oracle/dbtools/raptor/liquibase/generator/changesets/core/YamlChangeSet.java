/*
 * Builds the text of a YAML Liquibase changelog holding one changeset for a database object, from
 * the ChangeData given to the constructor. getChange fills the placeholders of a template one by
 * one: author, id, object name, type, owner and source first, then a change type chosen from the
 * object type and name, then the failOnError, replaceIfExists, context, label, runOnChange and
 * runAlways values taken from the data's flags. Last, replaceCurrentSchemaObjectOwnerWithToken
 * rewrites the schema in the finished text, and any exception on the way is rethrown as a
 * LiquibaseException.
 */
package oracle.dbtools.raptor.liquibase.generator.changesets.core;

import com.google.common.base.Throwables;

import java.sql.SQLException;

import liquibase.exception.LiquibaseException;

import oracle.dbtools.raptor.liquibase.exception.ObjectNotFoundException;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;
import oracle.dbtools.raptor.liquibase.util.DbmsMetaUtils;
import oracle.dbtools.raptor.liquibase.util.LiquibaseStringUtils;

public class YamlChangeSet extends AbstractChangeSet {
	
	/**
	 * Placeholder for the change type; SOURCE_TYPE_STRING fills SOURCE_TYPE only in the comment
	 * and script branches, and SCRIPT is compared without regard to case.
	 */
	public final static String CHANGE_TYPE = "%CHANGE_TYPE%";
	public final static String SOURCE_TYPE_STRING = "sourceType=\"STRING\"";
	public final static String SOURCE_TYPE = "%SOURCE_TYPE%";
	public final static String SCRIPT = "SCRIPT";

	/**
	 * getChange writes each filled result back into this field, so the placeholders are still
	 * present only on the first call.
	 */
	String rawchange = "databaseChangeLog:\n"
            + "-  changeSet:\n"    
            + "    id:  %ID%\n"
            + "    author:  %AUTHOR%\n"
            + "    %FAILONERROR%"  //condition
            + "    %CONTEXTS%"     //condition
            + "    %LABELS%"       //condition
            + "    %RUNONCHANGE%"  
            + "    %RUNALWAYS%"    
            + "    %RUNINTRANSACTION%" //condition
            + "    changes:\n"
            + "    -  %CHANGE_TYPE%:\n"
            + "        objectName:\"%OBJECT_NAME%\"\n"
            + "        objectType=\"%OBJECT_TYPE%\"\n"
            + "        ownerName=\"%OWNER_NAME%\"\n"
            + "        %SOURCE_TYPE%"//condition
            + "        %REPLACEXISTS%"
            + "        source: %SOURCE%\n" //cdata
    ;
	
    /**
     * Constructor
     * @param data
     */
    public YamlChangeSet(ChangeData data) throws ObjectNotFoundException, SQLException {
        super(data);
    }

    /**
     * @return the YAML changeset text
     */
    @Override
    public String getChange() throws LiquibaseException {

        // Any exception in the steps below, such as a NullPointerException from a null object name
        // or type, ends up in the catch at the bottom.
        try {

			// When the data came from an ActiveCommand this is the connection user name.
			String schema = getData().getSCHEMA();// schema that we retrieved source for
			
            rawchange = LiquibaseStringUtils.replaceVal("%AUTHOR%", "(" + schema + ")-Generated",rawchange);
            // The id depends only on the DDL text, so two objects with identical DDL get the same
            // id.
            rawchange = LiquibaseStringUtils.replaceVal("%ID%", this.getSha1fromString(getData().getDDL()), rawchange);
            // Quotes are stripped because the template already wraps the name in quotes, so "My
            // Tab" is written as My Tab.
            rawchange = LiquibaseStringUtils.replaceVal("%OBJECT_NAME%", getData().getONAME().replaceAll("\"", ""), rawchange);
            rawchange = LiquibaseStringUtils.replaceVal("%OBJECT_TYPE%", getData().getOTYPE(), rawchange);
            // With a null schema the %OWNER_NAME% token stays in the text.
            if(null != schema) {
            	rawchange = LiquibaseStringUtils.replaceVal("%OWNER_NAME%", schema, rawchange);
            }
            // The YAML changelog has no CDATA sections, so the DDL is written as it is.
            rawchange = LiquibaseStringUtils.replaceVal("%SOURCE%", getData().getDDL(), rawchange);
            // Branch order decides the type: SXML types first, then COMMENT, then SCRIPT named
            // ORDS or APEX, then any other SCRIPT. Type "script" with name "APEX" gives
            // runApexScript, but name "apex" gives runOracleScript, because the name check is
            // case-sensitive.
            if (DbmsMetaUtils.isSxmlType(getData().getOTYPE().toUpperCase())) {
            	rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "createSxmlObject",rawchange);
            } else if ("COMMENT".equalsIgnoreCase(getData().getOTYPE())) {
            	rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "createOracleComment",rawchange);
            	rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING,rawchange);
            } else if (SCRIPT.equalsIgnoreCase(getData().getOTYPE()) && "ORDS".equals(getData().getONAME())){
            	rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "runOrdsScript",rawchange);
            	rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING,rawchange);
            } else if (SCRIPT.equalsIgnoreCase(getData().getOTYPE()) && "APEX".equals(getData().getONAME())){
            	rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "runApexScript",rawchange);
            	rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING,rawchange);
            } else if (SCRIPT.equalsIgnoreCase(getData().getOTYPE())){
            	rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "runOracleScript",rawchange);
            	rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING,rawchange);
            } else {
            	// The lookup uses the upper-cased type as its key.
            	rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, SchemaGenerator.ddlChangeTypes.get(getData().getOTYPE().toUpperCase()),rawchange);
            }
            // This clears the source-type token for the SXML and lookup branches, which do not
            // fill it.
            rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, "",rawchange);// in case nothing above matched
            // Unlike the checks above, this one is case-sensitive. The search text holds a
            // backslash followed by n, not a newline, so only DDL with that literal text before
            // ALTER TRIGGER gets a real newline and a slash line inserted.
            if("TRIGGER".equals(getData().getOTYPE())) {
            	rawchange = rawchange.replace("END;\\nALTER TRIGGER", "END;\n/\nALTER TRIGGER");
            }
            //adding support for failOnError and replaceIfExists
	        if(getData().isFAIL()) {
	        	// Both branches write an explicit value, so the token never remains.
	        	rawchange = LiquibaseStringUtils.replaceVal("%FAILONERROR%", "failOnError=\"true\"", rawchange);
	        } else {
	        	rawchange = LiquibaseStringUtils.replaceVal("%FAILONERROR%", "failOnError=\"false\"", rawchange);
	        }
	        if(getData().isREPLACE()) {
	            rawchange = LiquibaseStringUtils.replaceVal("%REPLACEXISTS%", "replaceIfExists=\"true\"", rawchange);
	        } else {
	            rawchange = LiquibaseStringUtils.replaceVal("%REPLACEXISTS%", "replaceIfExists=\"false\"", rawchange);
	        }
	        if(null != getData().getCONTEXT() && !getData().getCONTEXT().isEmpty()) {
	            // A null or empty context replaces the token with null rather than an empty
	            // attribute.
	            rawchange = LiquibaseStringUtils.replaceVal("%CONTEXTS%", "context=\"" + getData().getCONTEXT() + "\"", rawchange);
	        } else {
	            rawchange = LiquibaseStringUtils.replaceVal("%CONTEXTS%", null, rawchange);
	        }
	        if(null != getData().getLABEL() && !getData().getLABEL().isEmpty()) {
	            rawchange = LiquibaseStringUtils.replaceVal("%LABELS%", "labels=\"" + getData().getLABEL() + "\"", rawchange);
	        } else {
	            rawchange = LiquibaseStringUtils.replaceVal("%LABELS%", null, rawchange);
	        }
	        // Shared by both run options. Each value ends in a space.
	        String runOptions;
	        if(getData().isRUNONCHANGE()) {
	            runOptions = "runOnChange=\"true\" ";
	        } else {
	            runOptions = "runOnChange=\"false\" ";    
	        }
	        rawchange = LiquibaseStringUtils.replaceVal("%RUNONCHANGE%", runOptions, rawchange);
	        if(getData().isRUNALWAYS()) {
	            runOptions = "runAlways=\"true\" ";
	        } else {
	            runOptions = "runAlways=\"false\" ";    
	        }
	        rawchange = LiquibaseStringUtils.replaceVal("%RUNALWAYS%", runOptions, rawchange);
        	//if change is output for the default schema then we need to replace the schema with your schema
        	rawchange = replaceCurrentSchemaObjectOwnerWithToken(rawchange, schema);
        	
            return rawchange;
        } catch (Exception e) {
            // The full stack trace becomes the message, and the original exception is kept as the
            // cause.
            throw new LiquibaseException(Throwables.getStackTraceAsString(e), e);
        }   
    }
}
