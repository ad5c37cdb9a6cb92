/*
 * Names the three ORDS item kinds an export targets, each with a lowercase label returned by
 * getString.
 */
package oracle.dbtools.extension.rest;

/**
 * Relevant data types used in ORDS.
 */
public enum ORDSItemType {
	SCHEMA("schema"),
	MODULE("module"),
	CLIENT("client");
	
	private final String typeName;
	
	private ORDSItemType(String typeName) {
		this.typeName = typeName;
	}
	
	public String getString() {
         return typeName;
    }
}
