/*
 * Runs two immutable or blockchain table operations against the database: deleting expired rows
 * and adding interval partitioning. Each method loads its SQL text by name from an XML query
 * store. It decides from the first word of the command line whether the target is an IMMUTABLE or
 * a BLOCKCHAIN table and formats that word into the query. Option values are gathered from the
 * parsed command by BICStubs.collectOptionValue and bound by position, so the order of the InVar
 * entries has to match the placeholders in the stored query.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleType;
import oracle.sql.NUMBER;

public class ImmutableProcessor {

    public static void delExpRows (BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException { 
        String query=BICStubs.getQuery("DELETE_EXPIRED_ROWS", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/immutableQueries.xml");
        String[] queryType = model.getCommand().getSql().toUpperCase().split(" ");
        String type = null;
        Id tableNameID = null;
        // The first word sets both the table kind and the table-name option to read: "im ..."
        // gives IMMUTABLE with tableName_immutable_req, "bl ..." gives BLOCKCHAIN with
        // tableName_blockchain_req, and any other word leaves both null.
        if(queryType[0].equalsIgnoreCase("Immutable_table") || (queryType[0].equalsIgnoreCase("im"))){
            type="IMMUTABLE";
            tableNameID = BICOptions.tableName_immutable_req.getId();
        }else if(queryType[0].equalsIgnoreCase("Blockchain_Table") || (queryType[0].equalsIgnoreCase("bl"))){
            type="BLOCKCHAIN";
            tableNameID = BICOptions.tableName_blockchain_req.getId();
        }
        if(query!=null){           
            query=String.format(query,type);
        }
        LinkedHashMap<Id, Object> binds = new LinkedHashMap<Id, Object>();
        LinkedHashSet<Id> InVar=new LinkedHashSet<Id>();
        LinkedHashSet<Id> OutBinds=new LinkedHashSet<Id>();
        
        // InVar is a LinkedHashSet, so these options keep this order when their values are
        // collected and bound.
        InVar.add(tableNameID);
        InVar.add(BICOptions.beforeTimestamp.getId());
        
        OutBinds.add(BICOptions.deleted_rows_count.getId());
        binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, OutBinds,null);
        OracleCallableStatement returnStatement = null;
        // The work happens only if the connection lock is obtained; otherwise the method returns
        // without executing or printing anything. Once the lock is taken, the finally block closes
        // the statement and releases the lock on every path.
        if(LockManager.lock(model.getConnection())) {
            try {
                returnStatement = (OracleCallableStatement)BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<>(binds.values()));
                // The out parameter sits right after the bound values: with n collected values,
                // they fill positions 1..n and the deleted-row count is read from position n+1.
                returnStatement.registerOutParameter(binds.size() + 1, OracleType.NUMBER);
                returnStatement.executeUpdate();
                NUMBER num_of_rows_deleted = returnStatement.getNUMBER(binds.size() + 1);
                // An empty before-timestamp is replaced by the current time after execution, so
                // the message below shows a concrete moment.
                if(binds.get(BICOptions.beforeTimestamp.getId()).equals("")) {
                    binds.put(BICOptions.beforeTimestamp.getId(), OffsetDateTime.now());
                }
                model.getContext().writeln("Command executed successfully.");
                model.getContext().writeln("Deleted " + num_of_rows_deleted.stringValue() + " expired rows from '" +  binds.get(BICOptions.schema.getId()) +"."+ binds.get(tableNameID) +"' " + (type != null ? type.toLowerCase() : null) + " table before '" + binds.get(BICOptions.beforeTimestamp.getId()).toString() +"' timestamp.");
                
                // The count is also written into the deleted_rows_count bind variable as a string.
                BICStubs.populateBindVariableStringValue(model, BICOptions.deleted_rows_count, num_of_rows_deleted.stringValue());
            } catch (SQLException e) {
                throw new BICException(String.format(e.getMessage()));
            } finally {
                if (returnStatement != null) {
                    returnStatement.close();
                }
                LockManager.unlock(model.getConnection());
            }

        }
    }

    public static void addIntPartitioning (BICModel model, ParsedCommand parsedCommand) throws BICException { 
        String query=BICStubs.getQuery("ADD_INTERVAL_PARTITIONING", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/immutableQueries.xml");
        // A null query means the store has no ADD_INTERVAL_PARTITIONING text for this connection,
        // and this is reported as an unsupported database version.
        if(query == null) {
            throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_DB_VERSION"), "ADD_INTERVAL_PARTITIONING' or 'addIntPartition", model.getDbVersion()));
        }
        String[] queryType = model.getCommand().getSql().toUpperCase().split(" ");
        String type = null;
        Id tableNameID = null;
        if(queryType[0].equalsIgnoreCase("Immutable_table") || (queryType[0].equalsIgnoreCase("im"))){
            type="IMMUTABLE";
            tableNameID = BICOptions.tableName_immutable_req.getId();
        }else if(queryType[0].equalsIgnoreCase("Blockchain_Table") || (queryType[0].equalsIgnoreCase("bl"))){
            type="BLOCKCHAIN";
            tableNameID = BICOptions.tableName_blockchain_req.getId();
        }
        query=String.format(query, type);
        
        LinkedHashMap<Id, Object> binds = new LinkedHashMap<Id, Object>();
        LinkedHashSet<Id> InVar=new LinkedHashSet<Id>();
        
        InVar.add(tableNameID);
        InVar.add(BICOptions.interval_number.getId());
        InVar.add(BICOptions.interval_frequency.getId());
        InVar.add(BICOptions.first_high_timestamp_immutable.getId());
        
        binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, null, null);
        
        // DBUtil reports failure through getLastException instead of throwing, so the last
        // exception is checked right after execute.
        DBUtil dBUtil = DBUtil.getInstance(model.getConnection());
        dBUtil.execute(query, new ArrayList<>(binds.values()));
        SQLException e = dBUtil.getLastException();
        if(e != null){
            throw new BICException(String.format(e.getMessage()));
        } else {
            model.getContext().writeln("Command executed successfully.");
            model.getContext().writeln("Table '" + binds.get(tableNameID) + "' partitioned successfully.");
        }
    }

}
