/*
 * A static facade that runs SQL for schema-enrichment commands over a JDBC connection: listing
 * tables, ranking tables by inbound foreign keys, managing groups of objects, and setting,
 * editing, reading and deleting annotations. Each operation has a private prepare helper that
 * fetches SQL text by query id from QueryUtils.getXMLQueries() for that connection and binds
 * positional string parameters. Public methods that take a ScriptRunnerContext execute inside
 * try-with-resources, write results or status text to the context, and turn any SQLException into
 * an error message instead of rethrowing it. The single static field is only used to format those
 * messages.
 */
package oracle.dbtools.extension.aienrichment.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;
import oracle.dbtools.extension.aienrichment.core.messages.EnrichmentMessages;
import oracle.dbtools.extension.aienrichment.util.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class API {
    /**
     * One shared instance, used by every method below that reports success or failure to the
     * context.
     */
    private static final EnrichmentMessages enrichmentMessages = new EnrichmentMessages();
    
    /**
     * hasGroupName is a boxed Boolean, so null counts as false. groupName is bound as parameter 1
     * only for the by-name query and is otherwise ignored. The caller owns the returned statement
     * and must close it.
     */
    private static PreparedStatement prepareGetGroupsQuery(Connection conn, Boolean hasGroupName, String groupName) throws SQLException {
        String queryId = (hasGroupName != null && hasGroupName) ? "getGroupByNameQuery" : "getAllGroupsQuery";
    
        final PreparedStatement ps = conn.prepareStatement(QueryUtils.getXMLQueries().getQuery(queryId,conn).getSql());
    
        if (hasGroupName != null && hasGroupName) {
            ps.setString(1, groupName);
        }

        return ps;    
    }

    /**
     * This query is read twice: listTables prints its first column, and listTopTablesByInboundFKs
     * only counts its rows.
     */
    private static PreparedStatement prepareGetSchemaTablesQuery(Connection conn) throws SQLException {
        return conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("getSchemaTablesQuery", conn).getSql());
    }

    /**
     * Rows are read by the column labels tableName and inboundCount. They are printed in the order
     * the query returns them, so any ranking comes from the SQL, not from Java.
     */
    private static PreparedStatement prepareGetInboundFkCountsByTableQuery(Connection conn) throws SQLException {
        return conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("getInboundFkCountsByTable", conn).getSql());
    }

    /**
     * The group name is the only bind parameter.
     */
    private static PreparedStatement prepareCreateGroupScript(Connection conn, String groupName) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("createGroupScript", conn).getSql());
        ps.setString(1, groupName);
        return ps;
    }

    private static PreparedStatement prepareDropGroupScript(Connection conn, String groupName) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("dropGroupScript", conn).getSql());
        ps.setString(1, groupName);
        return ps;
    }

    /**
     * Binding order is group, identifier name, identifier type. The annotation helpers below bind
     * type before name, so argument order differs between the two families.
     */
    private static PreparedStatement prepareAddToGroupScript(Connection conn, String groupName, String identifierName, String identifierType) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("addToGroupScript", conn).getSql());
        ps.setString(1, groupName);
        ps.setString(2, identifierName);
        ps.setString(3, identifierType);
        return ps;
    }

    private static PreparedStatement prepareDeleteFromGroupScript(Connection conn, String groupName, String identifierName, String identifierType) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("deleteFromGroupScript", conn).getSql());
        ps.setString(1, groupName);
        ps.setString(2, identifierName);
        ps.setString(3, identifierType);
        return ps;
    }

    /**
     * Binds label, value, type, name. The edit script binds the same four in the same order, so
     * setAnnotation can retry with identical arguments.
     */
    private static PreparedStatement prepareSetAnnotationScript(Connection conn, String label, String value, String identifierType, String identifierName) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("setAnnotationScript", conn).getSql());
        ps.setString(1, label);
        ps.setString(2, value);
        ps.setString(3, identifierType);
        ps.setString(4, identifierName);
        return ps;
    }

    private static PreparedStatement prepareEditAnnotationScript(Connection conn, String label, String value, String identifierType, String identifierName) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("editAnnotationScript", conn).getSql());
        ps.setString(1, label);
        ps.setString(2, value);
        ps.setString(3, identifierType);
        ps.setString(4, identifierName);
        return ps;
    }

    /**
     * This is public, unlike the other helpers. It binds label, type, name, and the caller must
     * close the statement and its result set.
     */
    public static PreparedStatement prepareGetAnnotationValue(Connection conn, String label, String identifierType, String identifierName) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("getAnnotationValue", conn).getSql());
        ps.setString(1, label);
        ps.setString(2, identifierType);
        ps.setString(3, identifierName);
        return ps;
    }

    private static PreparedStatement prepareDeleteAnnotationScript(Connection conn, String label, String identifierType, String identifierName) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QueryUtils.getXMLQueries().getQuery("deleteAnnotationScript", conn).getSql());
        ps.setString(1, label);
        ps.setString(2, identifierType);
        ps.setString(3, identifierName);
        return ps;
    }


    
    /**
     * The header is written only after the query has executed, so a failing query prints just the
     * error line. Each row contributes its first column.
     */
    public static void listTables(Connection conn, ScriptRunnerContext ctx) {
        try (PreparedStatement ps = prepareGetSchemaTablesQuery(conn);
             ResultSet rs = ps.executeQuery()) {
            enrichmentMessages.listTablesMessage(ctx);

            while (rs.next()) {
                ctx.writeln(rs.getString(1));
            }
        } catch (SQLException e) {
            ctx.writeln(AIEnrichmentExtensionMessages.format("API_ERROR_LISTING_TABLES", e.getMessage()));
        }
    }

    /**
     * Works in two passes: first it counts the schema tables to size the list, then it prints that
     * many rows from the inbound-FK query. If the count fails, the method stops before running the
     * second query.
     */
    public static void listTopTablesByInboundFKs(Connection conn, ScriptRunnerContext ctx) {
        int totalTables = 0;

        try (PreparedStatement psTables = prepareGetSchemaTablesQuery(conn);
             ResultSet rsTables = psTables.executeQuery()) {

            while (rsTables.next()) {
                totalTables++;
            }

        } catch (SQLException e) {
            enrichmentMessages.listTablesErrorMessage(ctx, e.getMessage());
            return;
        }

        // Show about 15% of the schema's tables, at least 5 (or all if fewer) and at most 30
        int k = (int) Math.ceil(totalTables * 0.15); 
        // Worked values: 10 tables gives ceil(1.5)=2, raised to min(5,10)=5. 3 tables gives
        // ceil(0.45)=1, raised to 3. 200 tables gives ceil(30)=30, which stays. 300 tables gives
        // 45, capped to 30.
        if (k < 5) {
            k = Math.min(5, totalTables);
        }
        if (k > 30) {
            k = 30;
        }
        // k ends at zero only when the count pass found no tables, because min(5,0)=0.
        if (k == 0) {
            ctx.writeln(AIEnrichmentExtensionMessages.getString("API_NO_USER_TABLES_FOUND"));
            return;
        }

        try (PreparedStatement ps = prepareGetInboundFkCountsByTableQuery(conn);
             ResultSet rs = ps.executeQuery()) {

            ctx.writeln(AIEnrichmentExtensionMessages.getString("API_TOP_TABLES_HEADER"));
            ctx.writeln("----------------------------------");

            int printed = 0;
            // The loop stops after k rows or when the result set runs out, whichever comes first.
            while (rs.next() && printed < k) {
                String tableName = rs.getString("tableName");
                int inbound      = rs.getInt("inboundCount");

                ctx.writeln(AIEnrichmentExtensionMessages.format(
                    "API_TABLE_INBOUND_FKS", tableName, inbound));

                printed++;
            }

            // This can happen even when tables exist, if the FK query returns no rows.
            if (printed == 0) {
                ctx.writeln(AIEnrichmentExtensionMessages.getString("API_NONE"));
            }

            ctx.writeln("");

        } catch (SQLException e) {
            ctx.writeln(AIEnrichmentExtensionMessages.format("API_ERROR_LISTING_TOP_TABLES",
                       e.getMessage()));
        }
    }


    
    /**
     * The success message is written only if execute returns without throwing. Any SQL failure is
     * reported with the group name instead.
     */
    public static void createGroup(Connection conn, ScriptRunnerContext ctx, String groupName) {
        try (PreparedStatement ps = prepareCreateGroupScript(conn, groupName)) {
            ps.execute();
            enrichmentMessages.createGroupMessage(ctx, groupName);
        } catch (SQLException e) {
            enrichmentMessages.createGroupErrorMessage(ctx, groupName, e.getMessage());
        }
    }
    
    public static void dropGroup(Connection conn, ScriptRunnerContext ctx, String groupName) {
        try (PreparedStatement ps = prepareDropGroupScript(conn, groupName)) {
            ps.execute();
            enrichmentMessages.dropGroupMessage(ctx, groupName);
        } catch (SQLException e) {
            // The error helpers in this and the next two methods take the message before the group
            // name, unlike createGroupErrorMessage.
            enrichmentMessages.errorDroppingGroup(ctx, e.getMessage(), groupName);
        }
    }
    
    public static void addToGroup(Connection conn, ScriptRunnerContext ctx, String groupName, String identifierName, String identifierType) {
        try (PreparedStatement ps = prepareAddToGroupScript(conn, groupName, identifierName, identifierType)) {
            ps.execute();
            enrichmentMessages.addToGroupMessage(ctx, groupName, identifierName);
        } catch (SQLException e) {
            enrichmentMessages.errorAddingObjectToGroup(ctx, e.getMessage(), groupName);
        }
    }
    
    public static void deleteFromGroup(Connection conn, ScriptRunnerContext ctx, String groupName, String identifierName, String identifierType) {
        try (PreparedStatement ps = prepareDeleteFromGroupScript(conn, groupName, identifierName, identifierType)) {
            ps.execute();
            enrichmentMessages.deleteFromGroupMessage(ctx, groupName, identifierName);
        } catch (SQLException e) {
            enrichmentMessages.errorDeletingObjectFromGroup(ctx, e.getMessage(), groupName);
        }
    }

    /**
     * Only this path upper-cases the label; editAnnotation, getAnnotation, deleteAnnotation and
     * setAnnotationValueNoMessage pass it unchanged. A null label throws NullPointerException
     * here, before any SQL runs.
     */
    public static void setAnnotation(Connection conn, ScriptRunnerContext ctx, String label, String value, String identifierType, String identifierName) {
        final String normalizedLabel = label.toUpperCase();
    
        try (PreparedStatement ps = prepareSetAnnotationScript(conn, normalizedLabel, value, identifierType, identifierName)) {
            ps.execute();
            enrichmentMessages.setAnnotationMessage(ctx, identifierName, identifierType);
            // The return skips the edit fallback after a successful insert.
            return;
        } catch (SQLException e) {
            // Any failure other than the already-exists case ends the method here. Only that one
            // case falls through to the edit attempt.
            if (!isAnnotationAlreadyExistsError(e)) {
                enrichmentMessages.errorSettingAnnotation(ctx, e.getMessage());
                return;
            }
        }
    
        // The annotation already exists, so update its value instead
        try (PreparedStatement ps = prepareEditAnnotationScript(conn, normalizedLabel, value, identifierType, identifierName)) {
            ps.execute();
            enrichmentMessages.editAnnotationMessage(ctx, identifierName, identifierType);
        } catch (SQLException e) {
            enrichmentMessages.errorEditingAnnotation(ctx, e.getMessage());
        }
    }

    /**
     * Unlike setAnnotation, the label is not upper-cased, there is no fallback to editing, and
     * SQLException propagates to the caller.
     */
    public static void setAnnotationValueNoMessage(Connection conn, String label, String value, String identifierType, String identifierName) throws SQLException {
        try (PreparedStatement ps = prepareSetAnnotationScript(conn, label, value, identifierType, identifierName)) {
            ps.execute();
        }
    }

    public static void editAnnotation(Connection conn, ScriptRunnerContext ctx, String label, String value, String identifierType, String identifierName) {
        try (PreparedStatement ps = prepareEditAnnotationScript(conn, label, value, identifierType, identifierName)) {
            ps.execute();
            enrichmentMessages.editAnnotationMessage(ctx, identifierName, identifierType);
        } catch (SQLException e) {
            enrichmentMessages.errorEditingAnnotation(ctx, e.getMessage());
        }
    }
    
    /**
     * Every matching row's first column is printed. Nothing is printed when no annotation matches.
     */
    public static void getAnnotation(Connection conn, ScriptRunnerContext ctx, String label, String identifierType, String identifierName) {
        try (PreparedStatement ps = prepareGetAnnotationValue(conn, label, identifierType, identifierName);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ctx.writeln(rs.getString(1));
            }
        } catch (SQLException e) {
            enrichmentMessages.errorGettingAnnotation(ctx, e.getMessage());
        }
    }

    /**
     * Both checks must pass: the vendor error code must be 20000, and the message must contain the
     * phrase, compared case-insensitively. A null exception or null message yields false, so
     * setAnnotation reports the error instead of retrying.
     */
    private static boolean isAnnotationAlreadyExistsError(SQLException e) {
        if (e == null) {
            return false;
        }
    
        if (e.getErrorCode() == 20000) {
            final String msg = e.getMessage();
            return msg != null && msg.toLowerCase().contains("annotation already exists");
        }
    
        return false;
    }
    
    /**
     * The label is used exactly as given.
     */
    public static void deleteAnnotation(Connection conn, ScriptRunnerContext ctx, String label, String identifierType, String identifierName) {
        try (PreparedStatement ps = prepareDeleteAnnotationScript(conn, label, identifierType, identifierName)) {
            ps.execute();
            enrichmentMessages.deleteAnnotationMessage(ctx, identifierName, identifierType);
        } catch (SQLException e) {
            enrichmentMessages.errorDeletingAnnotation(ctx, e.getMessage());
        }
    }
    
    /**
     * The header is printed only after the query runs. Then each group row's first column follows.
     */
    public static void getGroups(Connection conn, ScriptRunnerContext ctx, Boolean hasGroupName, String groupName) {
        try (PreparedStatement ps = prepareGetGroupsQuery(conn, hasGroupName, groupName);
             ResultSet rs = ps.executeQuery()) {
    
            enrichmentMessages.getGroupsMessage(ctx);
    
            while (rs.next()) {
                ctx.writeln(rs.getString(1));
            }
        } catch (SQLException e) {
            enrichmentMessages.errorGettingGroups(ctx, e.getMessage());
        }
    }
    

}
