/*
 * Converts object type names between singular and plural using fixed suffix rules, after
 * upper-casing the input. singular strips the suffixes that plural adds.
 */
package oracle.dbtools.extension.project.commands.stage.transforms;

public class ObjectTypes {

		private ObjectTypes() {
			// It is a function holder
		}
		 
		public static String plural(String type) {
			type = type.toUpperCase();
			
			if ("INDEX".equals(type)) {
				return "INDEXES";
			}
			
			if ("CONTEXT".equals(type)) {
				return type;
			}
			
			// This is checked before the Y rule because BODY also ends in Y. For example, PACKAGE
			// BODY becomes PACKAGE BODIES.
			if (type.endsWith("BODY")) {
				return type.substring(0,type.length()-"BODY".length()) + "BODIES";
			}
			
			// Names ending in S gain ES. The exception is names ending in TIONS, which the next
			// check returns unchanged.
			if (type.endsWith("S") && !type.endsWith("TIONS")) {
				return type.substring(0,type.length()-"S".length()) + "SES";
			}
			
			if (type.endsWith("TIONS")) {
				return type;
			}
			
			if (type.endsWith("Y")) {
				return type.substring(0,type.length()-"Y".length()) + "IES";
			}
			
			if (type.endsWith("DATA") || type.endsWith("_DML")) {
				return type;
			}
			
			return type + "S";
		}
		
		public static String singular(String type) {
			
			type = type.toUpperCase();
			
			if ("INDEXES".equals(type)) {
				return "INDEX";
			}
			
			if (type.endsWith("BODIES")) {
				return type.substring(0,type.length()-"BODIES".length()) + "BODY";
			}
			
			// This is tested before the bare S rule, so a name ending in SES loses ES rather than
			// just its final S.
			if (type.endsWith("SES")) {
				return type.substring(0,type.length()-"SES".length()) + "S";
			}
			
			if (type.endsWith("IES")) {
				return type.substring(0,type.length()-"IES".length()) + "Y";
			}
			
			if (type.endsWith("S")) {
				return type.substring(0,type.length()-1);
			}
			
			return type;
		}
}
