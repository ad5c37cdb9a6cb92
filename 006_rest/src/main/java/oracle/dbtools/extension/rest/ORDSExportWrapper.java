/*
 * Runs an ORDS export call that a RestExportCall prepares, and returns the CLOB text it produces.
 * Database errors become specific RestCallException subclasses, chosen by the error code and, for
 * error 6550, by the PLS code in the message.
 */
package oracle.dbtools.extension.rest;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.dbtools.extension.rest.exceptions.OldOrdsVersionException;
import oracle.dbtools.extension.rest.exceptions.OrdsNotInstalledOrLackOfPrivilegesException;
import oracle.dbtools.extension.rest.exceptions.RestCallException;
import oracle.dbtools.extension.rest.exceptions.RestItemNotFoundException;
import oracle.dbtools.extension.rest.exceptions.UnknownRestCallException;
import oracle.jdbc.OracleConnection;

/**
 * Wrapper with static utility methods for code generation,
 * using PL/SQL system packages.
 */
public class ORDSExportWrapper {

	/**
	 * The result is read from parameter 1. Try-with-resources closes the statement on both success
	 * and failure.
	 */
	public static String executeExport(RestExportCall call, OracleConnection conn) throws RestCallException {
		try (CallableStatement callableStatement = call.getCallableStatement(conn);) {
			callableStatement.execute();
			return callableStatement.getString(1);
		} catch (SQLException e) {
			// handleException ends in a throw on every path, so the empty string after it is never
			// returned.
			handleException(e, call);
			return "";
		}
	}

	private static String handleException(SQLException e, RestExportCall call) throws RestCallException {
		int errorCode = e.getErrorCode();
		if (e.getErrorCode() == 17289 || errorCode == 20854 || errorCode == 20012) {
			throw new RestItemNotFoundException(call.getOrdsItemType(), call.getOrdsItemName());
		}
		// Error 6550 is split by the PLS code in its message. A 6550 that matches neither code
		// falls through to the unknown-error exception.
		if (e.getErrorCode() == 6550) {
			if (e.getMessage().contains("PLS-00201"))
				throw new OrdsNotInstalledOrLackOfPrivilegesException();
			else if (e.getMessage().contains("PLS-00302") || e.getMessage().contains("PLS-00306"))
				throw new OldOrdsVersionException();
		} else if (e.getErrorCode() == 942) {
			throw new OrdsNotInstalledOrLackOfPrivilegesException();
		}
		throw new UnknownRestCallException(e);
	}

}
