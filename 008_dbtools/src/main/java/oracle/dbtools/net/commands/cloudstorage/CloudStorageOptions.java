/*
 * Declares the short abbreviations, options and positional parameters that the cloud storage
 * command grammar is built from, along with the two Id enums that name them. Each option and
 * parameter is built once, at class load, through the parser Factory. Each is keyed by an enum
 * constant, and the options also get a short abbreviation. The compartment, bucket and object
 * options are built as flags with no data type, while the other options carry a String value. The
 * object and file parameters are marked required, and the list target is not.
 */
package oracle.dbtools.net.commands.cloudstorage;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parameter;

/**
 * Options for Cloud Storage.
 *
 */
public class CloudStorageOptions {

  /**
   * Subcommand abbreviations, passed to abbrevs when each subcommand type is built.
   */
  public static final String DELETE_S="d";
  public static final String PEEK_S="pk";
  public static final String PUT_S="pt";
  public static final String GET_S="g";
  public static final String LIST_S="l";
	
	/**
	 * Option abbreviations, registered next to each option's full name in the builders below.
	 */
	public static final String COMPARTMENT_S="c";
	public static final String BUCKET_S="b";
	public static final String OBJECT_S="o";
	public static final String URI_S="u";
	public static final String DBDIRECTORY_S="dir";
	public static final String QUALIFIER_S="q";
	public static final String POSITION_S="pos";
	public static final String SIZE_S="sz";

	/**
	 * flag() is given no data type, so these three options record only that they were present.
	 */
	public static final Option<String> COMPARTMENT_0 = Factory.option(Options.COMPARTMENT).abbrevs(COMPARTMENT_S).flag().build();
	public static final Option<String> BUCKET_0 = Factory.option(Options.BUCKET).abbrevs(BUCKET_S).flag().build();
	public static final Option<String> OBJECT_0 = Factory.option(Options.OBJECT).abbrevs(OBJECT_S).flag().build();
	/**
	 * The remaining options take a String value.
	 */
	public static final Option<String> URI_0 = Factory.option(Options.URI).abbrevs(URI_S).dataType(String.class).build();
	public static final Option<String> DBDIRECTORY_0 = Factory.option(Options.DBDIRECTORY).abbrevs(DBDIRECTORY_S).dataType(String.class).build();
	public static final Option<String> QUALIFIER_0 = Factory.option(Options.QUALIFIER).abbrevs(QUALIFIER_S).dataType(String.class).build();
	public static final Option<String> POSITION_0 = Factory.option(Options.POSITION).abbrevs(POSITION_S).dataType(String.class).build();
	public static final Option<String> SIZE_0 = Factory.option(Options.SIZE).abbrevs(SIZE_S).dataType(String.class).build();
	/**
	 * Only OBJECT_P and FILE_P call required(); LIST_TARGET_P is built without it.
	 */
	public static final Parameter<String> OBJECT_P = Factory.parameter(Parameters.OBJECT).name("object").dataType(String.class).required().build();
	public static final Parameter<String> FILE_P = Factory.parameter(Parameters.FILE).name("file").dataType(String.class).required().build();
	public static final Parameter<String> LIST_TARGET_P = Factory.parameter(Parameters.LIST_TARGET).name("target").dataType(String.class).build();

	/**
	 * Ids for the options above.
	 */
	public static enum Options implements Id {
	  COMPARTMENT,
		BUCKET,
		OBJECT,
		URI,
		DBDIRECTORY,
		QUALIFIER,
		POSITION,
		SIZE;
	  @Override
	  public String getName() {
	    // Every underscore in the inherited name becomes a hyphen, and getHelpId turns hyphens
	    // back into underscores. No Options constant contains an underscore, so this mapping
	    // changes nothing here.
	    return Id.super.getName().replace("_", "-");
	  }
    @Override
    public String getHelpId() {
      return Id.super.getHelpId().replace("-", "_");
    }
	};

	/**
	 * Ids for the positional parameters. LIST_TARGET is the only one with an underscore, but its
	 * parameter sets an explicit name, "target".
	 */
	public static enum Parameters implements Id {
	  OBJECT,
		FILE,
		LIST_TARGET;
	  @Override
	  public String getName() {
	    return Id.super.getName().replace("_", "-");
	  }
    @Override
    public String getHelpId() {
      return Id.super.getHelpId().replace("-", "_");
    }
	};
}
