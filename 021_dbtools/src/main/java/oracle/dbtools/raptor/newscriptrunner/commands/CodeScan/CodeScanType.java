/*
 * Builds the parser Type for CODESCAN, with the abbreviation cdsc and seven options;
 * CodeScanExtension.createType returns it, so every option handleEvent reads must be added here.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.CodeScan;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class CodeScanType {

	/**
	 * @return the CODESCAN command type with all of its options.
	 */
	public static Type commandType(){
		return Factory.type(Commands.CODESCAN)
				.abbrevs("cdsc")
				.add(CodeScanOption.PATH_0)
				.add(CodeScanOption.FORMAT_0)
				.add(CodeScanOption.OUTPUT_0)
				.add(CodeScanOption.IGNORE_0)
				.add(CodeScanOption.SETTINGS_0)
				.add(CodeScanOption.DEPTH_0)
				.add(CodeScanOption.LIST_RULES_0)
				.build();
	}

}
