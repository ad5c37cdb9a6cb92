/*
 * Runs blockchain-table commands against the connected database, one static method per command.
 * Each method gathers option values into an insertion-ordered bind map, then checks the database
 * major version (23 is the dividing line) to reject options that version lacks or to pick a query
 * variant. It loads a query template from an XML resource, fills its format placeholders with
 * literal text such as boolean flags, algorithm constants or a quoted row selector, and binds the
 * map's values by position with the output parameters numbered after them. Statements run between
 * LockManager.lock and LockManager.unlock, except signRow's final signing call, which goes through
 * DBUtil. The methods share static state in BICStubs: booleanBinds, isSelectorPresent and
 * outputBindsAndFiles.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonWriter;

import java.io.File;
import java.io.StringWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleType;
import oracle.sql.ARRAY;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.STRUCT;

/**
 * Holds only static methods and keeps no state of its own. Any state carried from one call to the
 * next lives in BICStubs's static fields, so callers must not run two of these commands on
 * overlapping threads without considering that shared state.
 */
public class BlockchainProcessor {
	    
	    
	    /**
	     * Calls the VERIFY_ROWS query for a table, using a timestamp window, an instance, a chain
	     * and skip flags. It prints the number of verified rows and stores that number in the
	     * verified_rows_count bind variable. On releases before 23 it rejects pdb_guid and the
	     * delegate and countersignature skip options with UNSUPPORTED_OPTION, and drops pdb_guid
	     * from the bind list.
	     */
	    public static void verifyRows(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {
	        
	        // Maps option Id to value. LinkedHashMap keeps insertion order, and binds.values() is
	        // later bound by position, so that order decides which query parameter each value
	        // fills.
	        LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
	        // Input option Ids, kept in add order by LinkedHashSet. The sequence below is the
	        // sequence handed to collectOptionValue, so reordering these adds may move values to
	        // different query parameters.
	        LinkedHashSet<Id> InVar = new LinkedHashSet<>();
	        LinkedHashSet<Id>OutBinds = new LinkedHashSet<>();

	        InVar.add(BICOptions.tableName_blockchain_req.getId());
	        InVar.add(BICOptions.low_timestamp.getId());
	        InVar.add(BICOptions.high_timestamp.getId());
	        InVar.add(BICOptions.instance_id.getId());
	        InVar.add(BICOptions.chain_id.getId());
	        // verified_rows_count is an output. It is collected separately and filled after
	        // execution through populateBindVariableStringValue, not read from binds.
	        OutBinds.add(BICOptions.verified_rows_count.getId());
	        InVar.add(BICOptions.skip_user_signature_23C.getId());
	        InVar.add(BICOptions.skip_delegate_signature.getId());
	        InVar.add(BICOptions.skip_countersignature.getId());
			InVar.add(BICOptions.pdb_guid.getId());

	        // binds is replaced by the returned map. Every later lookup and the positional bind
	        // use this map, so entries the method adds or removes afterwards change both the
	        // parameter list and the output index binds.size()+1.
	        binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, OutBinds, null);
	        
 	        // booleanBinds is static and shared across commands. Clearing it first keeps values
 	        // left by an earlier command out of this query's format arguments.
 	        BICStubs.booleanBinds.clear();
	        // The template is fetched before the version branch, so the same key serves both
	        // releases. Its placeholders are filled from booleanBinds further down.
	        String query = BICStubs.getQuery("VERIFY_ROWS", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueries.xml");
	        
	        if(model.getDbMajorVersion() >= 23)
	        {
				// An empty string means pdb_guid was not given. A given hex value is replaced in
				// place by the RAW from hexToRaw, so it keeps its slot in the bind order.
				if(!binds.get(BICOptions.pdb_guid.getId()).equals(""))
				{
					binds.put(BICOptions.pdb_guid.getId(),BICStubs.hexToRaw((String)binds.get(BICOptions.pdb_guid.getId())));
				}

				// The stored flag is the inverse of the skip option: the option text "true" (any
				// case) stores "false", and any other value stores "true". Example: a skip user
				// signature option of TRUE becomes the format argument "false".
				if(parsedCommand.getOptionValue(BICOptions.skip_user_signature_23C.getId()).toString().equalsIgnoreCase(Boolean.TRUE.toString())) {
		            BICStubs.booleanBinds.put(BICOptions.skip_user_signature_23C.getId(), Boolean.FALSE.toString());
		        } else {
		            BICStubs.booleanBinds.put(BICOptions.skip_user_signature_23C.getId(), Boolean.TRUE.toString());
		        }

		        // Same inversion for the delegate-signature skip. Together with the user and
		        // countersignature flags this gives three format arguments on release 23 and
		        // later.
		        if(parsedCommand.getOptionValue(BICOptions.skip_delegate_signature.getId()).toString().equalsIgnoreCase(Boolean.TRUE.toString())) {
		            BICStubs.booleanBinds.put(BICOptions.skip_delegate_signature.getId(), Boolean.FALSE.toString());
		        } else {
		            BICStubs.booleanBinds.put(BICOptions.skip_delegate_signature.getId(), Boolean.TRUE.toString());
		        }
		        if(parsedCommand.getOptionValue(BICOptions.skip_countersignature.getId()).toString().equalsIgnoreCase(Boolean.TRUE.toString())) {
		            BICStubs.booleanBinds.put(BICOptions.skip_countersignature.getId(), Boolean.FALSE.toString());
		        } else {
		            BICStubs.booleanBinds.put(BICOptions.skip_countersignature.getId(), Boolean.TRUE.toString());
		        }
	        }
	        else
	        {
				// Before release 23 a non-empty pdb_guid is refused. The message names the option,
				// the command text lowercased and trimmed, and the database version.
				if(!binds.get(BICOptions.pdb_guid.getId()).equals("")) {
					throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.pdb_guid.getName() ,model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
				}

	        	// Before release 23 the delegate and countersignature skips are refused only when
	        	// their text is exactly "true", since equals is case sensitive here.
	        	if(parsedCommand.getOptionValue(BICOptions.skip_delegate_signature.getId()).toString().equals(Boolean.TRUE.toString())) {
	       			throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.skip_delegate_signature.getName(),model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
		        }
	        	if(parsedCommand.getOptionValue(BICOptions.skip_countersignature.getId()).toString().equals(Boolean.TRUE.toString())) {
	       			throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.skip_countersignature.getName(),model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
		        }
		        BICStubs.booleanBinds.remove(BICOptions.skip_delegate_signature.getId());
		        BICStubs.booleanBinds.remove(BICOptions.skip_countersignature.getId());
				// Dropping pdb_guid means the older query gets no parameter for it, and the output
				// index binds.size()+1 moves down by one.
				binds.remove(BICOptions.pdb_guid.getId());
		        // Before release 23 only the user-signature flag is stored, so the template
		        // receives a single format argument.
		        if(parsedCommand.getOptionValue(BICOptions.skip_user_signature_23C.getId()).toString().equalsIgnoreCase(Boolean.TRUE.toString())) {
		            BICStubs.booleanBinds.put(BICOptions.skip_user_signature_23C.getId(), Boolean.FALSE.toString());
		        } else {
		            BICStubs.booleanBinds.put(BICOptions.skip_user_signature_23C.getId(), Boolean.TRUE.toString());
		        }
	        }
	            
            // Fills the template's placeholders with the stored flag strings in the order
            // booleanBinds yields them. Example on release 23: skip user signature true and the
            // other two false gives the arguments "false", "true", "true".
            if(query != null) {
                query = String.format(query, new ArrayList<Object>(BICStubs.booleanBinds.values()).toArray());
            }
	        
	        // Emptied again so the shared map carries nothing into the next command.
	        BICStubs.booleanBinds.clear();

	        OracleCallableStatement returnStatement = null; 
                        
	        // If lock returns false the statement is never prepared, and the method returns with
	        // nothing printed and no bind variable set.
	        if(LockManager.lock(model.getConnection())) {
	            try {
	                // The input values fill parameters 1 to binds.size(). The single NUMBER output
	                // comes right after them. Example: 9 values in binds puts the output at index
	                // 10.
	                returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
	                returnStatement.registerOutParameter(binds.size()+1,OracleType.NUMBER);
	                returnStatement.executeUpdate();
	                // The NUMBER's stringValue is used both for the printed count and for the
	                // verified_rows_count bind variable, so both show the same text.
	                NUMBER num_of_rows_verified = returnStatement.getNUMBER(binds.size()+1);
	                model.getContext().writeln("Command executed successfully.");
	                model.getContext().writeln("Verified " + num_of_rows_verified.stringValue() + " rows from '"+binds.get(BICOptions.schema.getId())+"."+binds.get(BICOptions.tableName_blockchain_req.getId())+"' table.");
		            BICStubs.populateBindVariableStringValue(model, BICOptions.verified_rows_count, num_of_rows_verified.stringValue());
	            } catch (SQLException e) {
	                
	                // Any driver error during bind, execute or read is rethrown as a BICException
	                // carrying the driver's message.
	                throw new BICException(String.format(e.getMessage()));
	            } finally {
	                
	                // The null check covers a failure inside prepareCall or bind, where no
	                // statement was assigned. Unlocking in finally releases the connection even
	                // when the call fails.
	                if (returnStatement != null){ 
	                    returnStatement.close();
	                }
	                
	                LockManager.unlock(model.getConnection());
	            }
	        }
	    }
	    
	    /**
	     * Calls the database to get the bytes a row hash is computed over, for one row picked by
	     * instance, chain and sequence ids or by up to three key columns. It prints success and,
	     * if row_data_file was requested, writes the returned BLOB to that file. On release 23 and
	     * later, key columns select a separate query from blockchainQueriesP2.xml.
	     */
	    public static void getBytForRowHash(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {

			LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
	        LinkedHashSet<Id> InVar = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutFiles = new LinkedHashSet<>();
	        
	        InVar.add(BICOptions.tableName_blockchain_req.getId());
	        InVar.add(BICOptions.instance_id.getId());
	        InVar.add(BICOptions.chain_id.getId());
	        InVar.add(BICOptions.sequence_id.getId());
	        InVar.add(BICOptions.data_format_hash.getId());
	        InVar.add(BICOptions.row_data_bytes.getId());
	        // row_data_file is an output file. Its path is later looked up in
	        // BICStubs.outputBindsAndFiles, not in binds.
	        OutFiles.add(BICOptions.row_data_file.getId());
			InVar.add(BICOptions.user_chain.getId());
	        InVar.add(BICOptions.keycol1_name.getId());
	        InVar.add(BICOptions.keycol1_value.getId());
	        InVar.add(BICOptions.keycol2_name.getId());
	        InVar.add(BICOptions.keycol2_value.getId());
			InVar.add(BICOptions.keycol3_name.getId());
	        InVar.add(BICOptions.keycol3_value.getId());
			InVar.add(BICOptions.pdb_guid.getId());

	        binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, null, OutFiles);
	        // positionOrKeyCol receives the major version and its result replaces binds. The code
	        // below takes the key-column path only when both keycol1 name and value remain in this
	        // result.
	        binds = BICStubs.positionOrKeyCol(binds, parsedCommand, model.getDbMajorVersion());

			String query;
			if(model.getDbMajorVersion() >= 23)
			{
				// A supplied pdb_guid hex string becomes a RAW in the same slot. An empty one
				// stays as an empty string and is bound as it is.
				if(!binds.get(BICOptions.pdb_guid.getId()).equals("")) {
					binds.put(BICOptions.pdb_guid.getId(), BICStubs.hexToRaw((String)binds.get(BICOptions.pdb_guid.getId())));
				}
				// Both keycol1 entries present selects the key-column query from the second XML
				// file. Otherwise the positional query is used.
				if(binds.containsKey(BICOptions.keycol1_name.getId()) && binds.containsKey(BICOptions.keycol1_value.getId())) {
					query = BICStubs.getQuery("GET_BYTES_FOR_ROW_HASH_SPECIFIED_BY_KEY_COLUMNS", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml"); // SPECIFIED_BY_KEY_COLUMNS
				} else {
					query = BICStubs.getQuery("GET_BYTES_FOR_ROW_HASH", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueries.xml"); //For without Key columns
				}
			}
			else
			{
				// user_chain and pdb_guid exist only from release 23, so a non-empty value for
				// either is refused here. Empty ones are then dropped so they take no parameter
				// slot.
				if(!binds.get(BICOptions.user_chain.getId()).equals("")) {
						throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.user_chain.getName() ,model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
				}
				if(!binds.get(BICOptions.pdb_guid.getId()).equals("")) {
					throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.pdb_guid.getName() ,model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
				}
				binds.remove(BICOptions.user_chain.getId());
				binds.remove(BICOptions.pdb_guid.getId());
				// Before release 23 the positional query is used even when key columns are given.
				// findPosition rewrites binds, and all six key-column entries are then removed, so
				// only positional values are bound.
				if(binds.containsKey(BICOptions.keycol1_name.getId()) && binds.containsKey(BICOptions.keycol1_value.getId())) {
					binds = BICStubs.findPosition(binds, model, parsedCommand);
					binds.remove(BICOptions.keycol1_name.getId());
	        		binds.remove(BICOptions.keycol1_value.getId());
	        		binds.remove(BICOptions.keycol2_name.getId());
					binds.remove(BICOptions.keycol2_value.getId());
					binds.remove(BICOptions.keycol3_name.getId());
	        		binds.remove(BICOptions.keycol3_value.getId());
				}
				query = BICStubs.getQuery("GET_BYTES_FOR_ROW_HASH", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/blockchainQueries.xml");

			}

	        // With no row_data_bytes supplied, the empty string is replaced by a fresh empty Blob
	        // from the connection, so that parameter receives a LOB and not text.
	        if(binds.get(BICOptions.row_data_bytes.getId()).equals("")) {
	            try {
	                binds.put(BICOptions.row_data_bytes.getId(), model.getConnection().createBlob());
	            } catch(SQLException e) {
	                throw new BICException(String.format(e.getMessage()));
	            }
	        }
	        OracleCallableStatement returnStatement = null; 
                        
	        if(LockManager.lock(model.getConnection())) {
	            try {
	                returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
	                // The returned bytes come back as one BLOB output placed after all input
	                // values.
	                returnStatement.registerOutParameter(binds.size()+1, OracleType.BLOB);
	                returnStatement.executeUpdate();
	                
	                Blob hashBytes = returnStatement.getBLOB(binds.size()+1);
	                model.getContext().writeln("Command executed successfully.");
	                
	                // The BLOB is written only when a row_data_file path was collected. Otherwise
	                // it is read and dropped, and only the success line is shown.
	                if(BICStubs.outputBindsAndFiles.get(BICOptions.row_data_file.getId()) != null) {
	                    BICStubs.writeBlobToFile(hashBytes, BICStubs.outputBindsAndFiles.get(BICOptions.row_data_file.getId()), BICOptions.row_data_file.getName());
	                }
	            } catch (SQLException e) {
	                
	                throw new BICException(String.format(e.getMessage()));
	            } finally {
	                
	                if (returnStatement != null){ 
	                    returnStatement.close();
	                }
	                
	                LockManager.unlock(model.getConnection());
	            }
	        }
	        
	    }

	    /**
	     * Calls the database to get the signed digest of a blockchain table, either over its rows
	     * or, from release 23, over rows chosen by a selector. It returns the signed bytes, the
	     * selected rows' data bytes, a row index array, a certificate GUID and the signed digest.
	     * Each can go to a requested file or bind variable. The row index is written as a JSON
	     * array.
	     */
	    public static void getSigBloDigest(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {

			LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
	        LinkedHashSet<Id> InVar = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutBinds = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutFiles = new LinkedHashSet<>();
	        
	        InVar.add(BICOptions.tableName_blockchain_req.getId());
	        InVar.add(BICOptions.row_selector.getId());
	        InVar.add(BICOptions.row_selector_file.getId());
	        InVar.add(BICOptions.signed_bytes.getId());
	        InVar.add(BICOptions.row_data_bytes.getId());
	        OutFiles.add(BICOptions.signed_bytes_file.getId());
	        OutBinds.add(BICOptions.signed_digest.getId());
	        OutFiles.add(BICOptions.signed_digest_file.getId());
	        OutFiles.add(BICOptions.row_data_file.getId());
	        OutFiles.add(BICOptions.signed_row_index_file.getId());
	        // cert_guid is an output bind variable filled from the certificate GUID RAW after
	        // execution.
	        OutBinds.add(BICOptions.cert_guid.getId());
	        InVar.add(BICOptions.signed_digest_algorithm.getId());

	        binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, OutBinds, OutFiles);
	        
	        // isSelectorPresent is a shared static flag that is set here and read again after
	        // execution. It tests for null, not for an empty string, so a selector counts as
	        // present whenever either selector option yields a non-null value.
	        BICStubs.isSelectorPresent = (binds.get(BICOptions.row_selector.getId()) != null || binds.get(BICOptions.row_selector_file.getId()) != null);
	        
	        // Releases before 23 refuse a row selector, supplied row_data_bytes and a requested
	        // row_data_file. This also means the selector branches below are reached only on
	        // release 23 and later.
	        if(model.getDbMajorVersion() < 23) {
	            
                if(BICStubs.isSelectorPresent) {
                    throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.row_selector.getName()+"' or '"+BICOptions.row_selector_file.getName(), model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
                }
                if(!binds.get(BICOptions.row_data_bytes.getId()).equals("")) {
                    throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.row_data_bytes.getName(), model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
                }
                if(BICStubs.outputBindsAndFiles.get(BICOptions.row_data_file.getId()) != null) {
                    throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.row_data_file.getName(), model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
                }
	        }
	        
	        String row_selector = "";
	        
	        // Both selector forms together are rejected with CONFLICTING_OPTION. With at most one
	        // present, the file form is read with parseStringFromFile and the inline form is used
	        // as given.
	        if(binds.get(BICOptions.row_selector.getId()) != null && binds.get(BICOptions.row_selector_file.getId()) != null) {
	            throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.row_selector.getName(), BICOptions.row_selector_file.getName()));
	        }
	        
            if(binds.get(BICOptions.row_selector_file.getId()) != null) {
		        row_selector = BICStubs.parseStringFromFile((String)binds.get(BICOptions.row_selector_file.getId()), BICOptions.row_selector_file.getName());
		    } else if(binds.get(BICOptions.row_selector.getId()) != null) {
		    	row_selector = (String) binds.get(BICOptions.row_selector.getId());
		    }
	        
	        // The selector is wrapped in single quotes so it can be placed into the template as a
	        // string literal. Example: instance_id = 1 becomes 'instance_id = 1'. With no selector
	        // the result is '', which only the selector branch would use.
	        row_selector = "'"+row_selector+"'";
            // Selector entries leave binds because their text goes into the query through
            // String.format, not through a bind parameter.
            binds.remove(BICOptions.row_selector.getId());
            binds.remove(BICOptions.row_selector_file.getId());
            
            // A missing signed_bytes input is replaced by an empty connection Blob, so the
            // parameter is always bound as a LOB.
            if(binds.get(BICOptions.signed_bytes.getId()).equals("")) {
	            try {
	                binds.put(BICOptions.signed_bytes.getId(), model.getConnection().createBlob());
	            } catch(SQLException e) {
	                throw new BICException(String.format(e.getMessage()));
	            }
	        }
	        // Without a selector row_data_bytes is dropped entirely, leaving the all-rows query
	        // one parameter shorter. With a selector it is kept, and an empty value is replaced by
	        // a new Blob.
	        if(!BICStubs.isSelectorPresent) {
	            binds.remove(BICOptions.row_data_bytes.getId());
	        } else {
		        if(binds.get(BICOptions.row_data_bytes.getId()).equals("")) {
		            try {
		                binds.put(BICOptions.row_data_bytes.getId(), model.getConnection().createBlob());
		            } catch(SQLException e) {
		                throw new BICException(String.format(e.getMessage()));
		            }
		        }
		    }
            
            // At least one destination for the signed digest, the bind variable or the file, must
            // be named, or MISSING_COMPULSORY_PARAMETER is thrown.
            if(BICStubs.outputBindsAndFiles.get(BICOptions.signed_digest.getId()) == null && BICStubs.outputBindsAndFiles.get(BICOptions.signed_digest_file.getId()) == null) {
	            throw new BICException(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"), BICOptions.signed_digest.getName()+"' or '"+BICOptions.signed_digest_file.getName()));
	        }
	        
            String algoVal = null;
	        
	        // Maps the three known names, ignoring case, to dbms_blockchain_table constant names
	        // that are placed into the query text. Any other value is passed through verbatim. If
	        // the option is absent algoVal stays null, which String.format renders as the text
	        // null for a %s placeholder.
	        if(binds.containsKey(BICOptions.signed_digest_algorithm.getId())) {
	        	String algoEntry = (String) binds.get(BICOptions.signed_digest_algorithm.getId());
	        	if(algoEntry.equalsIgnoreCase("RSA_SHA2_512")) {
	        		algoVal = "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_512";
	        	} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_256")) {
	        		algoVal = "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_256";
	        	} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_384")) {
	        		algoVal = "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_384";
	        	} else {
	        		algoVal = algoEntry;
	        	}
	        	// The algorithm is removed from binds because it travels in the query text, not as
	        	// a bind value.
	        	binds.remove(BICOptions.signed_digest_algorithm.getId());
	    	}
	        
	        
			String query;
			// The selected-rows and all-rows variants differ in their placeholders and in their
			// outputs, so the registration below must match the variant chosen here.
			if(BICStubs.isSelectorPresent) {
		        query = BICStubs.getQuery("GET_SIGNED_DIGEST_FOR_SELECTED_ROWS", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueries.xml"); //For selected rows
		    } else {
		        query = BICStubs.getQuery("GET_SIGNED_DIGEST", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueries.xml"); //For all rows in Table

		    }
	        
            OracleCallableStatement returnStatement = null; 

	        // Selector variant: the format arguments are the quoted selector, then the algorithm.
	        // Outputs follow the n input values as n+1 signed bytes BLOB, n+2 row data BLOB, n+3
	        // SYS.ORABCTAB_ROW_ARRAY_T array, n+4 certificate GUID RAW and n+5 signed digest RAW.
	        if(model.getDbMajorVersion() >= 23 && BICStubs.isSelectorPresent) {
	            if(query != null) {
					query = String.format(query, row_selector, algoVal);
				}
	            try {		        
	                // The statement is prepared and its outputs registered before the lock is
	                // taken. Execution happens in the locked block further down.
	                returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
	                returnStatement.registerOutParameter(binds.size()+1,OracleType.BLOB);
	                returnStatement.registerOutParameter(binds.size()+2,OracleType.BLOB);
	                returnStatement.registerOutParameter(binds.size()+3,java.sql.Types.ARRAY,"SYS.ORABCTAB_ROW_ARRAY_T");
	                returnStatement.registerOutParameter(binds.size()+4, OracleType.RAW);
	                returnStatement.registerOutParameter(binds.size()+5, OracleType.RAW);
	            } catch (SQLException e) {
	                
	                throw new BICException(String.format(e.getMessage()));
	            } 
	        } else {
	            if(query != null){
					query = String.format(query, algoVal);
				}
	            try {
	                returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
	                returnStatement.registerOutParameter(binds.size()+1,OracleType.BLOB);
	                returnStatement.registerOutParameter(binds.size()+2,java.sql.Types.ARRAY,"SYS.ORABCTAB_ROW_ARRAY_T");
	                returnStatement.registerOutParameter(binds.size()+3, OracleType.RAW);
	                returnStatement.registerOutParameter(binds.size()+4, OracleType.RAW);
	            } catch (SQLException e) {
	                
	                throw new BICException(String.format(e.getMessage()));
	            } 
	        }
            
                        
	        if(LockManager.lock(model.getConnection())) {
	            try {
	                returnStatement.executeUpdate();
	                
	                // The signed bytes sit at n+1 in both variants. The later outputs shift by one
	                // depending on isSelectorPresent, which is why each read below chooses its
	                // index from that flag.
	                Blob signed_bytes = returnStatement.getBLOB(binds.size()+1);
	                // Without a selector no row data output exists, so an empty Blob from the
	                // connection stands in. A requested row_data_file then receives that empty
	                // Blob's content.
	                Blob row_data_bytes = BICStubs.isSelectorPresent?returnStatement.getBLOB(binds.size()+2):model.getConnection().createBlob();
	                // Example with 3 inputs: with a selector the array is read at 6, the GUID at 7
	                // and the digest at 8. Without one they are read at 5, 6 and 7.
	                ARRAY array = BICStubs.isSelectorPresent?returnStatement.getARRAY(binds.size()+3):returnStatement.getARRAY(binds.size()+2);
	                RAW schema_certificate_guid = BICStubs.isSelectorPresent?returnStatement.getRAW(binds.size()+4):returnStatement.getRAW(binds.size()+3);
	                RAW signed_digest = BICStubs.isSelectorPresent?returnStatement.getRAW(binds.size()+5):returnStatement.getRAW(binds.size()+4);
	                
	                if(BICStubs.outputBindsAndFiles.get(BICOptions.signed_bytes_file.getId()) != null) {
	                    BICStubs.writeBlobToFile(signed_bytes, BICStubs.outputBindsAndFiles.get(BICOptions.signed_bytes_file.getId()),BICOptions.signed_bytes_file.getName());
	                }
	                // The bind variable is populated whether or not signed_digest was named as an
	                // output, because the guard at the start only required one of the two
	                // destinations.
	                BICStubs.populateBindVariableStringValue(model, BICOptions.signed_digest, signed_digest.stringValue());
	                if(BICStubs.outputBindsAndFiles.get(BICOptions.signed_digest_file.getId()) != null) {
	                    BICStubs.writeRAWToFile(signed_digest, BICStubs.outputBindsAndFiles.get(BICOptions.signed_digest_file.getId()), BICOptions.signed_digest_file.getName());
	                }
					if(BICStubs.outputBindsAndFiles.get(BICOptions.row_data_file.getId()) != null) {
	                    BICStubs.writeBlobToFile(row_data_bytes, BICStubs.outputBindsAndFiles.get(BICOptions.row_data_file.getId()), BICOptions.row_data_file.getName());
	                }
					if(BICStubs.outputBindsAndFiles.get(BICOptions.signed_row_index_file.getId()) != null) {
	                    // Each array element is cast to STRUCT and converted by
	                    // convertOracleSQLStructToJson into one JSON value. Example: two selected
	                    // rows give a two-element JSON array.
	                    Object[] arrayElements = (Object[]) ((Array) array).getArray();
						
						JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
						
						for (Object element : arrayElements) {
							jsonArrayBuilder.add(BICStubs.convertOracleSQLStructToJson((STRUCT)element));
						}
						StringWriter stringWriter = new StringWriter();
						// try-with-resources closes the JsonWriter after writeArray, so the
						// StringWriter holds the full JSON text before it is written to the file.
						try (JsonWriter jsonWriter = Json.createWriter(stringWriter)) {
							jsonWriter.writeArray(jsonArrayBuilder.build());
						}
	                    BICStubs.writeStringToFile(stringWriter.toString(), BICStubs.outputBindsAndFiles.get(BICOptions.signed_row_index_file.getId()),BICOptions.signed_row_index_file.getName());
	                }
                    // The certificate GUID bind variable is set last, after any files were
                    // written.
                    BICStubs.populateBindVariableStringValue(model, BICOptions.cert_guid, schema_certificate_guid.stringValue());
                    
	            } catch (SQLException e) {
	                
	                throw new BICException(String.format(e.getMessage()));
	            } finally {
	                
	                // No null check is needed because reaching this block requires a statement
	                // that was prepared earlier. The connection is unlocked after closing it.
	                returnStatement.close();
	                LockManager.unlock(model.getConnection());
	            }
	        }
            
	        // Printed after the lock block, so it also appears when lock returned false and the
	        // statement never ran.
	        model.getContext().writeln("Command executed successfully.");
	    }

	    /**
	     * Runs VERIFY_TABLE with begin and end bytes that are loaded from files or left empty,
	     * along with three skip flags. It prints and stores the number of verified rows. Before
	     * release 23 any skip option set to "true" is refused.
	     */
	    public static void verTabBlockchain(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {
	        
	        LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
	        LinkedHashSet<Id> InVar = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutBinds = new LinkedHashSet<>();

	        // end_bytes_file is added before begin_bytes_file. After both are turned into Blobs
	        // below, the values are bound in this order.
	        InVar.add(BICOptions.end_bytes_file.getId());
	        InVar.add(BICOptions.begin_bytes_file.getId());
	        OutBinds.add(BICOptions.verified_rows_count.getId());
	        InVar.add(BICOptions.skip_user_signature.getId());
	        InVar.add(BICOptions.skip_delegate_signature.getId());
	        InVar.add(BICOptions.skip_countersignature.getId());

	        binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, OutBinds, null);
	        
	        BICStubs.booleanBinds.clear();

	        String query = BICStubs.getQuery("VERIFY_TABLE", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueries.xml");
	        
	        
	        if(model.getDbMajorVersion() >= 23) {
	        
		        // Same inversion as in verifyRows: a skip option of "true" stores "false". The
		        // user flag is compared ignoring case, while the delegate and countersignature
		        // flags below match only the exact text "true".
		        if(parsedCommand.getOptionValue(BICOptions.skip_user_signature.getId()).toString().equalsIgnoreCase(Boolean.TRUE.toString())) {
		            BICStubs.booleanBinds.put(BICOptions.skip_user_signature.getId(), Boolean.FALSE.toString());
		        } else {
		            BICStubs.booleanBinds.put(BICOptions.skip_user_signature.getId(), Boolean.TRUE.toString());
		        }
		        if(parsedCommand.getOptionValue(BICOptions.skip_delegate_signature.getId()).toString().equals(Boolean.TRUE.toString())) {
		            BICStubs.booleanBinds.put(BICOptions.skip_delegate_signature.getId(), Boolean.FALSE.toString());
		        } else {
		            BICStubs.booleanBinds.put(BICOptions.skip_delegate_signature.getId(), Boolean.TRUE.toString());
		        }
		        if(parsedCommand.getOptionValue(BICOptions.skip_countersignature.getId()).toString().equals(Boolean.TRUE.toString())) {
		            BICStubs.booleanBinds.put(BICOptions.skip_countersignature.getId(), Boolean.FALSE.toString());
		        } else {
		            BICStubs.booleanBinds.put(BICOptions.skip_countersignature.getId(), Boolean.TRUE.toString());
		        }
	                    
		            // Only release 23 and later format the template. On older releases the
		            // template from getQuery is prepared as loaded.
		            if(query != null) {
		                query = String.format(query, new ArrayList<Object>(BICStubs.booleanBinds.values()).toArray());
		            }
		        
		            BICStubs.booleanBinds.clear();
	        } else {
	        	// Each refusal message names the option, the lowercased command text and the
	        	// database version.
	        	if(parsedCommand.getOptionValue(BICOptions.skip_user_signature.getId()).toString().equals(Boolean.TRUE.toString())) {
	       			throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.skip_user_signature.getName(), model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
		        }
	        	if(parsedCommand.getOptionValue(BICOptions.skip_delegate_signature.getId()).toString().equals(Boolean.TRUE.toString())) {
	       			throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.skip_delegate_signature.getName(),model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
		        }
	        	if(parsedCommand.getOptionValue(BICOptions.skip_countersignature.getId()).toString().equals(Boolean.TRUE.toString())) {
	       			throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.skip_countersignature.getName(),model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
		        }
		        BICStubs.booleanBinds.remove(BICOptions.skip_user_signature.getId());
		        BICStubs.booleanBinds.remove(BICOptions.skip_delegate_signature.getId());
		        BICStubs.booleanBinds.remove(BICOptions.skip_countersignature.getId());
	        }
	        
	        // A non-null path is replaced in place by the Blob from parseBlobFromFile. A null path
	        // becomes an empty connection Blob, so both byte parameters are always bound as LOBs.
	        if(binds.get(BICOptions.end_bytes_file.getId()) != null) {
	            binds.put(BICOptions.end_bytes_file.getId(), BICStubs.parseBlobFromFile(model, (String)binds.get(BICOptions.end_bytes_file.getId()), BICOptions.end_bytes_file.getName()));
	        } else {
	            try {
	                binds.put(BICOptions.end_bytes_file.getId(), model.getConnection().createBlob());
	            } catch(SQLException e) {
	                throw new BICException(String.format(e.getMessage()));
	            }
	        }
	        
	        if(binds.get(BICOptions.begin_bytes_file.getId()) != null) {
	            binds.put(BICOptions.begin_bytes_file.getId(), BICStubs.parseBlobFromFile(model, (String)binds.get(BICOptions.begin_bytes_file.getId()), BICOptions.begin_bytes_file.getName()));
	        } else {
	            try {
	                binds.put(BICOptions.begin_bytes_file.getId(), model.getConnection().createBlob());
	            } catch(SQLException e) {
	                throw new BICException(String.format(e.getMessage()));
	            }
	        }
	        
	        OracleCallableStatement returnStatement = null; 
                        
	        if(LockManager.lock(model.getConnection())) {
	            try {
	                returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
	                // One NUMBER output follows the inputs. Example: two Blob inputs and no other
	                // entries puts it at index 3.
	                returnStatement.registerOutParameter(binds.size()+1,OracleType.NUMBER);
	                returnStatement.executeUpdate();
	                NUMBER num_of_rows_verified = returnStatement.getNUMBER(binds.size()+1);
	                model.getContext().writeln("Command executed successfully.");
	                model.getContext().writeln("Verified " + num_of_rows_verified.stringValue() + " rows.");
	                BICStubs.populateBindVariableStringValue(model, BICOptions.verified_rows_count, num_of_rows_verified.stringValue());
	            } catch (SQLException e) {
	                
	                throw new BICException(String.format(e.getMessage()));
	            } finally {
	                
	                if (returnStatement != null){ 
	                    returnStatement.close();
	                }
	                
	                LockManager.unlock(model.getConnection());
	            }
	        }
	    }

	    /**
	     * Signs one row and stores the signature in the database. The signature comes from a hex
	     * string, a binary file, a private key file used to generate one, or a wallet. For the
	     * generated cases it first fetches the row's bytes to sign through
	     * getBytForRowSigExtension. It then does a second option collection for the SIGN_ROW
	     * inputs, formats the algorithm and delegate flag into the query and executes it through
	     * DBUtil. Temporary files are deleted in finally.
	     */
	    public static void signRow(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {
	        // is23KC picks the key-column SIGN_ROW query and is set only where key columns survive
	        // into the signing step. isUserKC records that the user gave key columns and only
	        // chooses the message text.
	        boolean is23KC = Boolean.FALSE;
	        boolean isUserKC = Boolean.FALSE;
	        
			LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
	        LinkedHashSet<Id> InVar = new LinkedHashSet<Id>();
	        
	        
	        InVar.add(BICOptions.tableName_blockchain_req.getId());
	        InVar.add(BICOptions.instance_id.getId());
	        InVar.add(BICOptions.chain_id.getId());
	        InVar.add(BICOptions.sequence_id.getId());
	        InVar.add(BICOptions.data_format_hash.getId());
	        InVar.add(BICOptions.row_data_bytes.getId());
			InVar.add(BICOptions.keycol1_name.getId());
	        InVar.add(BICOptions.keycol1_value.getId());
	        InVar.add(BICOptions.keycol2_name.getId());
	        InVar.add(BICOptions.keycol2_value.getId());
			InVar.add(BICOptions.keycol3_name.getId());
	        InVar.add(BICOptions.keycol3_value.getId());
			InVar.add(BICOptions.pdb_guid.getId());
			InVar.add(BICOptions.signature_type_sign.getId());
			InVar.add(BICOptions.private_key_for_signature.getId());
			InVar.add(BICOptions.wallet_path.getId());
			InVar.add(BICOptions.wallet_private_key_alias.getId());
			
			
			binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, null, null);
			binds = BICStubs.positionOrKeyCol(binds, parsedCommand, model.getDbMajorVersion());
			String signatureAlgo = null;
			String walletSignatureAlgo = null;
			String privateKeyPath = null;
			String signatureBytesFileName = null;
			String generatedsignatureFileName = null;
			String walletPath = null;
			Blob signatureBytes = null;
			String pvtKeyAlias = null;

			// Format arguments for the signing query, in insertion order: the algorithm constant,
			// then the delegate flag on release 23 and later.
			LinkedHashMap<Id,String> tempMap = new LinkedHashMap<Id,String>();
			// Read before the binds are trimmed, because signature_type_sign is removed from binds
			// ahead of the signing step.
			String signature_type_sign = (String)binds.get(BICOptions.signature_type_sign.getId());

			// At least one of the four signature sources must be non-empty in the parsed command.
			if(parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
				parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")
			) {
	            throw new BICException(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"), BICOptions.signature_file.getName()+"' or '"+BICOptions.signature.getName()+"' or '"+BICOptions.private_key_for_signature.getName()+"' or '"+BICOptions.wallet_path.getName()));
	        }

			// The conflict checks run from the widest combination to single pairs, and the first
			// match decides the message. Example: signature plus wallet_path fails every earlier
			// test and is caught by the pair check naming wallet_path and signature.
			if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
				!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") && 
				!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && 
				!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")
			) {
	           throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS_4"), BICOptions.signature.getName(), BICOptions.signature_file.getName(), BICOptions.private_key_for_signature.getName(), BICOptions.wallet_path.getName()));
	        }
			if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
				!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") && 
				!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && 
				parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")
			) {
				throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS"), BICOptions.signature.getName(), BICOptions.signature_file.getName(), BICOptions.private_key_for_signature.getName()));
			}
			if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
				parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") && 
				!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && 
				!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("") 
			) {
				throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS"), BICOptions.signature_file.getName(), BICOptions.private_key_for_signature.getName(), BICOptions.wallet_path.getName()));
			}
			if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
			!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") && 
			parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && 
			!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("") 
			) {
				throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS"), BICOptions.signature.getName(), BICOptions.signature_file.getName(), BICOptions.wallet_path.getName()));
			}

			if(parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
				!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") &&
				!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") &&
				!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) 
				{
					throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS"), BICOptions.signature.getName(), BICOptions.private_key_for_signature.getName(), BICOptions.wallet_path.getName()));
				}

			if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("")) {
	            throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.signature.getName(), BICOptions.signature_file.getName()));
	        }

			if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) {
	            throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.private_key_for_signature.getName(), BICOptions.signature_file.getName()));
	        }

			if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
	            throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.wallet_path.getName(), BICOptions.signature_file.getName()));
	        }

			if(!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("")) {
	            throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.private_key_for_signature.getName(), BICOptions.signature.getName()));
	        }

			if(!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("")) {
	            throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.wallet_path.getName(), BICOptions.signature.getName()));
	        }

			if(!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
	            throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.private_key_for_signature.getName(), BICOptions.wallet_path.getName()));
	        }
			
			// The expression reduces to: any of signature, signature_file or private key given,
			// together with any of wallet password, wallet key password or wallet key alias.
			// Example: a private key path plus a wallet password throws WALLET_PARAMS_ERROR.
			if(!(parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) &&
				(!(parsedCommand.getOptionValue(BICOptions.wallet_password.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.wallet_private_key_password.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.wallet_private_key_alias.getId()).equals("")) ||
				(!(parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) &&
				!(parsedCommand.getOptionValue(BICOptions.wallet_password.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.wallet_private_key_password.getId()).equals("") &&
				parsedCommand.getOptionValue(BICOptions.wallet_private_key_alias.getId()).equals(""))))) {
					throw new BICException((Messages.getString("BICEXP.WALLET_PARAMS_ERROR")));
			}

			// Noted before the pre-23 branch, which may remove the key-column entries while
			// converting them to a position.
			if(binds.containsKey(BICOptions.keycol1_name.getId()) && binds.containsKey(BICOptions.keycol1_value.getId())) {
				isUserKC = true;
			}

			// Before release 23: pdb_guid is refused. A signature type other than the default is
			// refused, and so is any command whose raw text contains -type followed by the quoted
			// default value. Key columns are converted by findPosition and then removed.
			if(model.getDbMajorVersion() < 23) {
				if(!binds.get(BICOptions.pdb_guid.getId()).equals("")) {
					throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.pdb_guid.getName() ,model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
				}
				if(!binds.get(BICOptions.signature_type_sign.getId()).equals(BICOptions.SIGNATURE_TYPE_DEFAULT) || model.getCommand().getSql().contains(" -type \"" +BICOptions.SIGNATURE_TYPE_DEFAULT+"\"")){
		       		throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.signature_type.getName(), model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
				}
				if(binds.containsKey(BICOptions.keycol1_name.getId()) && binds.containsKey(BICOptions.keycol1_value.getId())) {
					binds = BICStubs.findPosition(binds, model, parsedCommand);
					binds.remove(BICOptions.keycol1_name.getId());
	        		binds.remove(BICOptions.keycol1_value.getId());
	        		binds.remove(BICOptions.keycol2_name.getId());
					binds.remove(BICOptions.keycol2_value.getId());
					binds.remove(BICOptions.keycol3_name.getId());
	        		binds.remove(BICOptions.keycol3_value.getId());
				}
			}


			// When neither the private key nor the wallet is used, the signature is supplied
			// directly, and pdb_guid is refused with UNSUPPORTED_OPTION_PDB_GUID.
			if(parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") &&
			parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
				if(!binds.get(BICOptions.pdb_guid.getId()).equals("")) {
					throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION_PDB_GUID"), BICOptions.pdb_guid.getName() ,model.getCommand().getSql().toLowerCase().trim(),BICOptions.private_key_for_signature.getName()));
				}
			} else {
				// Path and alias values are copied into locals before their entries are removed.
				// getBytForRowSigExtension receives binds without them.
				if(!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
					walletPath = (String) binds.get(BICOptions.wallet_path.getId());
					pvtKeyAlias = (String) binds.get(BICOptions.wallet_private_key_alias.getId());
				}
				if(!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) {
					privateKeyPath = (String) binds.get(BICOptions.private_key_for_signature.getId());
				}
				binds.remove(BICOptions.private_key_for_signature.getId());
				binds.remove(BICOptions.wallet_path.getId());
				binds.remove(BICOptions.wallet_private_key_alias.getId());
				// The call can update entries of this same map, such as a pdb_guid turned into RAW
				// or an empty row_data_bytes turned into a Blob. It returns null if its lock was
				// not obtained.
				signatureBytes = getBytForRowSigExtension(model, parsedCommand, binds);
				// Only the private key route needs the bytes on disk. They are written to a
				// uniquely named .dat file that generateSignatureForSignRow reads and that finally
				// deletes. The wallet route uses the Blob directly.
				if(signatureBytes != null && !parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) {
					signatureBytesFileName = BICStubs.generateUniqueName("sigBytes")+".dat";
					BICStubs.writeSignatureBytesToFile(signatureBytes, signatureBytesFileName);
				}
			}
			// Repeated outside the else branch so these entries also leave binds when the
			// signature was supplied directly.
			binds.remove(BICOptions.private_key_for_signature.getId());
			binds.remove(BICOptions.wallet_path.getId());
			binds.remove(BICOptions.wallet_private_key_alias.getId());
			// The try covers everything from here to execution, so the temporary files created
			// above are deleted in finally whether signing succeeds or fails.
			try {
			
				// These entries were only for fetching the bytes to sign. The signing query takes
				// a different parameter list, so they are removed before the second collection.
				binds.remove(BICOptions.data_format_hash.getId());
				binds.remove(BICOptions.row_data_bytes.getId());
				binds.remove(BICOptions.signature_type_sign.getId());
				binds.remove(BICOptions.pdb_guid.getId());
				// On releases before 23 the key-column entries were already removed, so is23KC can
				// be true only on release 23 and later. Removing them here and adding them back to
				// InVar below puts them after the signing inputs in bind order.
				if(binds.containsKey(BICOptions.keycol1_name.getId()) && binds.containsKey(BICOptions.keycol1_value.getId())) {
					is23KC = true;
					binds.remove(BICOptions.keycol1_name.getId());
					binds.remove(BICOptions.keycol1_value.getId());
					binds.remove(BICOptions.keycol2_name.getId());
					binds.remove(BICOptions.keycol2_value.getId());
					binds.remove(BICOptions.keycol3_name.getId());
					binds.remove(BICOptions.keycol3_value.getId());
				}
				
				// InVar is reused for the second collection. collectOptionValue gets the trimmed
				// binds and returns the map used for the signing call.
				InVar.clear();
	            InVar.add(BICOptions.row_hash.getId());
	            InVar.add(BICOptions.signature.getId());
	            InVar.add(BICOptions.signature_file.getId());
				InVar.add(BICOptions.cert_guid_req.getId());
				InVar.add(BICOptions.algorithm_req.getId());
				if(is23KC) {
					InVar.add(BICOptions.keycol1_name.getId());
					InVar.add(BICOptions.keycol1_value.getId());
					InVar.add(BICOptions.keycol2_name.getId());
					InVar.add(BICOptions.keycol2_value.getId());
					InVar.add(BICOptions.keycol3_name.getId());
					InVar.add(BICOptions.keycol3_value.getId());
				}

				binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, null, null);
				// One algorithm choice feeds three places: a digest name for key-file signing, a
				// signature algorithm name for the wallet, and a package constant formatted into
				// the query. An unknown name throws INVALID_ALGORITHM here, unlike the digest
				// methods, which pass unknown names through.
				if(binds.containsKey(BICOptions.algorithm_req.getId())) {
					String algoEntry = (String) binds.get(BICOptions.algorithm_req.getId());
					if(algoEntry.equalsIgnoreCase("RSA_SHA2_512")) {
						signatureAlgo = "sha512";
						walletSignatureAlgo = "SHA512withRSA";
						tempMap.put(BICOptions.algorithm_req.getId(), "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_512");
					} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_256")) {
						signatureAlgo = "sha256";
						walletSignatureAlgo = "SHA256withRSA";
						tempMap.put(BICOptions.algorithm_req.getId(), "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_256");
					} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_384")) {
						signatureAlgo = "sha384";
						walletSignatureAlgo = "SHA384withRSA";
						tempMap.put(BICOptions.algorithm_req.getId(), "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_384");
					} else {
					throw new BICException(String.format(Messages.getString("BICEXP.INVALID_ALGORITHM"),algoEntry,model.getCommand().getSql().toLowerCase()));
					}
					binds.remove(BICOptions.algorithm_req.getId());
				}

				// The delegate flag exists only on release 23 and later, so older templates get
				// one format argument. Example on release 23: RSA_SHA2_384 with DELEGATE gives the
				// SIGN_ALGO_RSA_SHA2_384 constant, then "true".
				if(model.getDbMajorVersion() >= 23) {
					if(signature_type_sign.equalsIgnoreCase("DELEGATE")) {
						tempMap.put(BICOptions.delegate_flag.getId(), Boolean.TRUE.toString());
					} else {
						tempMap.put(BICOptions.delegate_flag.getId(), Boolean.FALSE.toString());
					}
				}

				String querySign;
				if(is23KC) {
					querySign = BICStubs.getQuery("SIGN_ROW_SPECIFIED_BY_KEY_COLUMNS", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml");
				} else {
					querySign = BICStubs.getQuery("SIGN_ROW", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueries.xml");
				}
					
					// tempMap is a LinkedHashMap, so the algorithm constant always precedes the
					// delegate flag in the format arguments. If no algorithm option was collected,
					// the flag moves to the first position.
					if(querySign != null) {
						querySign = String.format(querySign, new ArrayList<Object>(tempMap.values()).toArray());
					}
				
				// A supplied row hash in hex is bound as RAW. An empty one is left as it is.
				if(!binds.get(BICOptions.row_hash.getId()).equals("")) {
					binds.put(BICOptions.row_hash.getId(),BICStubs.hexToRaw((String)binds.get(BICOptions.row_hash.getId())));
				}

				// Exactly one source survives the checks above. It becomes a RAW in its own slot,
				// and the other signature entry is removed so only one signature parameter is
				// bound.
				if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("")) {
					RAW signatureInput = BICStubs.binaryFileToRaw((String)binds.get(BICOptions.signature_file.getId()), BICOptions.signature_file.getName());
					binds.put(BICOptions.signature_file.getId(), signatureInput);
					binds.remove(BICOptions.signature.getId());
				} else if(!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("")) {
					RAW signatureInput = BICStubs.hexToRaw((String)binds.get(BICOptions.signature.getId()));
					binds.put(BICOptions.signature.getId(), signatureInput);
					binds.remove(BICOptions.signature_file.getId());
				} else if(!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) {
					// The returned file name is kept so finally can delete the generated signature
					// file after its contents are read into a RAW.
					generatedsignatureFileName = BICStubs.generateSignatureForSignRow(signatureAlgo, privateKeyPath, signatureBytesFileName);
					binds.put(BICOptions.signature.getId(),BICStubs.signatureFileToRaw(generatedsignatureFileName));
					binds.remove(BICOptions.signature_file.getId());
				} else {
					String walletPassword = (String)parsedCommand.getOptionValue(BICOptions.wallet_password.getId());
					String prvtKeyPassword = (String)parsedCommand.getOptionValue(BICOptions.wallet_private_key_password.getId());
					String certificateId = (String) binds.get(BICOptions.cert_guid_req.getId());

					RAW signatureInput;
					// Empty passwords are passed as null, which gives four combinations of wallet
					// password and key password.
					if(walletPassword.equals("") && prvtKeyPassword.equals("")) {
						signatureInput = BICStubs.generateSignatureUsingWallet(model,walletPath,null,null,pvtKeyAlias,certificateId, signatureBytes,walletSignatureAlgo);
					} else if(walletPassword.equals("") && !prvtKeyPassword.equals("")) {
						signatureInput = BICStubs.generateSignatureUsingWallet(model,walletPath,null,prvtKeyPassword.toCharArray(),pvtKeyAlias,certificateId, signatureBytes,walletSignatureAlgo);
					} else if(!walletPassword.equals("") && prvtKeyPassword.equals("")) {
						signatureInput = BICStubs.generateSignatureUsingWallet(model,walletPath,walletPassword.toCharArray(),null,pvtKeyAlias,certificateId, signatureBytes,walletSignatureAlgo);
					} else {
						signatureInput = BICStubs.generateSignatureUsingWallet(model,walletPath,walletPassword.toCharArray(),prvtKeyPassword.toCharArray(),pvtKeyAlias,certificateId, signatureBytes,walletSignatureAlgo);
					}
					binds.put(BICOptions.signature.getId(),signatureInput);
					binds.remove(BICOptions.signature_file.getId());
					
					// After signing, the local copies are dropped and both password options are
					// cleared in parsedCommand, so the secrets are no longer held in the command's
					// option values.
					walletPassword = null;
					prvtKeyPassword = null;
					parsedCommand.clearOptionValue(BICOptions.wallet_private_key_password.getId());
					parsedCommand.clearOptionValue(BICOptions.wallet_password.getId());
				}
                // The signing statement runs through DBUtil.execute without LockManager. Errors
                // are not thrown by that call and are read back from getLastException.
                DBUtil dBUtil = DBUtil.getInstance(model.getConnection());
                dBUtil.execute(querySign, new ArrayList<Object>(binds.values()));
                SQLException e = dBUtil.getLastException();
				if(e != null) {
					
					throw new BICException(String.format(e.getMessage()));
				}
				model.getContext().writeln("Command executed successfully.");
				// Key-column input chooses the message that lists the key columns. Otherwise the
				// instance, chain and sequence ids read from binds are shown.
				if(isUserKC) {
					model.getContext().writeln("Successfully signed row identified by key columns " + BICStubs.whereClauseForKC(parsedCommand) + " in table '" + binds.get(BICOptions.schema.getId()) + "." + binds.get(BICOptions.tableName_immutable_req.getId())+"'.");
				} else {
					model.getContext().writeln("Successfully signed row at instance id '" + binds.get(BICOptions.instance_id.getId()) + "',  chain id '" + 
						binds.get(BICOptions.chain_id.getId()) + "' and  sequence id '" + binds.get(BICOptions.sequence_id.getId()) + "' in table '"
						+ binds.get(BICOptions.schema.getId()) + "." + binds.get(BICOptions.tableName_immutable_req.getId())+"'.");
				}
			} finally {
				// Deletion runs on success and failure. If a file cannot be deleted, the
				// BICException thrown here replaces any exception already leaving the try block,
				// as Java does for exceptions thrown from finally.
				ArrayList<String> errors = new ArrayList<String>();
				if(signatureBytesFileName != null) {
					File file = new File(signatureBytesFileName);
					if(file.exists()) {
						if (!file.delete()) {
				            errors.add(String.format(Messages.getString("BICEXP.FILE_DELETION_ERROR")));
				        }
					}
				}
				if(generatedsignatureFileName != null) {
					File file = new File(generatedsignatureFileName);
					if(file.exists()) {
						if (!file.delete()) {
				            errors.add(String.format(Messages.getString("BICEXP.FILE_DELETION_ERROR")));
				        }
					}
				}				
			
				if(errors.size() != 0) {
	                throw new BICException(errors.toArray(new String[0]));
	            }
			}
	    }

	    /**
	     * Fetches the bytes a row signature is computed over, for a row chosen by position or key
	     * columns, and writes them to row_data_file when that output was requested. The version
	     * checks and query choice are done in getBytForRowSigExtension.
	     */
	    public static void getBytForRowSig(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {
	    
	        LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
	        LinkedHashSet<Id> InVar = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutFiles = new LinkedHashSet<>();
	        
	        InVar.add(BICOptions.tableName_blockchain_req.getId());
	        InVar.add(BICOptions.instance_id.getId());
	        InVar.add(BICOptions.chain_id.getId());
	        InVar.add(BICOptions.sequence_id.getId());
	        InVar.add(BICOptions.data_format_hash.getId());
	        InVar.add(BICOptions.row_data_bytes.getId());
	        OutFiles.add(BICOptions.row_data_file.getId());
	        InVar.add(BICOptions.keycol1_name.getId());
	        InVar.add(BICOptions.keycol1_value.getId());
	        InVar.add(BICOptions.keycol2_name.getId());
	        InVar.add(BICOptions.keycol2_value.getId());
	        InVar.add(BICOptions.keycol3_name.getId());
	        InVar.add(BICOptions.keycol3_value.getId());
	        InVar.add(BICOptions.pdb_guid.getId());
	        // signature_type is collected here, but signRow collects signature_type_sign.
	        // getBytForRowSigExtension reads signature_type on releases before 23.
	        InVar.add(BICOptions.signature_type.getId());

	        binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, null, OutFiles);
	        binds = BICStubs.positionOrKeyCol(binds, parsedCommand, model.getDbMajorVersion());

			
					
			// A null result means the lock was not obtained. Nothing is printed and no file is
			// written in that case.
			Blob signatureBytes = getBytForRowSigExtension(model, parsedCommand, binds);

			if(signatureBytes != null) {
				model.getContext().writeln("Command executed successfully.");

				if(BICStubs.outputBindsAndFiles.get(BICOptions.row_data_file.getId()) != null) {
					BICStubs.writeBlobToFile(signatureBytes, BICStubs.outputBindsAndFiles.get(BICOptions.row_data_file.getId()), BICOptions.row_data_file.getName());
				}
			}

	    }
		
		/**
		 * Shared by getBytForRowSig, signRow and signRowWithCountersignature. It chooses the
		 * version and key-column variant of the bytes-for-signature query, runs it under the
		 * connection lock and returns the BLOB. It returns null when LockManager.lock fails.
		 */
		public static Blob getBytForRowSigExtension(BICModel model, ParsedCommand parsedCommand,LinkedHashMap<Id,Object> binds) throws BICException, SQLException{
			String query;
			if(model.getDbMajorVersion() >= 23)
			{
				// Release 23 and later bind pdb_guid as RAW when given. A key-column query comes
				// from the second XML file when keycol1 name and value are both present.
				if(!binds.get(BICOptions.pdb_guid.getId()).equals("")) {
					binds.put(BICOptions.pdb_guid.getId(), BICStubs.hexToRaw((String)binds.get(BICOptions.pdb_guid.getId())));
				}
				if(binds.containsKey(BICOptions.keycol1_name.getId()) && binds.containsKey(BICOptions.keycol1_value.getId())) {
					query = BICStubs.getQuery("GET_BYTES_FOR_ROW_SIGNATURE_SPECIFIED_BY_KEY_COLUMNS", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml");
				} else {
					query = BICStubs.getQuery("GET_BYTES_FOR_ROW_SIGNATURE", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueries.xml");
				}

			}
			else
			{
				if(!binds.get(BICOptions.pdb_guid.getId()).equals("")) {
					throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.pdb_guid.getName() ,model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
				}
				// Before release 23 a non-default signature type is refused, and so is an explicit
				// -type with the quoted default value in the raw command text.
				if(!binds.get(BICOptions.signature_type.getId()).equals(BICOptions.SIGNATURE_TYPE_DEFAULT) || model.getCommand().getSql().contains(" -type \"" +BICOptions.SIGNATURE_TYPE_DEFAULT+"\"")){
		       		throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION"), BICOptions.signature_type.getName(), model.getCommand().getSql().toLowerCase().trim(), model.getDbVersion()));
				}
				// signature_type and pdb_guid are removed so the older query gets neither. On
				// release 23 they stay and are bound by position.
				binds.remove(BICOptions.signature_type.getId());
				binds.remove(BICOptions.pdb_guid.getId());
				if(binds.containsKey(BICOptions.keycol1_name.getId()) && binds.containsKey(BICOptions.keycol1_value.getId())) {
					// Reassigning the parameter changes only this method's reference. The caller's
					// binds variable still points to the map it passed in.
					binds = BICStubs.findPosition(binds, model, parsedCommand);
					binds.remove(BICOptions.keycol1_name.getId());
	        		binds.remove(BICOptions.keycol1_value.getId());
	        		binds.remove(BICOptions.keycol2_name.getId());
					binds.remove(BICOptions.keycol2_value.getId());
					binds.remove(BICOptions.keycol3_name.getId());
	        		binds.remove(BICOptions.keycol3_value.getId());
				}
				query = BICStubs.getQuery("GET_BYTES_FOR_ROW_SIGNATURE", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/blockchainQueries.xml");

			}
	        
	        // An empty row_data_bytes becomes a fresh Blob so the parameter is bound as a LOB.
	        // With a single map this entry is visible to the caller.
	        if(binds.get(BICOptions.row_data_bytes.getId()).equals("")) {
	            try {
	                binds.put(BICOptions.row_data_bytes.getId(), model.getConnection().createBlob());
	            } catch(SQLException e) {
	                throw new BICException(String.format(e.getMessage()));
	            }
	        }
	        OracleCallableStatement returnStatement = null; 
	        
			Blob signatureBytes = null;
	        if(LockManager.lock(model.getConnection())) {
	            try {
	                returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
	                // The single BLOB output follows the n inputs at n+1.
	                returnStatement.registerOutParameter(binds.size()+1, OracleType.BLOB);
	                returnStatement.executeUpdate();
	                
	                signatureBytes = returnStatement.getBLOB(binds.size()+1);
	            } catch (SQLException e) {
	                
	                throw new BICException(String.format(e.getMessage()));
	            } finally {
	                
	                if (returnStatement != null){ 
	                    returnStatement.close();
	                }
	                
	                LockManager.unlock(model.getConnection());
	            }
	        }
			return signatureBytes;
	    }

	    /**
	     * Countersigns one row on release 23 or later, picking it by position or key columns. It
	     * outputs the countersigned bytes to a file when requested and fills the countersignature
	     * and countersignature certificate GUID bind variables. Older releases get
	     * UNSUPPORTED_DB_VERSION before any option is collected.
	     */
	    public static void countersignRow(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {
	        boolean isKC = Boolean.FALSE;
	        
	        LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
	        LinkedHashSet<Id> InVar = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutBinds = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutFiles = new LinkedHashSet<>();
	        
	        InVar.add(BICOptions.tableName_blockchain_req.getId());
	        InVar.add(BICOptions.instance_id.getId());
	        InVar.add(BICOptions.chain_id.getId());
	        InVar.add(BICOptions.sequence_id.getId());
	        InVar.add(BICOptions.keycol1_name.getId());
	        InVar.add(BICOptions.keycol1_value.getId());
	        InVar.add(BICOptions.keycol2_name.getId());
	        InVar.add(BICOptions.keycol2_value.getId());
	        InVar.add(BICOptions.keycol3_name.getId());
	        InVar.add(BICOptions.keycol3_value.getId());
	        InVar.add(BICOptions.countersignature_algo.getId());
	        InVar.add(BICOptions.countersignature_signed_bytes.getId());
	        OutFiles.add(BICOptions.countersign_bytes_file.getId());
	        OutBinds.add(BICOptions.countersignature.getId());
	        OutBinds.add(BICOptions.countersignature_cert_guid.getId());
			InVar.add(BICOptions.countersignature_content_version.getId());

	        if(model.getDbMajorVersion() >= 23) {
	        		binds = BICStubs.collectOptionValue(model,parsedCommand,binds,InVar,OutBinds,OutFiles);
					binds = BICStubs.positionOrKeyCol(binds, parsedCommand, model.getDbMajorVersion());
	        		String query;
	        	
					// Key columns, both keycol1 entries present, select the key-column countersign
					// query. isKC only chooses the message wording.
					if(binds.containsKey(BICOptions.keycol1_name.getId()) && binds.containsKey(BICOptions.keycol1_value.getId())) {
						isKC = true;
						query = BICStubs.getQuery("COUNTERSIGN_ROW_SPECIFIED_BY_KEY_COLUMNS", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml");
			
					} else {
						query = BICStubs.getQuery("COUNTERSIGN_ROW", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml"); //For without Key columns
			
					}
	        		// With no signed bytes supplied, an empty connection Blob is bound in their
	        		// place.
	        		if(binds.get(BICOptions.countersignature_signed_bytes.getId()).equals("")) {
	            		try {
	                		binds.put(BICOptions.countersignature_signed_bytes.getId(), model.getConnection().createBlob());
	            		} catch(SQLException e) {
	                		throw new BICException(String.format(e.getMessage()));
	            		}
	        		}

					String algoVal = null;
				
	        		// Known algorithm names map to dbms_blockchain_table constants, and unknown
	        		// names pass through verbatim. An absent option leaves algoVal null.
	        		if(binds.containsKey(BICOptions.countersignature_algo.getId())) {
	            		String algoEntry = (String) binds.get(BICOptions.countersignature_algo.getId());
	            		if(algoEntry.equalsIgnoreCase("RSA_SHA2_512")) {
	                		algoVal = "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_512";
	            		} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_256")) {
	                		algoVal = "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_256";
	            		} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_384")) {
	                		algoVal = "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_384";
	            		} else {
	                		algoVal = algoEntry;
	            		}
	            		binds.remove(BICOptions.countersignature_algo.getId());
	        		}

					String contentVersion;
					// A value that already starts with a single quote is used as given. Otherwise
					// it is wrapped. Example: 1 becomes '1', while 'v1' stays 'v1'.
					if(binds.get(BICOptions.countersignature_content_version.getId()).toString().charAt(0) == '\'') {
						contentVersion = binds.get(BICOptions.countersignature_content_version.getId()).toString();
					}else {
					contentVersion = "'"+binds.get(BICOptions.countersignature_content_version.getId())+"'";
					}
					// The content version travels in the query text, so it leaves binds before the
					// values are bound.
					binds.remove(BICOptions.countersignature_content_version.getId());

					if(query != null) {
						// Format arguments, in order: the algorithm constant, then the quoted
						// content version.
						query = String.format(query, algoVal, contentVersion);
					}
	        		OracleCallableStatement returnStatement = null;
                        
	        		if(LockManager.lock(model.getConnection())) {
	            		try {
	                		returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
	                		// Outputs after the n inputs: n+1 countersigned bytes BLOB, n+2
	                		// countersignature RAW, n+3 certificate GUID RAW.
	                		returnStatement.registerOutParameter(binds.size()+1, OracleType.BLOB);
	                		returnStatement.registerOutParameter(binds.size()+2, OracleType.RAW);
	                		returnStatement.registerOutParameter(binds.size()+3, OracleType.RAW);
	                		returnStatement.executeUpdate();
	                
	                		
	                		Blob countersignatureSignedBytes = returnStatement.getBLOB(binds.size()+1);
	                
	                		RAW countersignature = returnStatement.getRAW(binds.size()+2);
	                
	                		RAW countersignature_cert_id = returnStatement.getRAW(binds.size()+3);
	                
	                		model.getContext().writeln("Command executed successfully.");
							if(isKC) {
								model.getContext().writeln("Successfully countersigned row identified by key columns " + BICStubs.whereClauseForKC(parsedCommand) + " in table '" + binds.get(BICOptions.schema.getId()) + "." + binds.get(BICOptions.tableName_immutable_req.getId())+"'.");
							} else {
								model.getContext().writeln("Successfully countersigned row at instance id '" + binds.get(BICOptions.instance_id.getId()) + "',  chain id '" + 
									binds.get(BICOptions.chain_id.getId()) + "' and  sequence id '" + binds.get(BICOptions.sequence_id.getId()) + "' in table '"
									+ binds.get(BICOptions.schema.getId()) + "." + binds.get(BICOptions.tableName_immutable_req.getId())+"'.");
							}
	                		if(BICStubs.outputBindsAndFiles.get(BICOptions.countersign_bytes_file.getId()) != null) {
	                    		BICStubs.writeBlobToFile(countersignatureSignedBytes, BICStubs.outputBindsAndFiles.get(BICOptions.countersign_bytes_file.getId()), BICOptions.countersign_bytes_file.getName());
	                		}
	                		// Both RAW outputs are stored as strings through stringValue in their
	                		// bind variables.
	                		BICStubs.populateBindVariableStringValue(model, BICOptions.countersignature, countersignature.stringValue());
	                		BICStubs.populateBindVariableStringValue(model, BICOptions.countersignature_cert_guid, countersignature_cert_id.stringValue());
	            		} catch (SQLException e) {
	                
	                		throw new BICException(String.format(e.getMessage()));
	            		} finally {
	                
	                		if (returnStatement != null){ 
	                    		returnStatement.close();
	                		}
	                
	                		LockManager.unlock(model.getConnection());
	            		}
	        		}
	        } else {
	            throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_DB_VERSION"), "COUNTERSIGN_ROW' or 'countersign", model.getDbVersion()));
	        }
	    }

	    /**
	     * Signs and countersigns one row in a single call on release 23 or later. It validates the
	     * signature source like signRow and fetches bytes to sign when a private key or wallet is
	     * used. It then collects signing and countersignature options together and formats the
	     * algorithm, delegate flag, countersignature algorithm and content version into the query.
	     * Finally it runs the query under the connection lock and deletes temporary files in
	     * finally.
	     */
	    public static void signRowWithCountersignature(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {
	        boolean isKC = Boolean.FALSE;
	        
	        LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
	        LinkedHashSet<Id> InVar = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutBinds = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutFiles = new LinkedHashSet<>();
	        
	        InVar.add(BICOptions.tableName_blockchain_req.getId());
	        InVar.add(BICOptions.instance_id.getId());
	        InVar.add(BICOptions.chain_id.getId());
	        InVar.add(BICOptions.sequence_id.getId());
			InVar.add(BICOptions.data_format_hash.getId());
	        InVar.add(BICOptions.row_data_bytes.getId());
			InVar.add(BICOptions.keycol1_name.getId());
	        InVar.add(BICOptions.keycol1_value.getId());
	        InVar.add(BICOptions.keycol2_name.getId());
	        InVar.add(BICOptions.keycol2_value.getId());
			InVar.add(BICOptions.keycol3_name.getId());
	        InVar.add(BICOptions.keycol3_value.getId());
			InVar.add(BICOptions.pdb_guid.getId());
			InVar.add(BICOptions.signature_type_sign_23C.getId());
			InVar.add(BICOptions.private_key_for_signature.getId());
			InVar.add(BICOptions.wallet_path.getId());
			InVar.add(BICOptions.wallet_private_key_alias.getId());

    	

	        // Everything is gated on release 23. That is why there is no position conversion here,
	        // and why key columns found in binds stay for the signing query.
	        if(model.getDbMajorVersion() >= 23) {
			
		        binds = BICStubs.collectOptionValue(model,parsedCommand,binds,InVar,null,null);
				binds = BICStubs.positionOrKeyCol(binds, parsedCommand, model.getDbMajorVersion());
				String signatureAlgo = null;
				String walletSignatureAlgo = null;
				String privateKeyPath = null;
				String signatureBytesFileName = null;
				String generatedsignatureFileName = null;
				String walletPath = null;
				Blob signatureBytes = null;
				String pvtKeyAlias = null;

				LinkedHashMap<Id,String> tempMap = new LinkedHashMap<Id,String>();
				String signature_type_sign = (String)binds.get(BICOptions.signature_type_sign_23C.getId());

				// Validation sits inside the try as well. The finally block then runs even for
				// early option errors, when no temporary file names are set yet.
				try {
					if(parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
						parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") &&
						parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") &&
						parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")
					) {
						throw new BICException(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"), BICOptions.signature_file.getName()+"' or '"+BICOptions.signature.getName()+"' or '"+BICOptions.private_key_for_signature.getName()+"' or '"+BICOptions.wallet_path.getName()));
					}

					if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
						!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") && 
						!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && 
						!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")
					) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS_4"), BICOptions.signature.getName(), BICOptions.signature_file.getName(), BICOptions.private_key_for_signature.getName(), BICOptions.wallet_path.getName()));
					}
					if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
						!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") && 
						!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && 
						parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")
					) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS"), BICOptions.signature.getName(), BICOptions.signature_file.getName(), BICOptions.private_key_for_signature.getName()));
					}
					if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
						parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") && 
						!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && 
						!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("") 
					) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS"), BICOptions.signature_file.getName(), BICOptions.private_key_for_signature.getName(), BICOptions.wallet_path.getName()));
					}
					if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
					!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") && 
					parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && 
					!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("") 
					) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS"), BICOptions.signature.getName(), BICOptions.signature_file.getName(), BICOptions.wallet_path.getName()));
					}

					if(parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && 
						!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") &&
						!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") &&
						!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")
					) 
						{
							throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTIONS"), BICOptions.signature.getName(), BICOptions.private_key_for_signature.getName(), BICOptions.wallet_path.getName()));
						}

					if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("")) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.signature.getName(), BICOptions.signature_file.getName()));
					}

					if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.private_key_for_signature.getName(), BICOptions.signature_file.getName()));
					}

					if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.wallet_path.getName(), BICOptions.signature_file.getName()));
					}

					if(!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("")) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.private_key_for_signature.getName(), BICOptions.signature.getName()));
					}

					if(!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("")) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.wallet_path.getName(), BICOptions.signature.getName()));
					}

					if(!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") && !parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
						throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.private_key_for_signature.getName(), BICOptions.wallet_path.getName()));
					}
					
					// Refuses a direct signature, a signature file or a private key together with
					// any of the three wallet-only options. It has the same effect as the longer
					// check in signRow.
					if(((!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("") ||
						!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("") ||
						!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) &&
						(
						!parsedCommand.getOptionValue(BICOptions.wallet_password.getId()).equals("") ||
						!parsedCommand.getOptionValue(BICOptions.wallet_private_key_password.getId()).equals("") ||
						!parsedCommand.getOptionValue(BICOptions.wallet_private_key_alias.getId()).equals("")))){
							throw new BICException((Messages.getString("BICEXP.WALLET_PARAMS_ERROR")));
					}
			

					// When the signature is supplied directly, pdb_guid is refused. Otherwise the
					// private key or wallet details are copied out before the bytes to sign are
					// fetched.
					if(parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("") &&
					parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
						if(!binds.get(BICOptions.pdb_guid.getId()).equals("")) {
							throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_OPTION_PDB_GUID"), BICOptions.pdb_guid.getName() ,model.getCommand().getSql().toLowerCase().trim(),BICOptions.private_key_for_signature.getName()));
						}
					}
					else{
						if(!parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
							walletPath = (String) binds.get(BICOptions.wallet_path.getId());
							pvtKeyAlias = (String) binds.get(BICOptions.wallet_private_key_alias.getId());
					
						}
						if(!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) {
							privateKeyPath = (String) binds.get(BICOptions.private_key_for_signature.getId());
						}
						binds.remove(BICOptions.private_key_for_signature.getId());
						binds.remove(BICOptions.wallet_path.getId());
						binds.remove(BICOptions.wallet_private_key_alias.getId());
						// The fetch uses the first-stage binds. It can update entries such as
						// pdb_guid and row_data_bytes in this map before they are stripped below.
						signatureBytes = getBytForRowSigExtension(model, parsedCommand, binds);
						if(signatureBytes != null && !parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) {
							signatureBytesFileName = BICStubs.generateUniqueName("sigBytes")+".dat";
							BICStubs.writeSignatureBytesToFile(signatureBytes, signatureBytesFileName);
						}
					}
					// The first-stage entries are removed so that the second collection appends
					// only the signing and countersignature inputs.
					binds.remove(BICOptions.private_key_for_signature.getId());
					binds.remove(BICOptions.wallet_path.getId());
					binds.remove(BICOptions.wallet_private_key_alias.getId());
					binds.remove(BICOptions.data_format_hash.getId());
					binds.remove(BICOptions.row_data_bytes.getId());
					binds.remove(BICOptions.signature_type_sign_23C.getId());
					binds.remove(BICOptions.pdb_guid.getId());
				
					// Key-column entries are removed here and added to InVar again below, which
					// places them after row_hash, the signatures, the certificate GUID and the
					// algorithm in bind order.
					if(binds.containsKey(BICOptions.keycol1_name.getId()) && binds.containsKey(BICOptions.keycol1_value.getId())) {
						isKC = true;
						binds.remove(BICOptions.keycol1_name.getId());
						binds.remove(BICOptions.keycol1_value.getId());
						binds.remove(BICOptions.keycol2_name.getId());
						binds.remove(BICOptions.keycol2_value.getId());
						binds.remove(BICOptions.keycol3_name.getId());
						binds.remove(BICOptions.keycol3_value.getId());
					}

					InVar.clear();
					InVar.add(BICOptions.row_hash.getId());
					InVar.add(BICOptions.signature.getId());
					InVar.add(BICOptions.signature_file.getId());
					InVar.add(BICOptions.cert_guid_req.getId());
					InVar.add(BICOptions.algorithm_req.getId());
					if(isKC) {
						InVar.add(BICOptions.keycol1_name.getId());
						InVar.add(BICOptions.keycol1_value.getId());
						InVar.add(BICOptions.keycol2_name.getId());
						InVar.add(BICOptions.keycol2_value.getId());
						InVar.add(BICOptions.keycol3_name.getId());
						InVar.add(BICOptions.keycol3_value.getId());
					}
					// Countersignature inputs and outputs join the same collection, so one
					// statement carries both signing and countersigning values.
					InVar.add(BICOptions.countersignature_algo.getId());
					InVar.add(BICOptions.countersignature_signed_bytes.getId());
					OutFiles.add(BICOptions.countersign_bytes_file.getId());
					OutBinds.add(BICOptions.countersignature.getId());
					OutBinds.add(BICOptions.countersignature_cert_guid.getId());
					InVar.add(BICOptions.countersignature_content_version.getId());

					binds = BICStubs.collectOptionValue(model,parsedCommand,binds,InVar,OutBinds,OutFiles);

					
						// An unknown signing algorithm throws INVALID_ALGORITHM. The three known
						// names also set the digest and wallet algorithm names used for generated
						// signatures.
						if(binds.containsKey(BICOptions.algorithm_req.getId())) {
							String algoEntry = (String) binds.get(BICOptions.algorithm_req.getId());
							if(algoEntry.equalsIgnoreCase("RSA_SHA2_512")) {
								signatureAlgo = "sha512";
								walletSignatureAlgo = "SHA512withRSA";
								tempMap.put(BICOptions.algorithm_req.getId(), "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_512");
							} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_256")) {
								signatureAlgo = "sha256";
								walletSignatureAlgo = "SHA256withRSA";
								tempMap.put(BICOptions.algorithm_req.getId(), "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_256");
							} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_384")) {
								signatureAlgo = "sha384";
								walletSignatureAlgo = "SHA384withRSA";
								tempMap.put(BICOptions.algorithm_req.getId(), "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_384");
							} else {
								throw new BICException(String.format(Messages.getString("BICEXP.INVALID_ALGORITHM"),algoEntry,model.getCommand().getSql().toLowerCase()));
							}
							binds.remove(BICOptions.algorithm_req.getId());
						}
					// The delegate flag is always added. Any value of signature_type_sign other
					// than DELEGATE, compared ignoring case, gives "false".
					if(signature_type_sign.equalsIgnoreCase("DELEGATE")) {
						tempMap.put(BICOptions.delegate_flag.getId(), Boolean.TRUE.toString());
					} else {
						tempMap.put(BICOptions.delegate_flag.getId(), Boolean.FALSE.toString());
					}

					// Unlike the signing algorithm, an unknown countersignature algorithm passes
					// through verbatim into the query text.
					if(binds.containsKey(BICOptions.countersignature_algo.getId())) {
						String algoEntry = (String) binds.get(BICOptions.countersignature_algo.getId());
						String countersignatureAlgo;
						if(algoEntry.equalsIgnoreCase("RSA_SHA2_512")) {
							countersignatureAlgo = "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_512";
						} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_256")) {
							countersignatureAlgo = "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_256";
						} else if(algoEntry.equalsIgnoreCase("RSA_SHA2_384")) {
							countersignatureAlgo = "dbms_blockchain_table.SIGN_ALGO_RSA_SHA2_384";
						} else {
							countersignatureAlgo = algoEntry;
						}
						tempMap.put(BICOptions.countersignature_algo.getId(), countersignatureAlgo);
						binds.remove(BICOptions.countersignature_algo.getId());
					}


					String contentVersion;
					if(binds.get(BICOptions.countersignature_content_version.getId()).toString().charAt(0) == '\'') {
						contentVersion = binds.get(BICOptions.countersignature_content_version.getId()).toString();
					}else {
					contentVersion = "'"+binds.get(BICOptions.countersignature_content_version.getId())+"'";
					}
					// Format arguments follow tempMap insertion order: signing algorithm, delegate
					// flag, countersignature algorithm, content version. Example: the
					// SIGN_ALGO_RSA_SHA2_256 constant, "false", the SIGN_ALGO_RSA_SHA2_512
					// constant, '1'. An absent algorithm option shifts the later arguments one
					// place left.
					tempMap.put(BICOptions.countersignature_content_version.getId(), contentVersion);
					binds.remove(BICOptions.countersignature_content_version.getId());

					if(binds.get(BICOptions.countersignature_signed_bytes.getId()).equals("")) {
						try {
							binds.put(BICOptions.countersignature_signed_bytes.getId(), model.getConnection().createBlob());
						} catch(SQLException e) {
							throw new BICException(String.format(e.getMessage()));
						}
					}
					String query;
					// A supplied row hash in hex becomes RAW before binding. An empty one is left
					// as an empty string.
					if(!binds.get(BICOptions.row_hash.getId()).equals("")) {
						binds.put(BICOptions.row_hash.getId(),BICStubs.hexToRaw((String)binds.get(BICOptions.row_hash.getId())));
					}
					if(isKC) {
						query = BICStubs.getQuery("SIGN_ROW_SPECIFIED_BY_KEY_COLUMNS_WITH_COUNTERSIGNATURE", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml");
					} else {
						query = BICStubs.getQuery("SIGN_ROW_WITH_COUNTERSIGNATURE", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml");
					}

					if(query != null) {
						query = String.format(query, new ArrayList<Object>(tempMap.values()).toArray());
					}
					

					// The first non-empty source in this order wins: signature file, hex
					// signature, private key, then wallet. The unused signature entry is removed
					// so one signature parameter remains.
					if(!parsedCommand.getOptionValue(BICOptions.signature_file.getId()).equals("")) {
						RAW signatureInput = BICStubs.binaryFileToRaw((String)binds.get(BICOptions.signature_file.getId()), BICOptions.signature_file.getName());
						binds.put(BICOptions.signature_file.getId(), signatureInput);
						binds.remove(BICOptions.signature.getId());
					} else if(!parsedCommand.getOptionValue(BICOptions.signature.getId()).equals("")) {
						RAW signatureInput = BICStubs.hexToRaw((String)binds.get(BICOptions.signature.getId()));
						binds.put(BICOptions.signature.getId(), signatureInput);
						binds.remove(BICOptions.signature_file.getId());
					} else if(!parsedCommand.getOptionValue(BICOptions.private_key_for_signature.getId()).equals("")) {
						generatedsignatureFileName = BICStubs.generateSignatureForSignRow(signatureAlgo, privateKeyPath, signatureBytesFileName);
						binds.put(BICOptions.signature.getId(),BICStubs.signatureFileToRaw(generatedsignatureFileName));
						binds.remove(BICOptions.signature_file.getId());
					} else {
						// Passwords are read from parsedCommand, not from binds, and empty ones
						// are passed as null.
						String walletPassword = (String)parsedCommand.getOptionValue(BICOptions.wallet_password.getId());
						String prvtKeyPassword = (String)parsedCommand.getOptionValue(BICOptions.wallet_private_key_password.getId());
						String certificateId = (String) binds.get(BICOptions.cert_guid_req.getId());

						RAW signatureInput;
						if(walletPassword.equals("") && prvtKeyPassword.equals("")) {
							signatureInput = BICStubs.generateSignatureUsingWallet(model,walletPath,null,null,pvtKeyAlias,certificateId, signatureBytes,walletSignatureAlgo);
						} else if(walletPassword.equals("") && !prvtKeyPassword.equals("")) {
							signatureInput = BICStubs.generateSignatureUsingWallet(model,walletPath,null,prvtKeyPassword.toCharArray(),pvtKeyAlias,certificateId, signatureBytes,walletSignatureAlgo);
						} else if(!walletPassword.equals("") && prvtKeyPassword.equals("")) {
							signatureInput = BICStubs.generateSignatureUsingWallet(model,walletPath,walletPassword.toCharArray(),null,pvtKeyAlias,certificateId, signatureBytes,walletSignatureAlgo);
						} else {
							signatureInput = BICStubs.generateSignatureUsingWallet(model,walletPath,walletPassword.toCharArray(),prvtKeyPassword.toCharArray(),pvtKeyAlias,certificateId, signatureBytes,walletSignatureAlgo);
						}
						binds.put(BICOptions.signature.getId(),signatureInput);
						binds.remove(BICOptions.signature_file.getId());
						
						// After use, both password options are cleared from parsedCommand.
						walletPassword = null;
						prvtKeyPassword = null;
						parsedCommand.clearOptionValue(BICOptions.wallet_private_key_password.getId());
						parsedCommand.clearOptionValue(BICOptions.wallet_password.getId());
					}
					OracleCallableStatement returnStatement = null;
					if(LockManager.lock(model.getConnection())) {
						try {
							returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
							// Outputs after the n inputs: n+1 countersigned bytes BLOB, n+2
							// countersignature RAW, n+3 countersignature certificate GUID RAW.
							returnStatement.registerOutParameter(binds.size()+1, OracleType.BLOB);
							returnStatement.registerOutParameter(binds.size()+2, OracleType.RAW);
							returnStatement.registerOutParameter(binds.size()+3, OracleType.RAW);
							returnStatement.executeUpdate();
			    
							
							Blob countersignatureSignedBytes = returnStatement.getBLOB(binds.size()+1);
			    
							RAW countersignature = returnStatement.getRAW(binds.size()+2);
					 
							RAW countersignature_cert_id = returnStatement.getRAW(binds.size()+3);
					 
							model.getContext().writeln("Command executed successfully.");
							if(isKC) {
								model.getContext().writeln("Successfully signed and countersigned row identified by key columns " + BICStubs.whereClauseForKC(parsedCommand) + " in table '" + binds.get(BICOptions.schema.getId()) + "." + binds.get(BICOptions.tableName_immutable_req.getId())+"'.");
							} else {
								model.getContext().writeln("Successfully signed and countersigned row at instance id '" + binds.get(BICOptions.instance_id.getId()) + "',  chain id '" +
									binds.get(BICOptions.chain_id.getId()) + "' and  sequence id '" + binds.get(BICOptions.sequence_id.getId()) + "' in table '"
									+ binds.get(BICOptions.schema.getId()) + "." + binds.get(BICOptions.tableName_immutable_req.getId())+"'.");
							}
							if(BICStubs.outputBindsAndFiles.get(BICOptions.countersign_bytes_file.getId()) != null) {
								BICStubs.writeBlobToFile(countersignatureSignedBytes, BICStubs.outputBindsAndFiles.get(BICOptions.countersign_bytes_file.getId()), BICOptions.countersign_bytes_file.getName());
							}
							BICStubs.populateBindVariableStringValue(model, BICOptions.countersignature, countersignature.stringValue());
							BICStubs.populateBindVariableStringValue(model, BICOptions.countersignature_cert_guid, countersignature_cert_id.stringValue());
					 
						} catch (SQLException e) {
							
							throw new BICException(String.format(e.getMessage()));
						} finally {
							
							if (returnStatement != null){ 
								returnStatement.close();
							}
							
							LockManager.unlock(model.getConnection());
						}
					}
				} finally {
					
					// The temporary bytes file and the generated signature file are deleted. A
					// failed delete raises FILE_DELETION_ERROR, which replaces any exception
					// already in flight.
					ArrayList<String> errors = new ArrayList<String>();
					if(signatureBytesFileName != null) {
						File file = new File(signatureBytesFileName);
						if(file.exists()) {
							if (!file.delete()) {
								errors.add(String.format(Messages.getString("BICEXP.FILE_DELETION_ERROR")));
							}
						}
					}
					if(generatedsignatureFileName != null) {
						File file = new File(generatedsignatureFileName);
						if(file.exists()) {
							if (!file.delete()) {
								errors.add(String.format(Messages.getString("BICEXP.FILE_DELETION_ERROR")));
							}
						}
					}				
				
					if(errors.size() != 0) {
						throw new BICException(errors.toArray(new String[0]));
					}
				}
			} else {
	            throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_DB_VERSION"), "SIGN_ROW_WITH_COUNTERSIGNATURE' or 'signAndCountersign", model.getDbVersion()));
	        }
	    }

	    /**
	     * Computes a digest over a blockchain table's rows, or over selected rows, on release 23
	     * or later. It returns digest bytes, optional row data bytes, a row index array and the
	     * digest. These go to the requested files and to the digest bind variable, with the row
	     * index written as a JSON array.
	     */
	    public static void getBloDigest(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {
	        
	        LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
	        LinkedHashSet<Id> InVar = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutBinds = new LinkedHashSet<>();
	        LinkedHashSet<Id> OutFiles = new LinkedHashSet<>();
	        
	        InVar.add(BICOptions.tableName_blockchain_req.getId());
	        InVar.add(BICOptions.row_selector_23C.getId());
	        InVar.add(BICOptions.row_selector_file_23C.getId());
	        InVar.add(BICOptions.digest_bytes.getId());
	        InVar.add(BICOptions.row_data_bytes.getId());
	        OutFiles.add(BICOptions.digest_bytes_file.getId());
	        OutBinds.add(BICOptions.digest.getId());
	        OutFiles.add(BICOptions.digest_file.getId());
	        OutFiles.add(BICOptions.row_data_file.getId());
	        OutFiles.add(BICOptions.digest_row_index_file.getId());
	        InVar.add(BICOptions.digest_algorithm.getId());

	        binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, OutBinds, OutFiles);
	        
	        // The version is checked after collectOptionValue has run, so option collection takes
	        // place even on older releases before they are refused.
	        if(model.getDbMajorVersion() < 23) {
	            throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_DB_VERSION"), "GET_DIGEST", model.getDbVersion()));
	        }
	        
            // At least one digest destination, the bind variable or the file, must be requested.
            if(BICStubs.outputBindsAndFiles.get(BICOptions.digest.getId()) == null && BICStubs.outputBindsAndFiles.get(BICOptions.digest_file.getId()) == null) {
	            throw new BICException(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"), BICOptions.digest.getName()+"' or '"+BICOptions.digest_file.getName()));
	        }
            
	        // Shared static flag, set from null tests on the two selector options and read again
	        // after execution to choose the output indexes.
	        BICStubs.isSelectorPresent = (binds.get(BICOptions.row_selector_23C.getId()) != null || binds.get(BICOptions.row_selector_file_23C.getId()) != null);
        
	        String row_selector = "";
		    if(binds.get(BICOptions.row_selector_23C.getId()) != null && binds.get(BICOptions.row_selector_file_23C.getId()) != null) {
		        throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"), BICOptions.row_selector_23C.getName(), BICOptions.row_selector_file_23C.getName()));
		    }
            
            if(binds.get(BICOptions.row_selector_file_23C.getId()) != null) {
		        row_selector = BICStubs.parseStringFromFile((String)binds.get(BICOptions.row_selector_file_23C.getId()), BICOptions.row_selector_file_23C.getName());
		    } else if(binds.get(BICOptions.row_selector_23C.getId()) != null) {
		    	row_selector = (String) binds.get(BICOptions.row_selector_23C.getId());
		    }
            
            // The selector is quoted for literal use in the query text. Example: chain_id = 2
            // becomes 'chain_id = 2'.
            row_selector = "'"+row_selector+"'";
            binds.remove(BICOptions.row_selector_23C.getId());
            binds.remove(BICOptions.row_selector_file_23C.getId());
            
            if(binds.get(BICOptions.digest_bytes.getId()).equals("")) {
                try {
                    binds.put(BICOptions.digest_bytes.getId(), model.getConnection().createBlob()); 
                } catch(SQLException e) {
                    throw new BICException(String.format(e.getMessage()));
                }
            }
    
            // row_data_bytes is bound only for selected rows. Without a selector its entry is
            // removed, so the parameter count matches the all-rows query.
            if(BICStubs.isSelectorPresent) {
	            if(binds.get(BICOptions.row_data_bytes.getId()).equals("")) {
	                try {
	                    binds.put(BICOptions.row_data_bytes.getId(), model.getConnection().createBlob());
	                } catch(SQLException e) {
	                    throw new BICException(String.format(e.getMessage()));
	                }
	            }
	        } else {
	            binds.remove(BICOptions.row_data_bytes.getId());
	        }
 
            
            String algoVal = null;
	        
	        // Maps SHA2_512, SHA2_256 and SHA2_384, ignoring case, to dbms_blockchain_table hash
	        // constants. Other values pass through verbatim, and absence leaves algoVal null.
	        if(binds.containsKey(BICOptions.digest_algorithm.getId())) {
	        	String algoEntry = (String) binds.get(BICOptions.digest_algorithm.getId());
	        	if(algoEntry.equalsIgnoreCase("SHA2_512")) {
	        		algoVal = "dbms_blockchain_table.HASH_ALGO_SHA2_512";
	        	} else if(algoEntry.equalsIgnoreCase("SHA2_256")) {
	        		algoVal = "dbms_blockchain_table.HASH_ALGO_SHA2_256";
	        	} else if(algoEntry.equalsIgnoreCase("SHA2_384")) {
	        		algoVal = "dbms_blockchain_table.HASH_ALGO_SHA2_384";
	        	} else {
	        		algoVal = algoEntry;
	        	}
	        	binds.remove(BICOptions.digest_algorithm.getId());
	        }
            
			String query;
			if(BICStubs.isSelectorPresent) {
		        query = BICStubs.getQuery("GET_DIGEST_FOR_SELECTED_ROWS", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml");
		    } else {
		        query = BICStubs.getQuery("GET_DIGEST", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml");
	
		    }
            
            OracleCallableStatement returnStatement = null;
                                    
	        // With a selector the outputs are n+1 digest bytes BLOB, n+2 row data BLOB, n+3 row
	        // index array and n+4 digest RAW. Without one the row data BLOB is absent and the last
	        // two move down by one.
	        if(BICStubs.isSelectorPresent) {
	            if(query != null) {
					query = String.format(query, row_selector, algoVal);
				}
	            try {		        
	                returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
	                returnStatement.registerOutParameter(binds.size()+1,OracleType.BLOB);
	                returnStatement.registerOutParameter(binds.size()+2,OracleType.BLOB);
	                returnStatement.registerOutParameter(binds.size()+3,java.sql.Types.ARRAY,"SYS.ORABCTAB_ROW_ARRAY_T");
	                returnStatement.registerOutParameter(binds.size()+4, OracleType.RAW);
	            } catch (SQLException e) {
	                
	                throw new BICException(String.format(e.getMessage()));
	            } 
	        } else {
	            if(query != null){
					query = String.format(query, algoVal);
				}
	            try {
	                returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
	                returnStatement.registerOutParameter(binds.size()+1,OracleType.BLOB);
	                returnStatement.registerOutParameter(binds.size()+2,java.sql.Types.ARRAY,"SYS.ORABCTAB_ROW_ARRAY_T");
	                returnStatement.registerOutParameter(binds.size()+3, OracleType.RAW);
	            } catch (SQLException e) {
	                
	                throw new BICException(String.format(e.getMessage()));
	            } 
	        }
            	                
	        if(LockManager.lock(model.getConnection())) {
	            try {
	                returnStatement.executeUpdate();
	                
	                Blob digest_bytes = returnStatement.getBLOB(binds.size()+1);
	                // Without a selector an empty connection Blob stands in for row data, so a
	                // requested row_data_file gets that Blob's content.
	                Blob row_data_bytes = BICStubs.isSelectorPresent?returnStatement.getBLOB(binds.size()+2):model.getConnection().createBlob();
	                ARRAY array = BICStubs.isSelectorPresent?returnStatement.getARRAY(binds.size()+3):returnStatement.getARRAY(binds.size()+2);
	                // Example with 2 inputs: the digest is at index 6 with a selector and at index
	                // 5 without.
	                RAW digest = BICStubs.isSelectorPresent?returnStatement.getRAW(binds.size()+4):returnStatement.getRAW(binds.size()+3);
	                
	                if(BICStubs.outputBindsAndFiles.get(BICOptions.digest_bytes_file.getId()) != null) {
	                    BICStubs.writeBlobToFile(digest_bytes, BICStubs.outputBindsAndFiles.get(BICOptions.digest_bytes_file.getId()),BICOptions.digest_bytes_file.getName());
	                }
	                // The digest bind variable is populated before the optional files are written.
	                BICStubs.populateBindVariableStringValue(model, BICOptions.digest, digest.stringValue());
	                if(BICStubs.outputBindsAndFiles.get(BICOptions.digest_file.getId()) != null) {
	                    BICStubs.writeRAWToFile(digest, BICStubs.outputBindsAndFiles.get(BICOptions.digest_file.getId()), BICOptions.digest_file.getName());
	                }
					if(BICStubs.outputBindsAndFiles.get(BICOptions.row_data_file.getId()) != null) {
	                    BICStubs.writeBlobToFile(row_data_bytes, BICStubs.outputBindsAndFiles.get(BICOptions.row_data_file.getId()), BICOptions.row_data_file.getName());
	                }
					if(BICStubs.outputBindsAndFiles.get(BICOptions.digest_row_index_file.getId()) != null) {
	                    // Each STRUCT row entry becomes one JSON value in the array that is
	                    // written to the row index file.
	                    Object[] arrayElements = (Object[]) ((Array) array).getArray();
						
						JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
						
						for (Object element : arrayElements) {
							jsonArrayBuilder.add(BICStubs.convertOracleSQLStructToJson((STRUCT)element));
						}
						StringWriter stringWriter = new StringWriter();
						try (JsonWriter jsonWriter = Json.createWriter(stringWriter)) {
							jsonWriter.writeArray(jsonArrayBuilder.build());
						}
	                    BICStubs.writeStringToFile(stringWriter.toString(), BICStubs.outputBindsAndFiles.get(BICOptions.digest_row_index_file.getId()),BICOptions.digest_row_index_file.getName());
	                }          
	            } catch (SQLException e) {
	                
	                throw new BICException(String.format(e.getMessage()));
	            } finally {
	                                
	                // No null check is needed, since reaching this block requires a prepared
	                // statement. The lock is released after closing it.
	                returnStatement.close();
	                LockManager.unlock(model.getConnection());
	            }
	        }

			// Printed after the lock block, including when lock returned false and nothing ran.
			model.getContext().writeln("Command executed successfully.");
	    }

		/**
		 * Runs VERIFY_USER_CHAINS on release 23 or later for a table and a user chain, with
		 * optional key column values, a timestamp window, three skip flags and pdb_guid. It prints
		 * and stores the verified row count. Options are collected before the version is checked.
		 */
		public static void verifyUserChains(BICModel model, ParsedCommand parsedCommand) throws BICException, SQLException {
        
			LinkedHashMap<Id,Object> binds = new LinkedHashMap<Id,Object>();
			LinkedHashSet<Id> InVar = new LinkedHashSet<>();
			LinkedHashSet<Id> OutBinds = new LinkedHashSet<>();

			InVar.add(BICOptions.tableName_blockchain_req.getId());
			InVar.add(BICOptions.user_chain_verify.getId());
			OutBinds.add(BICOptions.verified_rows_count.getId());
			InVar.add(BICOptions.keycol1_value_user_chain.getId());
			InVar.add(BICOptions.keycol2_value_user_chain.getId());
			InVar.add(BICOptions.keycol3_value_user_chain.getId());
			InVar.add(BICOptions.low_timestamp.getId());
			InVar.add(BICOptions.high_timestamp.getId());
			InVar.add(BICOptions.skip_user_signature_23C.getId());
			InVar.add(BICOptions.skip_delegate_signature_23C.getId());
			InVar.add(BICOptions.skip_countersignature_23C.getId());	
			InVar.add(BICOptions.pdb_guid_23C.getId());

			binds = BICStubs.collectOptionValue(model, parsedCommand, binds, InVar, OutBinds, null);
        
 			// The shared booleanBinds is cleared before the version check. On older releases the
 			// method then throws without using it.
 			BICStubs.booleanBinds.clear();
			if(model.getDbMajorVersion() >= 23) {
				String query = BICStubs.getQuery("VERIFY_USER_CHAINS", model.getConnection(),"oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml");
				 
				// pdb_guid_23C in hex becomes a RAW in its own slot when given.
				if(!binds.get(BICOptions.pdb_guid_23C.getId()).equals("")) {
					binds.put(BICOptions.pdb_guid_23C.getId(),BICStubs.hexToRaw((String)binds.get(BICOptions.pdb_guid_23C.getId())));
				}
				// The same inverted flags as in verifyRows, but each comparison matches only the
				// exact text "true". Example: skip countersignature true gives "false" as the
				// third argument.
				if(parsedCommand.getOptionValue(BICOptions.skip_user_signature_23C.getId()).toString().equals(Boolean.TRUE.toString())) {
					BICStubs.booleanBinds.put(BICOptions.skip_user_signature_23C.getId(), Boolean.FALSE.toString());
				} else {
					BICStubs.booleanBinds.put(BICOptions.skip_user_signature_23C.getId(), Boolean.TRUE.toString());
				}
		
				if(parsedCommand.getOptionValue(BICOptions.skip_delegate_signature_23C.getId()).toString().equals(Boolean.TRUE.toString())) {
					BICStubs.booleanBinds.put(BICOptions.skip_delegate_signature_23C.getId(), Boolean.FALSE.toString());
				} else {
					BICStubs.booleanBinds.put(BICOptions.skip_delegate_signature_23C.getId(), Boolean.TRUE.toString());
				}
		
				if(parsedCommand.getOptionValue(BICOptions.skip_countersignature_23C.getId()).toString().equals(Boolean.TRUE.toString())) {
					BICStubs.booleanBinds.put(BICOptions.skip_countersignature_23C.getId(), Boolean.FALSE.toString());
				} else {
					BICStubs.booleanBinds.put(BICOptions.skip_countersignature_23C.getId(), Boolean.TRUE.toString());
				}
				if(query != null) {
					query = String.format(query, new ArrayList<Object>(BICStubs.booleanBinds.values()).toArray());
				}
		   
				BICStubs.booleanBinds.clear();
		   
				OracleCallableStatement returnStatement = null; 
					
				if(LockManager.lock(model.getConnection())) {
					try {
						returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
						// One NUMBER output follows the n inputs at n+1.
						returnStatement.registerOutParameter(binds.size()+1,OracleType.NUMBER);
						returnStatement.executeUpdate();
						NUMBER num_of_rows_verified = returnStatement.getNUMBER(binds.size()+1);
						model.getContext().writeln("Command executed successfully.");
						// The schema and table name in the message are read from binds, the same
						// map whose values were bound.
						model.getContext().writeln("Verified " + num_of_rows_verified.stringValue() + " rows from '"+binds.get(BICOptions.schema.getId())+"."+binds.get(BICOptions.tableName_blockchain_req.getId())+"' table.");
						BICStubs.populateBindVariableStringValue(model, BICOptions.verified_rows_count, num_of_rows_verified.stringValue());
					} catch (SQLException e) {
						
						throw new BICException(String.format(e.getMessage()));
					} finally {
						
						if (returnStatement != null){ 
							returnStatement.close();
						}
						
						LockManager.unlock(model.getConnection());
					}
				}
			} else{
	            throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_DB_VERSION"),"VERIFY_USER_CHAINS", model.getDbVersion()));
			}
	        
    	}
}
