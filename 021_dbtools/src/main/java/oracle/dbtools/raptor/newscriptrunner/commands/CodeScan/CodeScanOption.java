/*
 * Defines the CODESCAN option ids and the built Option objects: each has a short abbreviation and
 * a data type, and CodeScanType adds them to the command type. handleEvent reads their values back
 * through the Options ids and casts each to the type set here. DEPTH is the only option built
 * without an abbreviation, and LIST_RULES is the only flag.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.CodeScan;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

public class CodeScanOption {

    public final static String PATH_S = "p";
    public final static String FORMAT_S = "f";
    public final static String OUTPUT_S = "out";
    public final static String IGNORE_S = "ig";
    public final static String SETTINGS_S = "stg";
    public final static String LIST_RULES_S = "r";

    /** Option Ids */
    public enum Options implements Id {
        PATH,
        FORMAT,
        IGNORE,
        SETTINGS,
        DEPTH,
        LIST_RULES,
        OUTPUT;

        @Override
        public String getName() {
            // Any underscore in the default name becomes a hyphen; getHelpId turns hyphens back
            // into underscores for the properties lookup.
            return Id.super.getName().replace("_", "-");
        }

        /**
         * The lookup identifier for this Option, used to read help from properties
         */
        @Override
        public String getHelpId() {
            return Id.super.getHelpId().replace("-", "_");
        }
    }

    ;


    public static final Option<String> PATH_0 =  Factory.option(Options.PATH).abbrevs(PATH_S).dataType(String.class).build();
    public static final Option<String> FORMAT_0 =  Factory.option(Options.FORMAT).abbrevs(FORMAT_S).dataType(String.class).build();
 	/**
 	 * As a flag, this option yields a Boolean; handleEvent checks it only for being non-null.
 	 */
 	public static final Option<Boolean> LIST_RULES_0 =  Factory.option(Options.LIST_RULES).abbrevs(LIST_RULES_S).dataType(Boolean.class).flag().build();
	public static final Option<String> OUTPUT_0 =  Factory.option(Options.OUTPUT).abbrevs(OUTPUT_S).dataType(String.class).build(); 
    public static final Option<String> IGNORE_0 =  Factory.option(Options.IGNORE).abbrevs(IGNORE_S).dataType(String.class).build();
    public static final Option<String> SETTINGS_0 =  Factory.option(Options.SETTINGS).abbrevs(SETTINGS_S).dataType(String.class).build();
 	/**
 	 * Its Integer type lets handleEvent cast the value directly and reject negative depths.
 	 */
 	public static final Option<Integer> DEPTH_0  =  Factory.option(Options.DEPTH).dataType(Integer.class).build();

    public static final Option<String> CMDLINE_0 =  Factory.option(Options.SETTINGS).abbrevs(SETTINGS_S).dataType(String.class).build();


}
