/*
 * Builds a Liquibase XML changelog document holding one changeSet for a database object, filling a
 * template's %NAME% tokens from the cleaned-up change data. getChange resolves the owner schema,
 * derives the ID from the DDL and embeds the DDL in a CDATA source element. It picks the extension
 * change element from the object type, name and DDL, then sets the flags, contexts, labels and run
 * options. Owner-qualified references to the object are finally rewritten to the %USER_NAME%
 * token. The template lives in an instance field that getChange overwrites in place.
 */
package oracle.dbtools.raptor.liquibase.generator.changesets.core;

import com.google.common.base.Throwables;

import java.sql.SQLException;

import liquibase.exception.LiquibaseException;

import oracle.dbtools.raptor.liquibase.exception.ObjectNotFoundException;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;
import oracle.dbtools.raptor.liquibase.util.DbmsMetaUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.liquibase.util.LiquibaseStringUtils;

public class XmlChangeSet extends AbstractChangeSet {

	public static final String CHANGE_TYPE = "%CHANGE_TYPE%";
	
	public static final String SOURCE_TYPE_STRING = "sourceType=\"STRING\"";
	public static final String SOURCE_TYPE = "%SOURCE_TYPE%";
	public static final String SCRIPT = "SCRIPT";
	
	// Matches FLASHBACK_ARCHIVE elements, which are stripped from the source
	public static final String FLASHBACK_ARCHIVE = "(?s)<FLASHBACK_ARCHIVE>.*?</FLASHBACK_ARCHIVE>";

	/**
	 * Template for a full changelog document with one changeSet; the n0 prefix binds the extension
	 * namespace used by the change element and its source child.
	 */
	String rawchange = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<databaseChangeLog \n xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" \n" +
			" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
			" xmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\" \n" +
			" xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog \n" +
			" http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n" +
			" <changeSet id=\"%ID%\" author=\"%AUTHOR%\" %FAILONERROR% %CONTEXTS% %LABELS% %RUNOPTIONS% >\n" +
			"  <n0:%CHANGE_TYPE% objectName=\"%OBJECT_NAME%\" objectType=\"%OBJECT_TYPE%\" " +
			"ownerName=\"%OWNER_NAME%\" %SOURCE_TYPE% %REPLACEXISTS% >\n" +
			"    <n0:source><![CDATA[%SOURCE%]]></n0:source>\n" +
			"      </n0:%CHANGE_TYPE%>\n" +
			" </changeSet>\n" +
			"</databaseChangeLog>\n";

	public XmlChangeSet(ChangeData data) throws ObjectNotFoundException, SQLException {
		super(data);
	}

	@Override
	public String getChange() throws LiquibaseException {
		try {
			String dSchema = getData().getSCHEMA();
			String schema = "";
			// A null schema on the data falls back to the user name of the Liquibase connection;
			// if that is null too, generation stops with an error.
			if (dSchema == null) {
				schema = 
						LbUtils.getLbConnection().getConnectionUserName();
			} else {
				schema = dSchema;
			}
			if (null == schema) {
				throw new LiquibaseException("Unable to generate changelog can not determine schema.");
			}
			// The ID is the 40-hex-digit SHA-1 of the DDL, so unchanged DDL keeps its ID.
			rawchange = LiquibaseStringUtils.replaceVal("%ID%", getSha1fromString(getData().getDDL()), rawchange);
			rawchange = LiquibaseStringUtils.replaceVal("%AUTHOR%", "("+schema+")-Generated",rawchange);
			rawchange = LiquibaseStringUtils.replaceVal("%OBJECT_NAME%", getData().getONAME().replaceAll("\"", ""),rawchange);
			rawchange = LiquibaseStringUtils.replaceVal("%OBJECT_TYPE%", getData().getOTYPE(),rawchange);
			rawchange = LiquibaseStringUtils.replaceVal("%OWNER_NAME%", schema,rawchange);
			String ddl = getData().getDDL();
			// Each ]]> in the DDL is split across two CDATA sections so it cannot end the section
			// early: a]]>b becomes a]]]]><![CDATA[>b, which an XML parser reads back as a]]>b.
			// FLASHBACK_ARCHIVE elements are then removed; (?s) lets the match span lines and the
			// lazy .*? stops at the first closing tag.
			rawchange = LiquibaseStringUtils.replaceVal("%SOURCE%", ddl.replaceAll("\\]\\]\\>", "]]]]><![CDATA[>").replaceAll(FLASHBACK_ARCHIVE, ""),rawchange);

			// Branch order matters: SXML types are checked before COMMENT, ORDS and APEX scripts
			// before the general SCRIPT case, and a synonym gets the public synonym change only
			// when its trimmed DDL starts with CREATE OR REPLACE NONEDITIONABLE PUBLIC SYNONYM in
			// any letter case; anything else looks up its element by upper-cased type.
			if (DbmsMetaUtils.isSxmlType(getData().getOTYPE().toUpperCase())) {
				//SXML OBJECTS HERE
				rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "createSxmlObject",rawchange);
			} else if ("COMMENT".equalsIgnoreCase(getData().getOTYPE())) {
				// ORACLE COMMENT
				rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "createOracleComment",rawchange);
				rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING,rawchange);
			} else if (SCRIPT.equalsIgnoreCase(getData().getOTYPE()) && "ORDS".equals(getData().getONAME())) {
				// ORDS SCRIPT
				rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "runOrdsScript",rawchange);
				rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING,rawchange);
			} else if (SCRIPT.equalsIgnoreCase(getData().getOTYPE()) && "APEX".equals(getData().getONAME())) {
				// APEX SCRIPT
				rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "runApexScript",rawchange);
				rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING,rawchange);
			} else if (SCRIPT.equalsIgnoreCase(getData().getOTYPE())) {
				// SCRIPT
				rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "runOracleScript",rawchange);
				rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, SOURCE_TYPE_STRING,rawchange);
			} else if("SYNONYM".equalsIgnoreCase(getData().getOTYPE()) && 
					getData().getDDL().trim().toUpperCase().startsWith("CREATE OR REPLACE NONEDITIONABLE PUBLIC SYNONYM")){
				//SYNONYM
				rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, "createOraclePublicSynonym",rawchange);
				
			}else{
				//NON SXML OBJECTS HERE
				rawchange = LiquibaseStringUtils.replaceVal(CHANGE_TYPE, SchemaGenerator.ddlChangeTypes.get(getData().getOTYPE().toUpperCase()),rawchange);
			}
			// Clears the token for branches that did not set sourceType="STRING"; it must follow
			// the branch so those settings survive.
			rawchange = LiquibaseStringUtils.replaceVal(SOURCE_TYPE, "",rawchange);
		
			//hack for trigger
			if ("TRIGGER".equals(getData().getOTYPE())) {
				rawchange = rawchange.replace("END;\\nALTER TRIGGER", "END;\n/\nALTER TRIGGER");
			}
			if (getData().isFAIL()) {
				rawchange = LiquibaseStringUtils.replaceVal("%FAILONERROR%", "failOnError=\"true\"", rawchange);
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
		
			String runOptions = getRunOptions();
			rawchange = LiquibaseStringUtils.replaceVal("%RUNOPTIONS%", runOptions, rawchange);
			// Schema cannot be null here, so the owner rewrite applies whenever the object name is
			// set; with owner HR, "HR"."EMP" becomes "%USER_NAME%"."EMP", including inside the
			// CDATA source.
			rawchange = replaceCurrentSchemaObjectOwnerWithToken(rawchange, schema);
		}catch(Exception e){
			// Every failure, including the missing-schema error above, is rewrapped with the full
			// stack trace as its message.
			throw new LiquibaseException(Throwables.getStackTraceAsString(e), e);
		}
		return rawchange;
	}

	/**
	 * Returns the three run attributes, each padded with spaces, and runInTransaction is always
	 * false; runOnChange set and runAlways clear give runOnChange="true" runAlways="false"
	 * runInTransaction="false".
	 */
	private String getRunOptions() {
		String runChange;
		if(getData().isRUNONCHANGE()){
			runChange = " runOnChange=\"true\" ";
		}else{
			runChange = " runOnChange=\"false\" ";
		}
		String runAlways;
		if(getData().isRUNALWAYS()){
			runAlways = " runAlways=\"true\" ";
		}else{
			runAlways = " runAlways=\"false\" ";
		}
		String runInTrans = " runInTransaction=\"false\" ";
		return runChange + runAlways + runInTrans;
	}

}
