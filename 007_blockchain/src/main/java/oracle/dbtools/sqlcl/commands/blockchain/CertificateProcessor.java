/*
 * Runs the certificate subcommands against the database: add a certificate from a file or a
 * wallet, add a copy for a user, drop one by GUID, and list them all. The add, add-copy and drop
 * commands gather option values into an insertion-ordered map with BICStubs.collectOptionValue,
 * fetch SQL text by key from certificateQueries.xml, and bind the map's values by position in that
 * order. addCertificate holds the connection lock around its callable statement and stores the
 * returned GUID in a bind variable. The other statement commands run through DBUtil and turn its
 * last exception into a BICException.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleType;
import oracle.sql.RAW;

public class CertificateProcessor {
	
	/**
	 * Accepts exactly one certificate source, a file or a wallet path; wallet alias and password
	 * are allowed only with the wallet. The certificate GUID comes back as a RAW out parameter
	 * placed after all input binds.
	 */
	public static void addCertificate(BICModel model,ParsedCommand parsedCommand) throws BICException, SQLException {
		// Insertion order matters because the values are later bound by position.
		LinkedHashMap<Id, Object> binds = new LinkedHashMap<>();
		
		// Define InVar, OutBinds and OutFiles sets
        LinkedHashSet<Id> InVar = new LinkedHashSet<>();  
        LinkedHashSet<Id> OutBinds = new LinkedHashSet<>();
        LinkedHashSet<Id> OutFiles = new LinkedHashSet<>();
	        
        InVar.add(BICOptions.cert_file.getId());
		InVar.add(BICOptions.wallet_path.getId());
		InVar.add(BICOptions.wallet_certificate_alias.getId());
	        
		// The GUID is listed as an out bind; after execution it is written to the bind variable
		// through populateBindVariableStringValue.
		OutBinds.add(BICOptions.cert_guid.getId());
		
		binds = BICStubs.collectOptionValue(model,parsedCommand, binds, InVar, OutBinds, OutFiles);
		
		String query = BICStubs.getQuery("add", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/certificateQueries.xml");
		
		// Validation for compulsory option: (FILE)
		if (parsedCommand.getOptionValue(BICOptions.cert_file.getId()) == null
				&& parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
			throw new BICException(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"),
					BICOptions.cert_file.getName() + "' or '" + BICOptions.wallet_path.getName()));
		} else if (parsedCommand.getOptionValue(BICOptions.cert_file.getId()) != null
				&& !parsedCommand.getOptionValue(BICOptions.wallet_path.getId()).equals("")) {
			throw new BICException(String.format(Messages.getString("BICEXP.CONFLICTING_OPTION"),
					BICOptions.cert_file.getName(), BICOptions.wallet_path.getName()));
		} else if (parsedCommand.getOptionValue(BICOptions.cert_file.getId()) != null &&
				(!parsedCommand.getOptionValue(BICOptions.wallet_certificate_alias.getId()).equals("") ||
				!parsedCommand.getOptionValue(BICOptions.wallet_password.getId()).equals(""))) {
				throw new BICException(Messages.getString("BICEXP.WALLET_PARAMS_ONLY_ERROR"));
		} else {
			// load the certificate from the file or from the wallet
			if (binds.get(BICOptions.cert_file.getId()) != null) {
				// Replacing the value under an existing key keeps its position in the
				// LinkedHashMap, so the blob takes the path's bind slot.
				binds.put(BICOptions.cert_file.getId(), BICStubs.parseBlobFromBFile(model, (String) binds.get(BICOptions.cert_file.getId()), BICOptions.cert_file.getName()));
			} else if (binds.get(BICOptions.wallet_path.getId()) != null) {
				String wallet_path = (String) binds.get(BICOptions.wallet_path.getId());
				String wallet_password = (String) parsedCommand.getOptionValue(BICOptions.wallet_password.getId());
				String wallet_certificate_alias = (String) binds.get(BICOptions.wallet_certificate_alias.getId());
				if (wallet_password.equals("")) {
					// An empty password is passed to the wallet loader as null rather than as an
					// empty char array.
					binds.put(BICOptions.cert_file.getId(), BICStubs.loadCertificateFromWallet(model, wallet_path, null, wallet_certificate_alias));
				} else {
					// The wallet certificate is stored under the cert_file key, the same key the
					// file branch uses.
					binds.put(BICOptions.cert_file.getId(), BICStubs.loadCertificateFromWallet(model, wallet_path, wallet_password.toCharArray(), wallet_certificate_alias));
				}
				wallet_password = null;
			}
		}
		
		// Remove "wallet_path" and "cert_alias" parameters
		binds.remove(BICOptions.wallet_path.getId());
		// Only the certificate value and the other options are bound, so the wallet path and alias
		// must leave the map before it becomes the positional list.
		binds.remove(BICOptions.wallet_certificate_alias.getId());
		
		OracleCallableStatement returnStatement = null;
		// If the lock cannot be taken, nothing runs, nothing is printed and no exception is
		// raised.
		if (LockManager.lock(model.getConnection())) {
			try {
				
				returnStatement = (OracleCallableStatement) BICStubs.bind(model.getConnection().prepareCall(query), new ArrayList<Object>(binds.values()));
				
				// The out parameter sits one past the input binds; with two values left in the map
				// it is index 3.
				returnStatement.registerOutParameter(binds.size() + 1, OracleType.RAW);
				
				returnStatement.executeUpdate();
				
				// Reads from the same index that was registered as the RAW out parameter.
				RAW cert_id = returnStatement.getRAW(binds.size() + 1);
				
				// updating cert_guid bind variable
				BICStubs.populateBindVariableStringValue(model, BICOptions.cert_guid, cert_id.stringValue());
				
				model.getContext().writeln("Command executed successfully.");
				model.getContext().writeln("CERTIFICATE_GUID : " + cert_id.stringValue());
			} catch (SQLException e) {
				throw new BICException(String.format(e.getMessage()));
			} 
			finally {
				// Closing the statement and releasing the lock in finally frees the connection
				// even when execution fails.
				if (returnStatement != null) {
					returnStatement.close();
				}
				LockManager.unlock(model.getConnection());
			}
		}
	}
	
	/**
	 * Copies a certificate for a user: the file path becomes a blob, and the GUID and user name
	 * are bound after it in map order.
	 */
	public static void addCopyCertificate(BICModel model,ParsedCommand parsedCommand) throws BICException {
		String query = BICStubs.getQuery("addCopy", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/certificateQueries.xml");
		// A null query means no addCopy text exists for this connection; the error message
		// includes the database version.
		if(query==null) {
			throw new BICException(
					String.format(Messages.getString("BICEXP.UNSUPPORTED_DB_VERSION"), "ADD_COPY' or 'addCopy",
		                           model.getDbVersion()));
		}

	    // key : optionId , value : option value getting from parsed command
	    LinkedHashMap<Id, Object> binds = new LinkedHashMap<Id, Object>();

	    // Define InVar, OutBinds and OutFiles sets
	    LinkedHashSet<Id> InVar = new LinkedHashSet<>();  
	    LinkedHashSet<Id> OutBinds = new LinkedHashSet<>();
	    LinkedHashSet<Id> OutFiles = new LinkedHashSet<>();
	    InVar.add(BICOptions.cert_file_req.getId());
	    InVar.add(BICOptions.cert_guid_req.getId());
	    InVar.add(BICOptions.username.getId());
	    binds = BICStubs.collectOptionValue(model, parsedCommand, binds,InVar,OutBinds,OutFiles);

	    //  convert file value to blob
	    if (binds.get(BICOptions.cert_file_req.getId()) != null) {
	      // Converts the path to a blob under the same key, so its bind position does not change.
	      binds.put(BICOptions.cert_file_req.getId(), BICStubs.parseBlobFromBFile(model, (String) binds.get(BICOptions.cert_file_req.getId()), BICOptions.cert_file_req.getName()));
	    }

	    DBUtil dBUtil = DBUtil.getInstance(model.getConnection());

	    // Errors from this call are not thrown here; they are read back below through
	    // getLastException.
	    dBUtil.execute(query, new ArrayList<Object>(binds.values()));
	    SQLException e = dBUtil.getLastException();
	    if (e != null) {
	      throw new BICException(String.format(e.getMessage()));
	    }
	    model.getContext().writeln("Command executed successfully.");
	    // The GUID printed is the value that was bound, taken from the map.
	    model.getContext().writeln("Certificate " +  binds.get(BICOptions.cert_guid_req.getId()) + " added successfully.");
	}

	/**
	 * Drops the certificate whose GUID is the single bound value.
	 */
	public static void dropCertificate(BICModel model,ParsedCommand parsedCommand) throws BICException {
		  String query = BICStubs.getQuery("drop", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/certificateQueries.xml");
		  LinkedHashMap<Id, Object> binds = new LinkedHashMap<Id, Object>();

	      // Define InVar, OutBinds and OutFiles sets
	      LinkedHashSet<Id> InVar = new LinkedHashSet<>();  
	      LinkedHashSet<Id> OutBinds = new LinkedHashSet<>();
	      LinkedHashSet<Id> OutFiles = new LinkedHashSet<>();
	      InVar.add(BICOptions.cert_guid_req.getId());
	      binds = BICStubs.collectOptionValue(model, parsedCommand, binds,InVar,OutBinds,OutFiles);

	      DBUtil dBUtil = DBUtil.getInstance(model.getConnection());
	      dBUtil.execute(query, new ArrayList<Object>(binds.values()));
	      SQLException e = dBUtil.getLastException();
	      if (e != null) {
	        throw new BICException(String.format(e.getMessage()));
	      } 
	      model.getContext().writeln("Command executed successfully.");
	      model.getContext().writeln("Certificate " +  binds.get(BICOptions.cert_guid_req.getId()) + " dropped successfully.");
	}

	/**
	 * Prints every certificate as tab-separated, padded columns, with the certificate shown as hex
	 * of at most 160 characters.
	 */
	public static void listCertificate(BICModel model) throws BICException {
	    String query = BICStubs.getQuery("ls", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/certificateQueries.xml");
	    ScriptRunnerContext ctx = model.getContext();
	    
	    StringBuilder sb = new StringBuilder();
		boolean isEmpty = Boolean.TRUE;

	    // A scroll-insensitive result set is needed because the rows are read twice, with
	    // beforeFirst in between.
	    try (Statement stmt = model.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

	      ResultSet response = stmt.executeQuery(query);

	      ResultSetMetaData rsmd = response.getMetaData();
		  int totalCols = rsmd.getColumnCount();
		  int[] colSize = new int[totalCols];

	      while (response.next()) {
			// Each width is the larger of the column label length and the longest value. A null
			// value counts as the label length; with label USER_NAME (9) and a longest name of 5,
			// the width is 9.
			colSize[0] = Integer.max(colSize[0], Integer.max((response.getString("CERTIFICATE_ID") != null ? response.getString("CERTIFICATE_ID").length() : rsmd.getColumnLabel(1).length()), rsmd.getColumnLabel(1).length()));
			colSize[1] = Integer.max(colSize[1], Integer.max((response.getString("USER_NAME") != null ? response.getString("USER_NAME").length(): rsmd.getColumnLabel(2).length()), rsmd.getColumnLabel(2).length()));
			colSize[2] = Integer.max(colSize[2], Integer.max((response.getString("DISTINGUISHED_NAME") != null ? response.getString("DISTINGUISHED_NAME").length() : rsmd.getColumnLabel(3).length()), rsmd.getColumnLabel(3).length()));
			// The certificate column is sized for the 160-character hex cut-off, or for its label
			// if that is longer.
			colSize[3] = Integer.max(colSize[3], Integer.max(160, rsmd.getColumnLabel(4).length()));
			isEmpty = Boolean.FALSE;
	      }
		  if(!isEmpty) {
			for(int i = 0 ; i < totalCols; i++)
			{
				sb.append(String.format("%-" + colSize[i] + "s\t", rsmd.getColumnLabel(i + 1))) ;
			}
			sb.append("\n");
			// Rewinds for the second pass, which writes the rows using the widths found in the
			// first pass.
			response.beforeFirst();
			while (response.next()) {
				sb.append(String.format("%-" + colSize[0] + "s\t", (response.getString("CERTIFICATE_ID") != null ? response.getString("CERTIFICATE_ID") : "")));
				sb.append(String.format("%-" + colSize[1] + "s\t", (response.getString("USER_NAME") != null ? response.getString("USER_NAME") : "")));
				sb.append(String.format("%-" + colSize[2] + "s\t", (response.getString("DISTINGUISHED_NAME") != null ? response.getString("DISTINGUISHED_NAME") : "")));
				
				// to get HEX value of CERTIFICATE
				Blob blob = response.getBlob("CERTIFICATE");
				// Reads the whole blob at once, starting from position 1 as Blob.getBytes
				// requires.
				byte[] bytes = blob.getBytes(1, (int) blob.length());
				String hexString = BICStubs.byteArrayToHex(bytes);
				// Truncates the hex so it never exceeds the 160 characters reserved for the
				// column.
				String truncatedHex = hexString.substring(0, Math.min(hexString.length(), 160));
				sb.append(String.format("%-" + colSize[3] + "s\t", truncatedHex.toUpperCase()));
				sb.append("\n");
			}
		   }
	     } catch (SQLException e) {
	      throw new BICException(String.format(e.getMessage()));
	    }
	    // When the query returned no rows, a not-available message is printed instead of an empty
	    // table.
	    if(!isEmpty)
	    {
	      ctx.writeln(sb.toString());
	    }
	    else
	    {
	      ctx.writeln(String.format(Messages.getString("CERTIFICATE.NOT_AVAILABLE")));
	    } 
	}

}
