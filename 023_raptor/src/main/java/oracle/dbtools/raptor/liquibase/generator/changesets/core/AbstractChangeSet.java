package oracle.dbtools.raptor.liquibase.generator.changesets.core;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Objects;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.liquibase.exception.ObjectNotFoundException;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;
import oracle.dbtools.raptor.liquibase.generator.changesets.interfaces.ChangeSet;
import oracle.dbtools.raptor.liquibase.util.DbmsMetaUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.liquibase.util.LiquibaseStringUtils;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;

/**
 * Base for changeset builders: the constructor fills in and normalizes the DDL before any subclass
 * renders it, so getChange always sees the cleaned text.
 */
public abstract class AbstractChangeSet implements ChangeSet {
	
	ChangeData _data;
	
	protected AbstractChangeSet(ChangeData data) throws ObjectNotFoundException, SQLException {
		_data = data;
		// Must run before the null checks below, since it may fetch DDL from the database when
		// none was supplied.
		cleanDdlParam();
		if(isNull(_data.getOTYPE()) ||
			isNull(_data.getONAME()) ||
			isNull(_data.getDDL())){
			// Missing type, name or DDL is only reported; construction still completes.
			LbUtils.report(Messages.format("BAD_CL_DATA", _data.getOTYPE(), _data.getONAME(), _data.getDDL()));
		}
	}
	
	private boolean isNull(String value) {
		if (null == value || value.isEmpty()) {
			return true;
		}
		return false;
	}
	
	public ChangeData getData() {
		return _data;
	}

	protected String getSha1fromString(String data) throws NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
		messageDigest.reset();
		messageDigest.update(data.getBytes(StandardCharsets.UTF_8));
		// Signed magnitude 1 keeps the value positive, and %040x pads to 40 hex digits so a digest
		// with leading zero bytes still gives a fixed-length id.
		return String.format("%040x", new BigInteger(1, messageDigest.digest()));
	}

	/**
	 * Replace schema owner refs in DDL with %USER_NAME% token to make scripts OK to export to another schema
	 * @param changelog the changelog text
	 * @param schema the owner schema to replace
	 * @return the changelog with owner refs replaced by the token
	 */
	protected String replaceCurrentSchemaObjectOwnerWithToken(String changelog, String schema) {
		// replace refs to the owner schema with %USER_NAME% variable
		// make sure match 'schema'.'name' case regardless of quotes
		// if no schema or object name then just return
		if (null == changelog || null == schema || schema.isEmpty()) {
			return changelog;
		}
		String oname = getData().getONAME();
		if (null == oname || oname.isEmpty()) {
			return changelog;
		}
		// Matches schema.name with optional quotes on either part, e.g. "HR"."EMP" becomes
		// "%USER_NAME%"."EMP"; only references to this object's own name are replaced.
		return changelog.replaceAll("(\"?)"+Pattern.quote(schema)+"(\"?)(\\.\"?"+Pattern.quote(oname)+"\"?)", "$1%USER_NAME%$2$3");
	}

	// Normalize DDL parameter:
	// - Replace double quotes in job names
	// - Special case for triggers (end with "/" and normalize WHEN clause)
	// - Check for NULL ddl and do get expanded DDL from DB as appropriate
	//
	private void cleanDdlParam() throws ObjectNotFoundException, SQLException {
		String ddl = _data.getDDL();
		String oType = _data.getOTYPE();
		String oName = _data.getONAME();
		// Check/fix for missing DDL.
		if (null == ddl || ddl.isEmpty()) {
			// For XML changelogs, types without a DDL change type are fetched as SXML; all other
			// cases fetch plain DDL.
			if (_data.getCHANGETYPE().equalsIgnoreCase("XML")) {
				if (!SchemaGenerator.ddlChangeTypes.containsKey(oType)) {
					ddl = DbmsMetaUtils.getSxmlFromDb(LbUtils.getLbConnection().getUnderlyingConnection(), 
							Objects.requireNonNull(oType), Objects.requireNonNull(oName));
				} else {
					ddl = DbmsMetaUtils.getDdlFromDb(LbUtils.getLbConnection().getUnderlyingConnection(), 
							Objects.requireNonNull(oType), Objects.requireNonNull(oName));
				}
			} else {
				ddl = DbmsMetaUtils.getDdlFromDb(LbUtils.getLbConnection().getUnderlyingConnection(), 
						Objects.requireNonNull(oType), Objects.requireNonNull(oName));
			}
			// An object the database cannot describe aborts construction rather than producing an
			// empty changeset.
			if (null == ddl || ddl.isEmpty()) {
				throw new ObjectNotFoundException(Messages.getString("LB_NO_OBJECT"));
			}
		}
		// Clean up for JOB which may have quoted name:
		if ("JOB".equalsIgnoreCase(oType)) {
			// Remove quoted '"'s
			ddl = ddl.replace("\"", "");
		// Clean up for TRIGGERS: need to normalize the trigger "WHEN" clause
		} else if ("TRIGGER".equalsIgnoreCase(oType)) {
			// Collapse a trailing '\n\n/' into '\n/'
			ddl = ddl.replace("\n\n/", "\n/");
			// add trigger status (ENABLE/DISABLE) to ddl; failures fetching the status are ignored
			try {
				// Appends an ALTER TRIGGER so the exported trigger keeps its enabled state; any
				// other status adds nothing.
				String status = DbmsMetaUtils.getTriggerStatus(LbUtils.getLbConnection().getUnderlyingConnection(), oName);
				if ("DISABLED".equalsIgnoreCase(status)) {
					ddl += "\nALTER TRIGGER "+oName+" DISABLE;";
				} else if ("ENABLED".equalsIgnoreCase(status)) {
					ddl += "\nALTER TRIGGER "+oName+" ENABLE;";
				}
			} catch (Exception ignored) {}
		}
		// Runs for every type, so the WHEN clause helper receives the type and decides itself
		// whether to change anything.
		_data.setDDL(LiquibaseStringUtils.normalizeTriggerWhenClause(oType, ddl));
	}
}
