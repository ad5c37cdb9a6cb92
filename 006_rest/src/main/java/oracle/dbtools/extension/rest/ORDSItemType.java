package oracle.dbtools.extension.rest;

/**
 * Relevant data types used in ORDS.
 */
public enum ORDSItemType {
	/**
	 * Each constant carries the lower-case name used in messages.
	 */
	SCHEMA("schema"),
	MODULE("module"),
	CLIENT("client");
	
	/**
	 * Lower-case name of the item type, used when reporting which item was not found.
	 */
	private final String ORDSItemType;
	
	private ORDSItemType(String string) {
		this.ORDSItemType = string;
	}
	
	public String getString() {
         return ORDSItemType;
    }
}
