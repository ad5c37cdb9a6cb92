package oracle.dbtools.extension.mle.command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ParsedObjectName implements a parser for "simple" named objects in Oracle.
 * <br>
 * It supports both unqualified object names as well as schema-qualified object
 * names.  Either the schema name or the object name may optionally be quoted.<br>
 * This is a limited form of Oracle object names, it doesn't handle things like the
 * optional use of a remote-db qualifier.
 * <br><br>
 * The component parts of an object name, the schema-name and the object-name, differ
 * in how they are represented internally depending on whether they are quoted or not.<br>
 * A quoted name is case-sensitive, an unquoted name is not.  To represent this difference the
 * ParsedObjectName maintains a verbatim and canonicalized form for both parts
 * along with some boolean state for each indicating whether it is quoted or not.
 */
public class ParsedObjectName {
	// Original text of the complete name
    private final String objName;
    // Verbatim representations of the schema and object names (with any quotes removed)
    private String verbSchema;
    private String verbObject;
    // Canonical representations of the schema and object names (with any quotes removed and any unquoted names capitalized)
	private String canonSchema;
    private String canonObject;
    // Booleans to show whether the schema and object names are quoted
    private boolean schemaQuote;
    private boolean objectQuote;



    /** Parses a string containing an optionally schema-qualified object name into a schema portion and an object portion.<br>
     * Schema and object may each be quoted.
     *
     * @param objectName	String containing the (possibly) two part object name
     */
    public ParsedObjectName (String objectName) {
        // The input is kept unchanged for getObjectName. A null input throws NullPointerException
        // when the matcher is built in parse.
        objName = objectName;
        parse();
    }

    /**
     * Checks whether the leading quote is matched by the closing quote.
     * Either both quotes can exist, or neither.  Other combinations are not valid.
     *
     * @param	open	First quote string identified.
     * @param	close	Last quote string identified.
     * @return TRUE if the quotes are valid. FALSE otherwise.
     */
    private boolean balancedQuotes(String open, String close) {
    	// A lone opening or closing quote fails this check, which sends parse to the whole-string
    	// fallback.
    	return ((open == null && close == null) || (open != null && close != null));
    }

    /**
     * Regex pattern used to parse a qualified object name in the form "quoted schema".verbatim object
     * <br>
	 * <strong>Regex detail</strong>
	 * <pre>
	 *  NOTE: Indenting is added for layout only, doesn't reflect actual position in regex
	 *
     * 		^						Start of regex
	 *		(?:  					Start of outer group
	 *			(\")?				capture optional opening quote for schema name
	 *			([^\"]+)			capture schema name
	 *			(\")?				capture optional closing quote for schema name
	 *			[.]					but treat separating period as a non-capturing term
	 *		)?						End of outer group
	 *		(\")?					capture optional opening quote
	 *		([^\"]+)				capture required object name
	 *		(\")?					capture optional closing quote
	 *		$						End of regex
     * </pre>
     */
	private void parse() {
		// Pattern covers both intact object names with or without schema qualifier
		// including outer quotes if they are not part of the actual name
		Pattern p = Pattern.compile("^(?:(\")?([^\"]+)(\")?[.])?(\")?([^\"]+)(\")?$"); //$NON-NLS-1$
		// The schema group is greedy and backtracks to the last period, so unquoted a.b.c gives
		// schema a.b and object c. No group can hold a double quote.
		Matcher m = p.matcher(objName);
		if (m.matches()) {
			// capture the quotes around the schema and object portions
			String schemaOpenQuote	= m.group(1);
			String schemaCloseQuote	= m.group(3);
			String objectOpenQuote	= m.group(4);
			String objectCloseQuote	= m.group(6);

			// and if the opening and closing quotes aren't balanced don't go any further
			if (balancedQuotes(schemaOpenQuote, schemaCloseQuote) && balancedQuotes(objectOpenQuote, objectCloseQuote)) {
				// Group 2 is null when there is no qualifier, so the schema fields stay null.
				verbSchema = m.group(2);
				verbObject = m.group(5);
				if (verbSchema != null) {
					if (schemaOpenQuote != null) {
						// a double quoted schema name is case-sensitive, the case presented is the
						// canonical representation of the name
						canonSchema = verbSchema;
						schemaQuote = true;
					} else {
						// otherwise an unquoted variant will be treated as case-insensitive and is
						// capitalized to give the canonical representation of the name
						canonSchema = verbSchema.toUpperCase();
						schemaQuote = false;
					}
				}
				// as above for the object name portion
				if (objectOpenQuote != null) {
					// a double quoted name is case-sensitive, the case presented is the canonical
					// representation of the name
					canonObject = verbObject;
					objectQuote = true;
				} else {
					// otherwise an unquoted variant will be treated as case-insensitive and is
					// capitalized to give the canonical representation of the name
					canonObject = verbObject.toUpperCase();
					objectQuote = false;
				}
				return;
			}
		}
		//INFO: bail:  putative object name contains characters too wild to be processed from here
		//      just use input objName verbatim, and its capitalized form as the canonical form
		verbObject = objName;
		canonObject = verbObject.toUpperCase();
	}


    /**
     * Returns the original entered object name verbatim.
     *
	 * @return the entered object name
     */
    public String getObjectName() {
        // Returns the input exactly as given, quotes and all, even when parsing fell back.
        return objName;
    }

    /**
     * Returns the verbatim schema for the object (i.e. the schema portion of the object name).
     * If the object name contains a schema qualifier it is returned without any quotes.
     *
     * @return The verbatim schema name.  <code>null</code> if there is no qualifier schema.
     */
    public String getSchema() {
        return verbSchema;
    }

    /**
     * Returns the verbatim object name (i.e. the object portion of the name).
     *
     * @return the object name portion of the name
     */
    public String getObject() {
        return verbObject;
    }

    private String quoted(String text) {
    	// Text reaching here came from a quoted group, which cannot contain a double quote, so no
    	// escaping is applied.
    	return String.format("\"%s\"", text);
	}

    /**
     * Returns the canonical schema name portion on the object.
     *
     * @return the canonical schema name portion of the name
     */
    public String getCanonicalSchema() {
        // Returns null when there is no schema qualifier, because canonSchema is then null and
        // schemaQuote is false.
        return schemaQuote ? quoted(canonSchema) : canonSchema;
    }

    /**
     *Returns the canonical object name portion of the object.
     *
     * @return the canonical object name portion of the name
     */
    public String getCanonicalObject() {
    	return objectQuote ? quoted(canonObject) : canonObject;
    }

    /**
     * Returns the canonical version of the object name,
     * if required including the quotes needed by that version of the string.
     *
     * @return the canonical object string
     */
    public String getCanonical() {
        // For example, hr."MyMod" yields HR."MyMod". Quoted parts keep their case, and unquoted
        // parts are upper-cased.
        if (canonSchema != null) {
            return getCanonicalSchema()+"."+getCanonicalObject();
        } else {
            return getCanonicalObject();
        }
    }
}
