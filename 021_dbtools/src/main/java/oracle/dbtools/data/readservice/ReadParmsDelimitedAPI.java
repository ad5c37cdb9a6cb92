/*
 * Carries the settings for reading delimited text: encoding, delimiter, left and right enclosures,
 * right-enclosure doubling, line terminator and maximum line length, on top of the header, skip,
 * limit and read-service settings passed to the ReadParmsAPI superclass. Instances come only from
 * the nested Builder, whose build hands itself to the private constructor. The constructor turns
 * null strings into "", checks the service type and skip count, and normalizes the enclosures and
 * the line maximum. Getters then return these fixed values, and helpers translate delimiter names
 * such as TAB, SPACE and WHITESPACE into characters or text.
 */
package oracle.dbtools.data.readservice;

public class ReadParmsDelimitedAPI extends ReadParmsAPI
{
	// Built in constant values
	static public String DEFAULT_ENCODING = "UTF8";
	static public String DEFAULT_DELIMITER = ",";
	static public String DEFAULT_ENCLOSURE = "\"";
	/**
	 * Marks "no limit" for the row limit and the line length.
	 */
	static public int UNLIMITED = -1; 
	static public final String EOL_CRLF = "\r\n";
	static public final String EOL_LF = "\n";
	static public final String EOL_CR = "\r";
	
	// Parm constant values local to this object
	private enum PARMS
	{
		/**
		 * The constant names become the message of the IllegalStateException thrown when a
		 * parameter check fails.
		 */
		SERVICE_TYPE,
		HEADER,
  	SKIP_BEFORE_HEADER,
		SKIP_ROWS,
		LIMIT_ROWS,
		ENCODING,
		DELIMITER,
		LEFT_ENCLOSURE,
		RIGHT_ENCLOSURE,
		RIGHT_ENCLOSURE_DOUBLE,
		LINE_END,
		MAX_LENGTH		
	}

	private ReadParmsAPI.SERVICE_TYPE _serviceType;
	private String _encoding = DEFAULT_ENCODING;
	private String _delimiter = DEFAULT_DELIMITER;
	private String _enclosureLeft = DEFAULT_ENCLOSURE;
	private String _enclosureRight = DEFAULT_ENCLOSURE;
	private boolean _enclosureRightDouble;
	private String _lineEnd;
	private int _lineMax;
	
		
	public static class Builder
	{
		private String _format = "CSV";
		private ReadParmsAPI.SERVICE_TYPE _serviceType;
   	/**
   	 * By default a header row is expected.
   	 */
   	private boolean _header= true;
   	private boolean _headerBeforeSkip = true;
		private int _skipRows = 0;
		private int _limitRows = UNLIMITED;
		private String _encoding=DEFAULT_ENCODING;
		private String _delimiter = DEFAULT_DELIMITER;
		private String _enclosureLeft = DEFAULT_ENCLOSURE;
		private String _enclosureRight = DEFAULT_ENCLOSURE;
		private boolean _enclosureRightDouble;
		private ReadService.Builder _readServiceBuilder;
		private String _lineEnd;
		private int _lineMax = UNLIMITED;
		
		/**
		 * Because the service type defaults to CSV, the constructor's check fails only if
		 * serviceType(null) is called.
		 */
		public Builder()
		{
			_serviceType = ReadParmsAPI.SERVICE_TYPE.CSV;
		}
		
		public Builder header(boolean header)
		{
			_header = header;
			return this;
		}

		public Builder headerBeforeSkip(boolean headerBeforeSkip)
		{
			_headerBeforeSkip = headerBeforeSkip;
			return this;
		}

		public Builder skipRows(int skipRows)
		{
			_skipRows = skipRows;
			return this;
		}

		public Builder limitRows(int limitRows)
		{
			_limitRows = limitRows;
			return this;
		}
		
		public Builder encoding(String encoding)
		{
			// A null encoding falls back to UTF8. A null delimiter, by contrast, is stored as is
			// and becomes "" in the constructor.
			_encoding = encoding==null ? DEFAULT_ENCODING : encoding;
			return this;
		}
		
		public Builder delimiter(String delimiter)
		{
			_delimiter = delimiter;
			return this;
		}
		
		/**
		 * Null or empty disables enclosing. One character is used on both sides. With two or more,
		 * the first is left and the second right, and the rest is ignored: "[]" gives "[" and "]",
		 * and "\"" gives a quote on both sides.
		 */
		public Builder enclosures(String enclosures)
		{
			if (enclosures == null || enclosures.length() == 0)
			{
				_enclosureLeft = "";
				_enclosureRight = "";
			}
			else if (enclosures.length() == 1)
			{
				_enclosureLeft = enclosures;
				_enclosureRight = enclosures;
			}
			else
			{
				_enclosureLeft = enclosures.substring(0, 1);
				_enclosureRight = enclosures.substring(1, 2);
			}
			return this;
		}
		
		public Builder enclosureLeft(String enclosureLeft)
		{
			_enclosureLeft = enclosureLeft;
			return this;
		}
		
		public Builder enclosureRight(String enclosureRight)
		{
			_enclosureRight = enclosureRight;
			return this;
		}
		
		public Builder enclosureRightDouble(boolean enclosureRightDouble)
		{
			_enclosureRightDouble = enclosureRightDouble;
			return this;
		}
		
		/**
		 * Only the exact escaped texts backslash-r, backslash-r-backslash-n and backslash-n are
		 * converted. Any other text is kept verbatim, and null stays null, which
		 * isStandardTerminator treats as standard.
		 */
		public Builder lineEnd(String lineEnd)
		{
			_lineEnd = lineEnd; 
			// Escaped line end text is turned into the real characters
			if (lineEnd != null)
			{
				if (lineEnd.equals("\\r"))
				{
					_lineEnd = EOL_CR;
				}
				else if (lineEnd.equals("\\r\\n"))
				{
					_lineEnd = EOL_CRLF;
				}
				else if (lineEnd.equals("\\n"))
				{
					_lineEnd = EOL_LF;
				}
			}
			return this;
		}

		/**
		 * Values below 1 are turned into UNLIMITED by the constructor.
		 */
		public Builder lineMax(int lineMax)
		{
			_lineMax = lineMax; 
			return this;
		}

		public Builder readServiceBuilder(ReadService.Builder readServiceBuilder)
		{
			_readServiceBuilder = readServiceBuilder;
			return this;
		}
		
		public Builder serviceType(ReadParmsAPI.SERVICE_TYPE serviceType)
		{
			_serviceType = serviceType;
			return this;
		}
		
		public ReadParmsDelimitedAPI build()
		{
			return new ReadParmsDelimitedAPI(this);
		}
	    
	}
	
	private ReadParmsDelimitedAPI(Builder builder)
	{
		super(builder._header, builder._headerBeforeSkip, builder._skipRows, builder._limitRows, builder._readServiceBuilder);
		_serviceType = builder._serviceType;
		// After these assignments no string field except the line end is null, so the later
		// length() calls cannot throw NullPointerException.
		_encoding = notNull(builder._encoding);
		_delimiter = notNull(builder._delimiter);
		_enclosureLeft = notNull(builder._enclosureLeft);
		_enclosureRight = notNull(builder._enclosureRight);
		_enclosureRightDouble = builder._enclosureRightDouble;
		_lineEnd = builder._lineEnd;
		_lineMax = builder._lineMax;

		validateParm(PARMS.SERVICE_TYPE, _serviceType);
		
		// A left enclosure without a right one is used on both sides: enclosureLeft("'") with
		// enclosureRight(null) gives "'" twice. A right enclosure without a left one is kept, but
		// isEnclosed still reports false.
		if (_enclosureLeft.length() > 0 && _enclosureRight.length() == 0)
		{
			_enclosureRight = _enclosureLeft;
		}
		  
		// lineMax(0) ends up as -1, so getUseMaxLength returns false.
		if (_lineMax < 1)
		{
			_lineMax = UNLIMITED;
		}

		// The skip count is read back through the superclass getter; a negative value throws with
		// message SKIP_ROWS. The row limit is not checked here.
		if (getSkipRows() < 0)
		{
			throw new IllegalStateException(PARMS.SKIP_ROWS.toString());
		}		
	}

	/**
	 * Rejects null and empty strings. A non-null value of any other type passes.
	 */
	private void validateParm(Enum<PARMS> parm, Object parmValue)
	{
		if (parmValue == null || ((parmValue instanceof String) && ((String)parmValue).length() == 0))
		{
			throw new IllegalStateException(parm.toString());
		}
	}
	
	private String notNull(String string)
	{
		return string != null ? string : "";
	}

	@Override
	public ReadParmsAPI.SERVICE_TYPE getServiceType()
	{
		return _serviceType;
	}

	public String getEncoding()
	{
		return _encoding;
	}

	public String getDelimiter()
	{
		return _delimiter;
	}

	/**
	 * True only for exactly two spaces, the form getDelimiterValue produces for WHITESPACE.
	 */
	public static boolean isDelimiterWhiteSpace(String delimiter) {
		  return (delimiter.length() > 1) //Default whitespace delimiter string quote is '  '
		    && delimiter.equals("  ");
	}
	/**
	 * Identify if inline delimiter definition is of type whitespace
	 * @return true if whitespace, else false for any other type of delimiter
	 */
	public boolean isDelimiterWhiteSpace() {
	  // Compares after name translation, so both "WHITESPACE" and a literal two-space delimiter
	  // count.
	  String delimiterValue = getDelimiterValue();
	  return delimiterValue.equals("  ");
	}
	
	/**
	 *  Take the inline delimiter - quoted string - to get the variable
	 * @return the delimiter characters, with named delimiters replaced
	 */
	public String getDelimiterValue() {
	  // "TAB" becomes a tab character and "SPACE" a single space; any other text, such as ",", is
	  // returned unchanged.
	  String delimChars = getDelimiter();
	    if (delimChars != null && delimChars.length() > 0) {
	      if (delimChars.equals("TAB")) {
	        delimChars = "\t";
	      } else if (delimChars.equals("WHITESPACE")) {
	        delimChars = "  ";
	      } else if (delimChars.equals("SPACE")) {
	        delimChars = " ";
	      } 
	    }
	  return delimChars;
	}
	
	/**
	 * TAB becomes the hex text X'09' and SPACE a single space; WHITESPACE and any other text pass
	 * through. A null argument raises NullPointerException at the first equals call.
	 */
	public static String getDelimiterString(String delim) {
	    String delimChars = delim;
        if (delimChars.equals("TAB")) {
          delimChars = "X'09'";
        } else if (delimChars.equals("WHITESPACE")) {
           delimChars = "WHITESPACE";
         } else if (delimChars.equals("SPACE")) {
           delimChars = " ";
        } 
        // Runs after the name mapping, so only a literal tab character reaches this branch, and it
        // comes back as backslash-t text.
        if (delimChars.equals("\t")) {
          return "\\t";
        }
       return delimChars;
     }
	
	/**
	 * Both sides must be non-empty; since the constructor copies a lone left enclosure to the
	 * right, this is false whenever the left one is empty.
	 */
	public boolean isEnclosed()
	{
		if (getEnclosureLeft().length() == 0 || getEnclosureRight().length() == 0)
		{
			return false;
		}
		return true;
	}

	public String getEnclosureLeft()
	{
		return _enclosureLeft;
	}

	public String getEnclosureRight()
	{
		return _enclosureRight;
	}

	public boolean isEnclosureRightDouble()
	{
		return _enclosureRightDouble;
	}


	/**
	 * Reads the platform line separator from the JVM system property rather than from these
	 * settings.
	 */
	public static String getEnvTerminatorValue() {
	  return System.getProperty("line.separator");
	}
	
	
	/**
	 * Get inline terminator definition
	 * 
	 * @return terminator string definition - can be null
	 */
	public String getTerminator()
	{
		return _lineEnd;
	}
	
	public boolean isStandardTerminator() {
	  
	  // Null counts as standard, and so do exactly CR, LF or CRLF; any other terminator, for
	  // example "|\n", does not.
	  return ( _lineEnd == null || _lineEnd.equalsIgnoreCase(EOL_CRLF) || _lineEnd.equals(EOL_CR) || _lineEnd.equals(EOL_LF));
	}
	
	/**
	 * The constructor maps values below 1 to -1, so false here means line length is unlimited.
	 */
	public boolean getUseMaxLength()
	{
		return _lineMax > 0;
	}
	
	public int getMaxLength()
	{
		return _lineMax;
	}
	
}
