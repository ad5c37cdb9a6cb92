package oracle.dbtools.extension.rest;

import java.io.IOException;

/**
 * This interface implements the visitor pattern
 * to export Java objects to PL/SQL.
 * 
 * This interface is deprecated and no longer used in code generation.
 */
@Deprecated
public interface RESTVisitable {
	/**
	 * Hands this object to the visitor, which writes its PL/SQL form.
	 */
	public void accept(RESTVisitor visitor) throws IOException;
}
