package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

/**
 * Utility class to retrieve the user context from a given connection.
 * In case the server version the connection points to doesn't support
 * the parameter or isn't a multi-tenant database, {@link UserContext}
 * will return {@code null} for that value.
 * <p>
 * Instances of this class are thread-safe, but the connection being
 * supplied isn't.
 * 
 *
 */
public final class UserContext
{
    private static final String SESSION_NAMESPACE = "USERENV"; //$NON-NLS-1$
    private static final String CONTEXT_QUERY = "SELECT SYS_CONTEXT(''{0}'', ''{1}'') FROM DUAL"; //$NON-NLS-1$
    
    private enum ContextParameter
    {
        /**
         * CONN_NAME is queried only when CON_NAME yields null.
         */
        CON_NAME("CON_NAME", "CONN_NAME"), //$NON-NLS-1$ //$NON-NLS-2$
        CON_ID("CON_ID"), //$NON-NLS-1$
        CDB_NAME("CDB_NAME"), //$NON-NLS-1$
        DB_NAME("DB_NAME"), //$NON-NLS-1$
        SERVICE_NAME("SERVICE_NAME"), //$NON-NLS-1$
        SESSION_USER("SESSION_USER"), //$NON-NLS-1$
        CURRENT_SCHEMA("CURRENT_SCHEMA"); //$NON-NLS-1$
        
        private final String parameterName;
        private final String[] alternateNames;
        
        private ContextParameter(final String parameterName, final String... alternateNames)
        {
            this.parameterName = parameterName;
            this.alternateNames = alternateNames;
        }
        
        private ContextParameter(final String parameterName)
        {
            // A null varargs array marks "no alternates"; parameterValue checks for null rather
            // than for an empty array.
            this(parameterName, null);
        }
        
        private String parameterName()
        {
            return this.parameterName;
        }
        
        private String[] alternateNames()
        {
            return this.alternateNames;
        }
    }
    
    /**
     * Every query runs on this connection, so callers must not use it concurrently from other
     * threads.
     */
    private final Connection connection;
    
    /**
     * Obtain {@link UserContext} instance for a given
     * {@link java.sql.Connection}.
     * 
     * @param connection The {@link java.sql.Connection} for which you want
     * to query the {@link UserContext}.
     * @return The {@link UserContext} connection for the given
     * {@link java.sql.Connection}
     */
    public static UserContext of(final Connection connection)
    {
        return new UserContext(connection);
    }
    
    /**
     * Private constructor to restrict creation to factory method
     * {@link UserContext#of(java.sql.Connection)}.
     * 
     * @param connection The {@link java.sql.Connection} to query.
     */
    private UserContext(final Connection connection)
    {
        this.connection = connection;
    }
    
    /**
     * Execute context retrieval query for the given {@code parameter}.
     * 
     * @param parameter The name of the user context {@code parameter} to
     * retrieve.
     * @return The user context for {@code parameter} or {@code null} if
     * the query returned no row.
     * @throws SQLException If the query fails.
     */
    private String executeQuery(final String parameter) throws SQLException
    {
        // MessageFormat turns each doubled quote into one literal quote, so the SQL reads SELECT
        // SYS_CONTEXT('USERENV', 'CON_ID') FROM DUAL for CON_ID; the parameter is spliced in as
        // text, so only enum names reach here.
        final String sql = MessageFormat.format(CONTEXT_QUERY, SESSION_NAMESPACE, parameter);
        try (final Statement stmt = connection.createStatement();
                final ResultSet rs = stmt.executeQuery(sql))
        {
            // Only the first column of the first row is read; a row holding SQL NULL also yields
            // null, which makes the caller try the alternate names.
            return rs.next() ? rs.getString(1) : null;
        }
    }
    
    /**
     * Retrieve the given user context {@code parameter}'s value for the
     * {@link java.sql.Connection} held by this {@link UserContext}.
     * If no value is found under the parameter's name, its alternate
     * names are tried in turn.
     * 
     * @param parameter The {@code parameter} for which to retrieve the user
     * context value.
     * @return The {@code parameter}'s value for the {@link java.sql.Connection}
     * held by this {@link UserContext} or {@code null} if no value was found.
     * @throws SQLException If a query fails.
     */
    private String parameterValue(final ContextParameter parameter) throws SQLException
    {
        // Each name tried costs one round trip; a failing query stops the search and propagates
        // its SQLException rather than moving on to the next name.
        String result = executeQuery(parameter.parameterName());
        if (result == null
                && parameter.alternateNames() != null)
        {
            for (String alternateName : parameter.alternateNames())
            {
                result = executeQuery(alternateName);
                if (result != null)
                {
                    return result;
                }
            }
        }
        // Reached with null when every name yielded null, or with the primary result when there
        // were no alternates.
        return result;
    }
    
    /**
     * Retrieve the CON_NAME from the {@link java.sql.Connection} held
     * by this {@link UserContext}.
     * 
     * @return The CON_NAME of this {@link UserContext}'s
     * {@link java.sql.Connection} or {@code null} if unknown.
     */
    public String containerName() throws SQLException
    {
        return parameterValue(ContextParameter.CON_NAME);
    }
    
    /**
     * Retrieve the CON_ID from the {@link java.sql.Connection} held
     * by this {@link UserContext}.
     * 
     * @return The CON_ID of this {@link UserContext}'s
     * {@link java.sql.Connection} or {@code null} if unknown.
     */
    public String containerId() throws SQLException
    {
        return parameterValue(ContextParameter.CON_ID);
    }
    
    /**
     * Retrieve the CDB_NAME from the {@link java.sql.Connection} held
     * by this {@link UserContext}.
     * 
     * @return The CDB_NAME of this {@link UserContext}'s
     * {@link java.sql.Connection} or {@code null} if unknown.
     */
    public String cdbName() throws SQLException
    {
        return parameterValue(ContextParameter.CDB_NAME);
    }
    
    /**
     * Retrieve the DB_NAME from the {@link java.sql.Connection} held
     * by this {@link UserContext}.
     * 
     * @return The DB_NAME of this {@link UserContext}'s
     * {@link java.sql.Connection} or {@code null} if unknown.
     */
    public String dbName() throws SQLException
    {
        return parameterValue(ContextParameter.DB_NAME);
    }
    
    /**
     * Retrieve the SERVICE_NAME from the {@link java.sql.Connection}
     * held by this {@link UserContext}.
     * 
     * @return The SERVICE_NAME of this {@link UserContext}'s
     * {@link java.sql.Connection} or {@code null} if unknown.
     */
    public String serviceName() throws SQLException
    {
        return parameterValue(ContextParameter.SERVICE_NAME); 
    }
    
    /**
     * Retrieve the SESSION_USER from the {@link java.sql.Connection}
     * held by this {@link UserContext}.
     * 
     * @return The SESSION_USER of this {@link UserContext}'s
     * {@link java.sql.Connection} or {@code null} if unknown.
     */
    public String sessionUser() throws SQLException
    {
        return parameterValue(ContextParameter.SESSION_USER);
    }
    
    /**
     * Retrieve the CURRENT_SCHEMA from the {@link java.sql.Connection}
     * held by this {@link UserContext}.
     * 
     * @return The CURRENT_SCHEMA of this {@link UserContext}'s
     * {@link java.sql.Connection} or {@code null} if unknown.
     */
    public String currentSchema() throws SQLException
    {
        return parameterValue(ContextParameter.CURRENT_SCHEMA);
    }
}
