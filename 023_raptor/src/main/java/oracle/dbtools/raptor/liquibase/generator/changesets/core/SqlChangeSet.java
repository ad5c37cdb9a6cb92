/*
 * Builds one Liquibase formatted-SQL changelog entry for a database object by filling the
 * placeholders of a text template from the cleaned-up change data. getChange swaps each %NAME%
 * token in turn for the ID, author, object and owner names, flags, contexts, labels, run options
 * and the DDL itself. It then rewrites owner-qualified references to the object into the
 * %USER_NAME% token. The template is held in an instance field and overwritten in place, so its
 * placeholders are gone once getChange has run.
 */
package oracle.dbtools.raptor.liquibase.generator.changesets.core;

import com.google.common.base.Throwables;

import java.sql.SQLException;

import liquibase.exception.LiquibaseException;

import oracle.dbtools.raptor.liquibase.exception.ObjectNotFoundException;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;
import oracle.dbtools.raptor.liquibase.util.LiquibaseStringUtils;

public class SqlChangeSet extends AbstractChangeSet {
	
	protected static final String SCRIPT = "SCRIPT";
	protected static final String SOURCE_TYPE = "%SOURCE_TYPE%";
	protected static final String SOURCE_TYPE_STRING = "sourceType=\"STRING\"";
	
	/**
	 * Template for one changelog entry; getChange replaces each %TOKEN%, and for this format
	 * %SXML% is always emptied.
	 */
	String rawchange = "--liquibase formatted sql \n"+
			"--changeset %AUTHOR%:%ID% %FAILONERROR% %CONTEXTS% %LABELS% %RUNOPTIONS% \n"+
			"-- objectName=\"%OBJECT_NAME%\" objectType=\"%OBJECT_TYPE%\" ownerName=\"%OWNER_NAME%\" %SOURCE_TYPE% %REPLACEXISTS% \n"+
			"%SOURCE%\n\n\n"+
			"%SXML%";
			
			
	public SqlChangeSet(ChangeData data) throws ObjectNotFoundException, SQLException {
		super(data);
	}

	@Override
	public String getChange() throws LiquibaseException {
		try{
			String schema = getData().getSCHEMA();		
			// The ID is the SHA-1 of the cleaned DDL as 40 lowercase hex digits, so identical DDL
			// yields an identical ID.
			rawchange = LiquibaseStringUtils.replaceVal("%ID%", getSha1fromString(getData().getDDL()), rawchange);
			rawchange = LiquibaseStringUtils.replaceVal("%AUTHOR%", "("+schema+")-Generated",rawchange);
			rawchange = LiquibaseStringUtils.replaceVal("%OBJECT_NAME%", getData().getONAME().replaceAll("\"", ""),rawchange);
			rawchange = LiquibaseStringUtils.replaceVal("%OBJECT_TYPE%", getData().getOTYPE(),rawchange);
			if (null != schema)
			{
				rawchange = LiquibaseStringUtils.replaceVal("%OWNER_NAME%", schema,rawchange);
			}
			// special case for SCRIPT
			if (SCRIPT.equalsIgnoreCase(getData().getOTYPE()) && "ORDS".equals(getData().getONAME())) {
				rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING, rawchange);
			}  else if (SCRIPT.equalsIgnoreCase(getData().getOTYPE()) && "APEX".equals(getData().getONAME())) {
				rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING, rawchange);
				
			} else if (SCRIPT.equalsIgnoreCase(getData().getOTYPE())) {
				rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING, rawchange);
			} else {
				rawchange = LiquibaseStringUtils.replaceVal("%CHANGE_TYPE%", SchemaGenerator.ddlChangeTypes.get(getData().getOTYPE().toUpperCase()),rawchange);
			}
			// Runs after the branches above so SCRIPT types keep sourceType="STRING" while every
			// other type has the token removed.
			rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, "",rawchange);
		
			//hack for trigger
			if ("TRIGGER".equals(getData().getOTYPE())) {
				rawchange = rawchange.replace("END;\\nALTER TRIGGER", "END;\n/\nALTER TRIGGER");
			}
			if (getData().isFAIL()) {
				rawchange = LiquibaseStringUtils.replaceVal("%FAILONERROR%", "failOnError=\"true\"",rawchange);
			} else {
				rawchange = LiquibaseStringUtils.replaceVal("%FAILONERROR%", "failOnError=\"false\"",rawchange);
			}		
			if(getData().isREPLACE()){
				rawchange = LiquibaseStringUtils.replaceVal("%REPLACEXISTS%", "replaceIfExists=\"true\"",rawchange);
			}else{
				rawchange = LiquibaseStringUtils.replaceVal("%REPLACEXISTS%", "replaceIfExists=\"false\"",rawchange);
			}		
			if(null != getData().getCONTEXT() && !getData().getCONTEXT().isEmpty()){
				rawchange = LiquibaseStringUtils.replaceVal("%CONTEXTS%", "context=\""+getData().getCONTEXT()+"\"",rawchange);
			}else{
				rawchange = LiquibaseStringUtils.replaceVal("%CONTEXTS%", null,rawchange);
			}
			if(null != getData().getLABEL() && !getData().getLABEL().isEmpty()){
				rawchange = LiquibaseStringUtils.replaceVal("%LABELS%", "labels=\""+getData().getLABEL()+"\"",rawchange);
			}else{
				rawchange = LiquibaseStringUtils.replaceVal("%LABELS%", null,rawchange);
			}
		
			// Both flags are always written; with runOnChange set and runAlways clear this gives
			// runOnChange="true" runAlways="false" with a trailing space.
			String runOptions = "";
			if(getData().isRUNONCHANGE()){
				runOptions = "runOnChange=\"true\" ";
			}else{
				runOptions = "runOnChange=\"false\" ";
			}
			if(getData().isRUNALWAYS()){
				runOptions += "runAlways=\"true\" ";
			}else{
				runOptions += "runAlways=\"false\" ";
			}
			rawchange = LiquibaseStringUtils.replaceVal("%RUNOPTIONS%", runOptions,rawchange);
			String ddl = getData().getDDL();
			// The plain SQL changelog has no CDATA sections, so the DDL is written as it is.
			rawchange = LiquibaseStringUtils.replaceVal("%SOURCE%", ddl,rawchange);
			rawchange = LiquibaseStringUtils.replaceVal("%SXML%", "",rawchange);
			// Done last so the DDL already placed in the text is covered; with schema HR and
			// object EMP, "HR"."EMP" becomes "%USER_NAME%"."EMP" and HR.EMP becomes
			// %USER_NAME%.EMP.
			rawchange = replaceCurrentSchemaObjectOwnerWithToken(rawchange, schema);
		}catch(Exception e){
			// Any failure, such as a missing SHA-1 provider or a null object name or type,
			// surfaces as a LiquibaseException whose message is the full stack trace.
			throw new LiquibaseException(Throwables.getStackTraceAsString(e), e);
		}
		return rawchange;
	}
}
