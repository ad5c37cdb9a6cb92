/*
 * Completes object names, and column names written as OBJECT.COLUMN, using queries looked up by
 * name in the XML query set. complete picks one of three lookups from the prefix and the TYPE
 * option: a trailing dot lists the columns of the name before it, TYPE TABLE COLUMN without a dot
 * lists tables, and any other case lists object names, filtered by type when TYPE is given. Every
 * lookup returns the rows read so far if the database raises an error.
 */
package oracle.dbtools.extension.aienrichment.core.completers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.extension.aienrichment.util.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class ObjectNameCompleter implements SemanticCompleter {
    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        List<CompletionItem> ret = new LinkedList<>();

        Connection connection = ctx.getCurrentConnection();
        // TYPE is compared after stripping single quotes, so both TABLE COLUMN and 'TABLE COLUMN'
        // take this branch, which returns before the general object lookup.
        if (transformedOptionsMap.containsKey("TYPE") && transformedOptionsMap.get("TYPE").toString().replaceAll("'", "").equalsIgnoreCase("TABLE COLUMN")) {
            // For prefix EMP. the table name is EMP and the candidates come back as EMP.ENAME,
            // EMP.SAL and so on.
            if (prefix.endsWith(".")) {
                String tableName = prefix.substring(0, prefix.length() - 1);
                ret.addAll(getColumnNames(tableName, prefix, connection));
            } else {
                ret.addAll(getTableNames(prefix, connection));
            }
            return ret;
        }

        if(prefix.endsWith(".")){
            String objectName = prefix.substring(0, prefix.length() - 1);
            ret.addAll(getColumnNames(objectName,prefix,connection));
        } else {
            // Only the part after the last dot is matched, so HR.EM searches for names starting
            // with EM; without a dot the whole prefix is used.
            String objectPrefix = prefix.substring(prefix.lastIndexOf('.') + 1);
            ret.addAll(getObjectNames(objectPrefix, connection, transformedOptionsMap));
        }
        return ret;
    }

    private List<CompletionItem> getObjectNames(String prefix, Connection connection, Map<String, Object> transformedOptionsMap){
        List<CompletionItem> ret = new LinkedList<>();

        try (PreparedStatement stmt = getPreparedStatement(connection, transformedOptionsMap)) {
            // Binding happens only when TYPE is present and is not TABLE COLUMN, the same test
            // getPreparedStatement uses to pick the by-type query.
            if(transformedOptionsMap.containsKey("TYPE")) {
                String objectType = transformedOptionsMap.get("TYPE").toString().toUpperCase();
                if (!objectType.equalsIgnoreCase("TABLE COLUMN")) {
                    stmt.setString(1, objectType.replaceAll("'", ""));
                }
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String objectName = rs.getString(1);
                // Names are filtered here in Java, ignoring case, rather than in the SQL.
                if(objectName.toUpperCase().startsWith(prefix.toUpperCase())) {
                    ret.add(new CompletionItem(objectName));
                }
            }
        } catch (SQLException e) {
            return ret;
        }

        return ret;
    }

    private List<CompletionItem> getTableNames(String prefix, Connection connection) {
        List<CompletionItem> ret = new LinkedList<>();
        String query = QueryUtils.getXMLQueries().getQuery("getSchemaTablesQuery", connection).getSql();
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String tableName = rs.getString(1);
                if (tableName.toUpperCase().startsWith(prefix.toUpperCase())) {
                    ret.add(new CompletionItem(tableName));
                }
            }
        } catch (SQLException e) {
            return ret;
        }
        return ret;
    }

    private List<CompletionItem> getColumnNames(String tableName, String typedPrefixWithDot, Connection connection){
        List<CompletionItem> ret = new LinkedList<>();
        String query = QueryUtils.getXMLQueries().getQuery("getColumnNames",
                connection).getSql();
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            // The table name is bound in upper case, so lowercase input such as emp. binds EMP.
            stmt.setString(1, tableName.toUpperCase());
            ResultSet rs = stmt.executeQuery();
            while(rs.next()) {
                String col = rs.getString(1);
                // Return the full user-typed prefix including the dot
                ret.add(new CompletionItem(typedPrefixWithDot + col));
            }
        }catch (SQLException e) {
            return ret;
        }
        return ret;
    }

    /**
     * Picks the by-type query when TYPE is present and not TABLE COLUMN, otherwise the all-names
     * query; complete has already handled TABLE COLUMN, so the fallback serves calls without TYPE.
     */
    private PreparedStatement getPreparedStatement(Connection connection, Map<String, Object> transformedOptionsMap) throws SQLException {
        if(transformedOptionsMap.containsKey("TYPE")) {
            String objectType = transformedOptionsMap.get("TYPE").toString();
            if(!objectType.equalsIgnoreCase("TABLE COLUMN"))
                return connection.prepareStatement(QueryUtils.getXMLQueries().getQuery("getObjectNamesByType", connection).getSql());
        }
        return connection.prepareStatement(QueryUtils.getXMLQueries().getQuery("getAllObjectNames", connection).getSql());

    }
}
