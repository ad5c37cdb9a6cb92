package oracle.dbtools.extension.rest;

/**
 * Enumeration to distinguish between different ORDS packages used to export code via PL/SQL 
 */
public enum ORDSExportPackage {
	/**
	 * Public export package, used for the caller's own items.
	 */
	PUBLIC("ORDS_EXPORT"),
	/**
	 * Admin export package, used for items in other schemas.
	 */
	ADMIN("ORDS_EXPORT_ADMIN");
	
	/**
	 * Holds the PL/SQL package name that export calls are issued against.
	 */
	private String packageName;
	
	ORDSExportPackage(String packageName) {
		this.packageName = packageName;
	}
	
	public String getString() {
         return packageName;
    }
}
