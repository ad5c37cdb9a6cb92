package oracle.dbtools.raptor.liquibase.ext.ora.generator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Objects;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractCommonPlSqlChange;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractCommonPlSqlStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunApexScriptStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunInternalScriptStatement;
import oracle.dbtools.raptor.liquibase.util.LbFileUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;

import org.apache.commons.io.FileUtils;

/**
 * The Class RunInternalScriptGenerator.
 */
public class RunInternalScriptGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {
	
	/** 
	 * {@inheritDoc}
	 * @see AbstractSqlGenerator#validate(SqlStatement, Database, SqlGeneratorChain)
	 */
	@Override
	public ValidationErrors validate(AbstractCommonPlSqlStatement statement, Database database,
			SqlGeneratorChain chain) {
	    // Source type errors are collected before the base checks so both kinds can be reported
	    // together.
	    ValidationErrors errors = new ValidationErrors();

	    // This check is case-sensitive, while getSqlString matches source types ignoring case.
	    if (!("STRING".equals(statement.getSourceType()) || "FILE".equals(statement.getSourceType()) || "URL".equals(statement.getSourceType())))
		    errors.addError("Invalid source type, " + statement.getSourceType() + " is not STRING, FILE or URL");

        // The base validation also builds SQL for the statement, and with createOrDrop returning
        // null it takes the drop path.
        ValidationErrors superErrs = super.validate(statement, database, chain);
        if (superErrs.hasErrors()) {
            errors.addAll(superErrs);
        }

		return errors;
	}

    /**
     * Process apex script.
     * The apex overrides are option values set on the current command.
     */
    private String processApexScript(String script){
        String schema = (String)LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.OVERRIDE_APP_SCHEMA);
        String alias = (String)LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.OVERRIDE_APP_ALIAS);
        String workspace = (String)LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.OVERRIDE_APP_WORKSPACE);
        String app_id = (String)LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.OVERRIDE_APP_ID);

        //placeholders like ${lb.apex.appId} are replaced with the override values,
        //or with an empty string when the override is not set
        String source = script;
        // Unset overrides become empty strings, so the placeholders never survive into the
        // executed script.
        source = source.replace("${lb.apex.appId}",Objects.requireNonNullElse(app_id, ""));
        source = source.replace("${lb.apex.schema}",Objects.requireNonNullElse(schema, ""));
        source = source.replace("${lb.apex.alias}",Objects.requireNonNullElse(alias, ""));
        source = source.replace("${lb.apex.workspace}",Objects.requireNonNullElse(workspace, ""));
        return source;
    }

    /**
     * Get sql script from string source.
     *
     * @param statement the statement
     * @return the script as a string
     */
    private String getStringScript(AbstractCommonPlSqlStatement statement) {
		return statement.getSource();
	}
	
	/**
	 * Get sql script from file source.
	 *
	 * @param statement the statement
	 * @return the script as a string
	 * @throws LiquibaseException 
	 */
	private String getFileScript(AbstractCommonPlSqlStatement statement) throws LiquibaseException {
		// A file that does not exist yields an empty script instead of an error; only a read
		// failure throws.
		String fileStr = LbFileUtils.getSourceResource(statement); 
		File file = Paths.get(fileStr).toFile();
			
		String script = "";
		
		if (file.exists()) {
			try {
				script = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new LiquibaseException(fileStr + " not found");
			}
		}
		return script;
	}

	/**
	 * Gets the url script.
	 *
	 * @param statement the statement
	 * @return the url script
	 * @throws LiquibaseException the liquibase exception
	 */
	private String getUrlScript(AbstractCommonPlSqlStatement statement) throws LiquibaseException {
        StringBuilder sql = new StringBuilder();
        try {
            // Lines are joined with a newline whatever line endings the source used, so a trailing
            // "/" line ends in "/\n" and is stripped later.
            URL url = new URL(statement.getSource());
            //open up the url
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                    sql.append(inputLine).append('\n');
            }
        } catch (IOException e) {
            throw new LiquibaseException("Error reading URL script: " + e.getMessage(), e);
        }

        return sql.toString();
	}
	
	/**
	 * Gets the sql string.
	 *
	 * @return the sql string
	 * @throws LiquibaseException the liquibase exception
	 */
	public String getSqlString (AbstractCommonPlSqlChange change) throws LiquibaseException {
		// An anonymous subclass wraps the change so the statement-based path can be reused.
		return getSqlString(new AbstractCommonPlSqlStatement(change){});
	}
	
	/**
	 * Gets the sql string. if it is dynamic then process it.
	 *
	 * @param statement the statement
	 * @return the sql string
	 * @throws LiquibaseException the liquibase exception
	 */
	public String getSqlString (AbstractCommonPlSqlStatement statement) throws LiquibaseException {
	
		String script = "";
		
		// An unknown source type leaves the script empty.
		if ("STRING".equalsIgnoreCase(statement.getSourceType())) {
			script = getStringScript(statement);
		} else if ("FILE".equalsIgnoreCase(statement.getSourceType())) {
			script = getFileScript(statement);
		} else if ("URL".equalsIgnoreCase(statement.getSourceType())) {
			script = getUrlScript(statement);
		}
		
		//if the script is not null or blank
		if (null!=script && !script.isEmpty()) {
			// APEX placeholders are replaced before the trailing slash is stripped.
			if (statement instanceof RunApexScriptStatement){
                script = processApexScript(script);
            }
			
			// A trailing SQL*Plus slash terminator is removed; "end;\n/\n" becomes "end;\n". Only
			// one slash at the very end is removed.
			if( (script.endsWith("/\n") || script.endsWith("/")) && !script.endsWith("*/\n") && !script.endsWith("*/")){
		        script = script.replaceAll("/\n$", "");
		        script = script.replaceAll("/$", "");
		    }
		}
		
		return script;
	}
	
    /**
     * Not required.
     *
     * @return always null
     */
    @Override
    public ACTIONS createOrDrop() {
        // Returning null makes the base validate take its drop branch, because the comparison with
        // CREATE is false.
        return null;
    }
    
	/**
	 * generate the sql to update the database.
	 *
	 * {@inheritDoc}
	 * @see AbstractSqlGenerator#generateSql(SqlStatement, Database, SqlGeneratorChain)
	 */
	@Override
	public Sql[] generateSql(AbstractCommonPlSqlStatement statement, Database database,
			SqlGeneratorChain chain) {

		// Any failure to read the script is reported as an unexpected exception.
		try {
			String sql = getSqlString(statement);
			return new Sql[]{ new UnparsedSql( sql) };
		} catch (Exception e) {
			throw new UnexpectedLiquibaseException(e);
		}
	}
	
    /** 
     * {@inheritDoc}
     * @see SqlGenerator#supports(SqlStatement, Database)
     */
    @Override
    public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
        // Only run-internal-script statements are handled here, and only on Oracle.
        return (database instanceof OracleDatabase) && statement instanceof RunInternalScriptStatement;
    }
}
