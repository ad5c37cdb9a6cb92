/*
 * Reads enrichment statistics from the database and writes them as text reports through a
 * ScriptRunnerContext. Each private prepare helper looks up a named SQL text in the XML query
 * catalog for the given connection, prepares it and binds any parameters. The public report
 * methods run one or two of these statements inside try-with-resources, then print a header, the
 * rows, and a "none" line when nothing came back. SQL errors are caught and printed as messages
 * instead of being thrown, so getAllStats keeps going after one report fails and runs its five
 * reports in a fixed order on the same connection.
 */
package oracle.dbtools.extension.aienrichment.api.stats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;
import oracle.dbtools.extension.aienrichment.api.API;
import oracle.dbtools.extension.aienrichment.core.messages.EnrichmentMessages;
import oracle.dbtools.extension.aienrichment.util.DisplayUtils;
import oracle.dbtools.extension.aienrichment.util.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * API class for statistics-related operations in the AI Enrichment framework.
 */
public class Stats 
{

	/**
	 * One shared instance used by the static methods to write localized status and error messages.
	 */
	private static final EnrichmentMessages enrichmentMessages = new EnrichmentMessages();
    /**
     * Returns an unexecuted statement that the caller owns and must close; identifierType is bound
     * to the first placeholder of the catalog SQL.
     */
    private static PreparedStatement prepareGetAnnotationsByObjectTypeQuery(Connection conn, String identifierType)
            throws SQLException {
        PreparedStatement ps = conn.prepareStatement(
                QueryUtils.getXMLQueries()
                        .getQuery("getAnnotationsByObjectTypeQuery", conn)
                        .getSql()
        );
        ps.setString(1, identifierType);
        return ps;
    }

    /**
     * Binds type at position 1 and name at position 2, so this order must match the placeholders
     * in the catalog SQL.
     */
    private static PreparedStatement prepareGetAnnotationsByObjectNameQuery(Connection conn, String identifierType, String identifierName)
            throws SQLException {
        PreparedStatement ps = conn.prepareStatement(
                QueryUtils.getXMLQueries()
                        .getQuery("getAnnotationsByObjectNameQuery", conn)
                        .getSql()
        );
        ps.setString(1, identifierType);
        ps.setString(2, identifierName);
        return ps;
    }
    
    /**
     * The threshold is bound as an integer to the query's first placeholder.
     */
    private static PreparedStatement prepareGetGroupsWithFewMembersQuery(Connection conn, int treshhold)
	    	throws SQLException {
	    	PreparedStatement ps = conn.prepareStatement(
	                QueryUtils.getXMLQueries()
	                        .getQuery("getGroupsWithFewMembers", conn)
	                        .getSql()
	        );
	
	    	ps.setInt(1, treshhold);
	
	    	return ps;
    }
    
    /**
     * Takes no parameters; the SQL text is picked by getQuery for this connection and prepared as
     * is.
     */
    private static PreparedStatement prepareGetTablesWithNoDescriptionQuery(Connection conn)
	    	throws SQLException {
	    	PreparedStatement ps = conn.prepareStatement(
                QueryUtils.getXMLQueries()
                        .getQuery("getTablesWithNoDescription", conn)
                        .getSql()
        );
    		return ps;
    }
    
    /**
     * Same pattern as the other parameterless helpers: catalog lookup, prepare, return unexecuted.
     */
    private static PreparedStatement prepareGetNotFullyEnrichedTablesQuery(Connection conn)
	    	throws SQLException {
	    	PreparedStatement ps = conn.prepareStatement(
                QueryUtils.getXMLQueries()
                        .getQuery("getNotFullyEnrichedTables", conn)
                        .getSql()
        );
    		return ps;
    }
    
    /**
     * Yields the enriched count that getEnrichedObjectsCount reads from its "value" column.
     */
    private static PreparedStatement prepareGetEnrichedObjectsCountQuery(Connection conn)
	    	throws SQLException {
	    	PreparedStatement ps = conn.prepareStatement(
                QueryUtils.getXMLQueries()
                        .getQuery("getEnrichedObjectsCountScript", conn)
                        .getSql()
        );
    		return ps;
    }
    
    /**
     * Shared by getEnrichedObjectsCount and getEnrichableObjectsCount, both of which read the
     * "value" column.
     */
    private static PreparedStatement prepareGetEnrichableObjectsCountQuery(Connection conn)
	    	throws SQLException {
	    	PreparedStatement ps = conn.prepareStatement(
                QueryUtils.getXMLQueries()
                        .getQuery("getEnrichableObjectsCountScript", conn)
                        .getSql()
        );
    		return ps;
    }
    
    /**
     * Its result must supply "tableName" and "description" columns for getTablesWithDescription.
     */
    private static PreparedStatement prepareGetTablesWithDescriptionQuery(Connection conn)
	    	throws SQLException {
	    	PreparedStatement ps = conn.prepareStatement(
                QueryUtils.getXMLQueries()
                        .getQuery("getTablesWithDescription", conn)
                        .getSql()
        );
    		return ps;
    }


	/**
	 * The header is written only after executeQuery succeeds, so a failed query prints only the
	 * error message; each row's first column becomes one output line.
	 */
	public static void getAnnotationsByObjectType(Connection conn, ScriptRunnerContext ctx, String identifierType)
	{
             
        try (PreparedStatement ps = prepareGetAnnotationsByObjectTypeQuery(conn, identifierType);
             ResultSet rs = ps.executeQuery()) {
        	 enrichmentMessages.annotationsByObjectTypeMessage(ctx);
            while (rs.next()) {
                ctx.writeln(rs.getString(1));
            }
        } catch (SQLException e) {
			enrichmentMessages.errorGettingAnnotationsByObjectType(ctx, e.getMessage());
        }
    }
    
    /**
     * Row columns are read by label, so the catalog query must return columns named type, name,
     * label and value.
     */
    public static void getAnnotationsByObjectName(Connection currentConnection, ScriptRunnerContext ctx, String identifierType, 
    																							String identifierName)
    {
    	try (PreparedStatement ps = prepareGetAnnotationsByObjectNameQuery(currentConnection, identifierType, identifierName);
             ResultSet rs = ps.executeQuery()) {
    		enrichmentMessages.annotationsByObjectNameMessage(ctx, identifierName, identifierType);
           
            while (rs.next()) {
            	enrichmentMessages.annotationDetailsMessage(ctx, rs.getString("type"), rs.getString("name"), rs.getString("label"), rs.getString("value"));
            }
        } catch (SQLException e) {
			enrichmentMessages.errorGettingAnnotationsByObjectName(ctx, e.getMessage());
        }
    }
    
    public static void getGroupsWithFewMembers(Connection conn, ScriptRunnerContext ctx, int threshold) {
    	
    	// The last argument adds a plural suffix: threshold 1 gives "" and threshold 3 gives "S".
    	ctx.writeln(AIEnrichmentExtensionMessages.format(
    	        "STATS_GROUPS_FEWER_THAN_HEADER",
    	        threshold,
    	        (threshold == 1 ? "" : "S")
    	));
    	ctx.writeln("--------------------------------");

    	// Set once any row is printed, so an empty result falls through to the API_NONE line.
    	boolean hasGroups = false;

    	try (PreparedStatement ps = prepareGetGroupsWithFewMembersQuery(conn, threshold);
    		 ResultSet rs = ps.executeQuery()) {
    	    while (rs.next()) {
    	        ctx.writeln(rs.getString(1));
    	        hasGroups = true;
    	    }
    	} catch (SQLException e) {
    	    ctx.writeln(AIEnrichmentExtensionMessages.format("STATS_ERROR", e.getMessage()));
            // Returning here skips the "none" check and the trailing blank line, so an error
            // leaves only header, rule and message.
            return;
    	}

    	if (!hasGroups) {
    	    ctx.writeln(AIEnrichmentExtensionMessages.getString("API_NONE"));
    	}

    	ctx.writeln("");
    }
    
    /**
     * Header and rule are printed before the query runs, so they appear even when the query fails.
     */
    public static void getTablesWithNoDescription(Connection conn, ScriptRunnerContext ctx) {
	
	    	ctx.writeln(AIEnrichmentExtensionMessages.getString("STATS_TABLES_WITH_NO_DESCRIPTION_HEADER"));
	        ctx.writeln("--------------------------");

	    	boolean hasTables = false;

	    	try (PreparedStatement ps = prepareGetTablesWithNoDescriptionQuery(conn);
	    		 ResultSet rs = ps.executeQuery()) {
	    	    while (rs.next()) {
	    	    	 ctx.writeln(rs.getString("tableName"));
	    	        hasTables = true;
	    	    }
	    	} catch (SQLException e) {
	    	    ctx.writeln(AIEnrichmentExtensionMessages.format("STATS_ERROR", e.getMessage()));
	            return;
	    	}
	
	    	if (!hasTables) {
	    	    ctx.writeln(AIEnrichmentExtensionMessages.getString("API_NONE"));
	    	}
	    	
	    	ctx.writeln("");
    }
    
    /**
     * Same flow as getTablesWithNoDescription: header, one table name per row, "none" when empty,
     * blank line unless an error returned early.
     */
    public static void getNotFullyEnrichedTables(Connection conn, ScriptRunnerContext ctx) {
    	    	
    	ctx.writeln(AIEnrichmentExtensionMessages.getString("STATS_TABLES_NOT_FULLY_ENRICHED_HEADER"));
        ctx.writeln("-------------------------");

    	boolean hasTables = false;

    	try (PreparedStatement ps = prepareGetNotFullyEnrichedTablesQuery(conn);
    		 ResultSet rs = ps.executeQuery()) {
    	    while (rs.next()) {
    	    	 ctx.writeln(rs.getString("tableName"));
    	        hasTables = true;
    	    }
    	} catch (SQLException e) {
    	    ctx.writeln(AIEnrichmentExtensionMessages.format("STATS_ERROR", e.getMessage()));
            return;
    	}

    	if (!hasTables) {
    	    ctx.writeln(AIEnrichmentExtensionMessages.getString("API_NONE"));
    	}
    	
    	ctx.writeln("");
    }
    
    public static void getEnrichedObjectsCount(Connection conn, ScriptRunnerContext ctx) {
        // Both queries run before any output; if either returns no row, the if below is skipped
        // and nothing is printed at all.
        try (PreparedStatement psEnriched = prepareGetEnrichedObjectsCountQuery(conn);
             PreparedStatement psEnrichable = prepareGetEnrichableObjectsCountQuery(conn);
             ResultSet rsEnriched = psEnriched.executeQuery();
             ResultSet rsEnrichable = psEnrichable.executeQuery()) {
        	
            if (rsEnriched.next() && rsEnrichable.next()) {
                int enrichedCount = rsEnriched.getInt("value");
                int enrichableCount = rsEnrichable.getInt("value");
                
                // For 12 enriched of 48 enrichable this gives 25.0; a zero enrichable count yields
                // 0 rather than the NaN or Infinity that double division would produce.
                double percentage = (enrichableCount == 0) ? 0 : ((double) enrichedCount / enrichableCount) * 100;
                
                ctx.writeln(AIEnrichmentExtensionMessages.getString("STATS_ENRICHMENT_PROGRESS_HEADER"));
                ctx.writeln("-------------------");
                
                ctx.writeln(AIEnrichmentExtensionMessages.format(
                        "STATS_ENRICHABLE_OBJECTS", enrichableCount));
                
                ctx.writeln(AIEnrichmentExtensionMessages.getString("STATS_ENRICHED_OBJECTS")        
                		+ "  " + enrichedCount + " / " + enrichableCount +
                        " (" + String.format("%.2f", percentage) + "%)");

                int barLength = 50;
                // Truncation rounds down: 25.0 percent gives (int)(50 * 0.25) = 12 stars and 38
                // dashes, while 33.3 percent gives 16.
                int filledLength = (int)(barLength * (percentage / 100));

                ctx.write("Progress:  |");
                
                // The loop always draws exactly barLength characters, so a percentage above 100
                // still fills only 50 positions.
                for (int i = 0; i < barLength; i++) {
                	ctx.write(i < filledLength ? "*" : "-");
                }

                ctx.writeln("| " + String.format("%.0f", percentage) + "%");

                // Scale labels are padded to widths 10, 13, 13 and 13, which add up to 49, so
                // "100%" lands near the right end of the 50-character bar.
                ctx.write("           ");          
                ctx.write(String.format("%-10s", "0%"));

                ctx.write(String.format("%-13s", "25%"));
                ctx.write(String.format("%-13s", "50%"));
                ctx.write(String.format("%-13s", "75%"));
                // The embedded newline plus writeln leaves a blank line after the scale.
                ctx.writeln("100%\n");
            }
        } catch (SQLException e) {
        	ctx.writeln(AIEnrichmentExtensionMessages.format("STATS_ERROR", e.getMessage()));
        }
    }
    
    /**
     * Returns the first column of the first row, or null when no row matches or when the query
     * fails after the error message is written.
     */
    public static String getAnnotationValue(Connection conn, ScriptRunnerContext ctx, String label,
            String identifierType, String identifierName) {
    	try (PreparedStatement ps = API.prepareGetAnnotationValue(conn, label, identifierType, identifierName);
             ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (SQLException e) {
			enrichmentMessages.errorGettingAnnotation(ctx, e.getMessage());
		}
		return null;
    }
    
    /**
     * Shortcut that fixes the label to DESCRIPTION and the object type to TABLE for the given
     * table name.
     */
    public static String getDescriptionForTable(Connection conn, String tableName, ScriptRunnerContext ctx) throws SQLException {
    	return getAnnotationValue(conn, ctx, "DESCRIPTION", "TABLE", tableName);
    }
    
    public static void getTablesWithDescription(Connection conn, ScriptRunnerContext ctx) {

    	ctx.writeln(AIEnrichmentExtensionMessages.getString("STATS_TABLES_WITH_DESCRIPTION_HEADER"));
    	ctx.writeln("-----------------------");

    	// Rows are collected in full before rendering, so an error partway through prints only the
    	// error and never a partial table.
    	List<DisplayUtils.NameDesc> rows = new ArrayList<>();

    	try (PreparedStatement ps = prepareGetTablesWithDescriptionQuery(conn);
    		 ResultSet rs = ps.executeQuery()) {
    	    while (rs.next()) {
    	        rows.add(new DisplayUtils.NameDesc(
    	            rs.getString("tableName"),
    	            rs.getString("description")
    	        ));
    	    }
    	} catch (SQLException e) {
    	    ctx.writeln(AIEnrichmentExtensionMessages.format("STATS_ERROR", e.getMessage()));
    	    ctx.writeln("");
    	    return;
    	}

    	// Unlike the other list reports, this one also prints a trailing blank line on the error
    	// and empty paths.
    	if (rows.isEmpty()) {
    	    ctx.writeln(AIEnrichmentExtensionMessages.getString("API_NONE"));
    	    ctx.writeln("");
    	    return;
    	}

    	// Only reached with at least one row; the rendering of the collected name and description
    	// pairs is left to DisplayUtils.
    	DisplayUtils.renderNameDescTable(ctx, rows);
    	ctx.writeln("");
    }

    
    /**
     * Prints the count only when the query returns a row; an empty result produces no output.
     */
    public static void getEnrichableObjectsCount(Connection conn, ScriptRunnerContext ctx) {
        try (PreparedStatement ps = prepareGetEnrichableObjectsCountQuery(conn);
             ResultSet rs = ps.executeQuery()) {
        	
            if (rs.next()) {
				enrichmentMessages.enrichableObjectsCountMessage(ctx, rs.getInt("value"));
            }
        } catch (SQLException e) {
			enrichmentMessages.errorGettingEnrichableObjectsCount(ctx, e.getMessage());
        }
    }
    
    /**
     * Each report handles its own errors, so a failure in one does not stop the later ones; the
     * group report uses a threshold of 1.
     */
    public static void getAllStats (Connection conn, ScriptRunnerContext ctx) {

        getNotFullyEnrichedTables(conn, ctx);
        getEnrichedObjectsCount(conn, ctx);
        getTablesWithNoDescription(conn, ctx);
        getTablesWithDescription(conn, ctx);
        getGroupsWithFewMembers(conn, ctx, 1);

    }
}
