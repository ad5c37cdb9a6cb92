/*
 * Reads delimited text from an input stream one record at a time and splits each record into
 * column strings according to a ReadParmsDelimitedAPI: delimiter, enclosures, record terminator,
 * header flag, skip count and row limit. A caller runs start() to wrap the stream in a reader,
 * then getColumnNames() to consume skip rows and the first non-blank row, then alternates
 * hasMoreRows() and readline(). hasMoreRows() fetches the next raw record into m_currentRow,
 * readLine() decides where a record ends, and splitRow() cuts it into fields with a small state
 * machine. The m_currentRowRead flag links these calls: a fetched record stays pending until
 * readline() splits it, so a data row read during header detection is returned again as the first
 * data row.
 */
package oracle.dbtools.data.readservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReadServiceDelimited extends ReadServiceBase{

	public final static String NAME = "Delimited";
	public final static String FORMAT = "delimited";
	public final static String EXT = "dsv";
	
	public final static int BUFFER_SIZE = 1024;

	public final static int BUFFER_KSIZE = BUFFER_SIZE / BUFFER_SIZE;

	/**
	 * Created by start() over _inputStream and closed by close(); every record read goes through
	 * it.
	 */
	private BufferedReader _reader;
    
	private InputStream _inputStream;

	private ReadParmsDelimitedAPI _parms;
	
    private Logger LOGGER = Logger.getLogger(getClass().getName());

	private String[]  m_headerRowColumnNames;

	/**
	 * Stays -1 until getColumnNames() runs, then holds the field count of the first non-blank row,
	 * or 0 when there is none.
	 */
	private int m_columnCount = -1;
	
	private String m_currentRow = null;
	
	/**
	 * True once m_currentRow has been split by readline(), so the next hasMoreRows() must read a
	 * new record; false means the current record is still pending and is handed out again without
	 * reading. Starts true so the first hasMoreRows() reads.
	 */
	private boolean m_currentRowRead = true;

	private String[] m_firstRow = null;

	/**
	 * Incremented by readLine() once per record returned and compared against the row limit in
	 * both hasMoreRows() methods.
	 */
	private int m_rowsRead = 0;

	
	protected ReadServiceDelimited(InputStream inputStream, ReadParmsDelimitedAPI parms, Iterable<Locale> responseLocales) {
		_inputStream = inputStream;
		// A null parms is replaced by a default-built parameter set, so _parms is never null
		// afterwards.
		_parms = parms == null ? (new ReadParmsDelimitedAPI.Builder()).build(): parms;
        setResponseLocales(responseLocales);
	}

	public String getName() {
		return NAME;
	}
	
	public String getType() {
		return EXT;
	}

	public String getFormat() {
		return FORMAT;
	}

	/**
	 * Keeps this class's logger and the base class's logger the same.
	 */
	protected void setLogger(Logger logger) {
		LOGGER = logger;
		super.setLogger(logger);
	}
	
	public String[] getColumnNames() throws DataFormatException {
		try{
			Map<Integer,String> colNames = new HashMap<Integer,String>();
			List<String> names = new ArrayList<String>();

			// When the header comes before the skip rows, the skip happens at the end of this
			// method instead.
			if(!_parms.isHeaderBeforeSkip()) {
				// 
				// the header comes after the skipRows, so skip them first
				skipRowsIncludingBlankLines(_parms.getSkipRows());
			} 

			if(hasMoreRows()) {
				// Header rows are split with malformed-enclosure recovery turned on; data rows
				// read through the public readline() never are.
				m_firstRow = (String[]) readline(_parms.isHeader());
			}
			//
			// Deal with blank lines here so recovery code can deal with the first row being blank
			//
			while((m_firstRow != null) && ((m_firstRow.length == 0) ||
					((m_firstRow.length == 1) && m_firstRow[0].isEmpty())) && hasMoreRows()) {
				m_firstRow = (String[]) readline(_parms.isHeader());
			}
			// A row counts as blank above when it has no fields or a single empty field, which is
			// what splitRow() returns for an empty line.
			if(m_firstRow!=null && m_firstRow.length>0) {
				for(int i=0; i<m_firstRow.length;i++){					
					if(m_firstRow[i]!=null) { 
						names.add(m_firstRow[i]);
					} 
					else {
						names.add("");
						
					}
				}				
				m_headerRowColumnNames = names.toArray(new String[names.size()]);
			}

			// Without a usable first row the count is 0, and the default names are built for 0
			// columns.
			m_columnCount = m_headerRowColumnNames == null ? 0 : m_headerRowColumnNames.length;

			if(!_parms.isHeader()) {
				// the first row is data, not a header: keep it unread and
				// use default names for its column count
				m_currentRowRead = false;
				m_headerRowColumnNames = getDefaultColumnNames(m_columnCount);
			} 
			
			if(_parms.isHeaderBeforeSkip())	{
				// 
				// We read the header but now we need to skip the the skipRows
				//
				skipRowsIncludingBlankLines(_parms.getSkipRows());
			}
		} catch (DataFormatException e) {
			// Enclosure errors reach the caller; any other exception is only logged, and whatever
			// names were set so far (possibly null) are returned.
			throw e;
		} catch (Exception e) {
	        LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
		
		return m_headerRowColumnNames;
	}

	@Override
	public int getColumnCount() {
		return m_columnCount;
	}

	/**
	 * Splits one record into fields. A left enclosure opens a field only where a field may start;
	 * inside it delimiters are literal, CR and LF are dropped, and the right enclosure closes it.
	 * Example with comma and double quotes as enclosures and doubling as the escape: a,"b""c",d
	 * yields a, b"c and d. An empty delimiter returns the whole line as one column.
	 */
	private String[] splitRow(String line, boolean recoverMalformedHeaderEnclosure) throws DataFormatException {
		List<String> columns = new ArrayList<String>();
		final int SPLIT = 0;
		final int ENCLOSE = 1;		
		final int WHITE = 2;
		final int ENCLOSE_RIGHT_SINGLE = 3;
		final int ENCLOSE_RIGHT_END = 4;
		final int ENCLOSED_ERR = 5;
		String delimValue = _parms.getDelimiterValue();	
		int delimValueLength = delimValue.length();
		int errorOffset = -1;
		if (delimValueLength != 0) {
			int col = 0;
			int state = SPLIT;
			StringBuilder token = new StringBuilder();		
			// A whitespace delimiter is matched as a tab here, and isThisDelimiter() also accepts
			// a space.
			if (_parms.isDelimiterWhiteSpace()) {
				delimValue = '\t' + "" ;
				delimValueLength = 1;
			}	
			char c;
			String eLeftValue = _parms.getEnclosureLeft();
			String eRightValue = _parms.getEnclosureRight();	
			boolean isEnclosed = _parms.isEnclosed();
			//
			// Special case where leading whitespace is delim
			//  
			if(state == WHITE) {
				state = SPLIT;
			}
			int lineIndex = 0;
			while (lineIndex < line.length()) {
				c = line.charAt(lineIndex);
				switch (state) {
				case SPLIT: // SPLIT
					if (isEnclosed && line.startsWith(eLeftValue, lineIndex)) {
						lineIndex += eLeftValue.length();					
						state = ENCLOSE;
					} else if (isThisDelimiter(line, lineIndex, delimValue)) {
						columns.add(token.toString());
						col++;
						token = new StringBuilder();
						lineIndex += delimValueLength;
						if(_parms.isDelimiterWhiteSpace()) {
							state = WHITE;
						}
					} else {
						token.append(c);
						lineIndex++;
					}
					continue;
				case ENCLOSE: // ENCLOSE
					// Header recovery: for a field such as ""Name",x the right enclosure right
					// after the left one is kept as text, the field runs to the next delimiter,
					// and one trailing enclosure is stripped, giving "Name and x.
					if (recoverMalformedHeaderEnclosure && token.length() == 0 && isMalformedLeadingEnclosure(line, lineIndex, eRightValue, delimValue)) {
						token.append(eRightValue);
						lineIndex += eRightValue.length();
						int fieldStart = lineIndex;
						while (lineIndex < line.length() && !isThisDelimiter(line, lineIndex, delimValue)) {
							lineIndex++;
						}
						String slice = line.substring(fieldStart, lineIndex);
						if (slice.endsWith(eRightValue) && !slice.endsWith(eRightValue + eRightValue)) {
							slice = slice.substring(0, slice.length() - eRightValue.length());
						}
						token.append(slice);
						columns.add(token.toString());
						token = new StringBuilder();
						if (lineIndex < line.length()) {
							lineIndex += delimValueLength;
						}
						state = _parms.isDelimiterWhiteSpace() ? WHITE : SPLIT;
						continue;
					}
					if (isEnclosed && line.startsWith(eRightValue, lineIndex)) {
						lineIndex += eRightValue.length();					
						// Doubling mode waits in ENCLOSE_RIGHT_SINGLE to see whether the closing
						// enclosure is an escaped pair; otherwise ENCLOSE_RIGHT_END is used.
						state = _parms.isEnclosureRightDouble() ? ENCLOSE_RIGHT_SINGLE:ENCLOSE_RIGHT_END;
					} else {
						// It's not an enclosure so just add the character
						if(c == '\n' || c == '\r') {
							//we are in quotes but assume we have got a truncated record
							//swallow the cr always and swallow the lf if its there
							//if its not there then dont complain just add it in
							if(c=='\r' && (lineIndex+1)<line.length() && line.charAt(lineIndex+1)=='\n') {
								//swallow both
								lineIndex++;
							} 
						} else {
							token.append(c);						
						}
						lineIndex++;
					}
					continue;
				// After a whitespace delimiter, further tabs and spaces are consumed so runs of
				// whitespace count as one separator.
				case WHITE: // Whitespace
					if(!isThisDelimiter(line, lineIndex, delimValue)) {
						if (isEnclosed && line.startsWith(eLeftValue, lineIndex)) {
							state = ENCLOSE;
							token = new StringBuilder();
							lineIndex += eLeftValue.length();
						} else {
							state = SPLIT;
							lineIndex++;
							token.append(c);
						}
					} else {
						lineIndex += delimValueLength;
					}
					continue;
				case ENCLOSE_RIGHT_SINGLE: // Enclosure_right
					if (isThisDelimiter(line, lineIndex, delimValue)) {
						columns.add(token.toString());
						col++;
						token = new StringBuilder();
						lineIndex += delimValueLength;
						if(_parms.isDelimiterWhiteSpace()) {
							state = WHITE;
						} else {
							state = SPLIT;
						}
					} else if (line.startsWith(eRightValue, lineIndex)) {
						// It's a double enclosure so add one and go back to ENCLOSE
						token.append(c);					
						lineIndex++;
						state = ENCLOSE;
					} else {
						// Any other character after a closing enclosure is an error: for "ab"x,c
						// the offset is index 4 (reported as 5) and ENCLOSED_ERR then copies the
						// rest, ",c", into the same field.
						if (errorOffset == -1) {
							errorOffset = lineIndex;
						}
						token.append(eRightValue + c);
						lineIndex++;
						// ENCLOSE error
						state = ENCLOSED_ERR;
					}
					break;
				case ENCLOSE_RIGHT_END: // Enclosure_right
					if (isThisDelimiter(line, lineIndex, delimValue)) {	
						columns.add(token.toString());
						col++;
						token = new StringBuilder();
						lineIndex += delimValueLength;
						if(_parms.isDelimiterWhiteSpace()) {
							state = WHITE;
						} else { 
							state = SPLIT;
						}
					} else if (line.startsWith(eRightValue, lineIndex)) {	
						// It's a double enclosure so add one
						token.append(eRightValue);
						lineIndex++;
					} else {
						// Without doubling, a closing enclosure not followed by a delimiter is
						// kept as text and the field stays enclosed.
						token.append(eRightValue + c);
						lineIndex++;
						state = ENCLOSE;
					}
					break;
				case ENCLOSED_ERR: // ENCLOSE error
					token.append(c);
					lineIndex++;
					continue;
				}
			}			
			// End states
			if (state == SPLIT) {		
				columns.add(token.toString());
				col = 0;
				token = new StringBuilder();			
			} else if (state == ENCLOSE) {	
				columns.add(eLeftValue + token.toString());	
				if (errorOffset == -1) {
					errorOffset = line.length() - 1;
				}
			} else if(state != SPLIT){
				columns.add(token.toString());
			}			
		} else {			
			columns.add(line);
		}
		if (errorOffset != -1) {
			// Create the Enclosure Error				
			String msg = translate("ENCLOSURE_ERR") + " " + (errorOffset+1);
			// The row is marked consumed before throwing, so the failing record is not returned
			// again by the next hasMoreRows().
			m_currentRowRead = true;
			throw new DataFormatException(msg, errorOffset+1, line, columns.toArray(new String[columns.size()]));
		}
		return columns.toArray(new String[columns.size()]); 
	}

	/**
	 * True only when a right enclosure sits at lineIndex and is followed by a character that is
	 * neither another right enclosure nor a delimiter; end of line also gives false.
	 */
	private boolean isMalformedLeadingEnclosure(String line, int lineIndex, String enclosureRight, String delimValue) {
		if (!line.startsWith(enclosureRight, lineIndex)) {
			return false;
		}
		int nextIndex = lineIndex + enclosureRight.length();
		if (nextIndex >= line.length()) {
			return false;
		}
		if (line.startsWith(enclosureRight, nextIndex)) {
			return false;
		}
		if (isThisDelimiter(line, nextIndex, delimValue)) {
			return false;
		}
		return true;
	}
	
	private boolean isThisDelimiter(String record, int lineIndex, String delimValue) {
		if(_parms.isDelimiterWhiteSpace()) {
			if(  record.startsWith(delimValue, lineIndex)
				|| record.startsWith(" ", lineIndex)){
				return true;
			}
			else {
				return false;
			}
		} else if(record.startsWith(delimValue, lineIndex)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean hasMoreRows() {
		// The flag is cleared on every call, so a second call without readline() in between
		// returns true for the same pending record without reading.
		boolean currentRowRead = m_currentRowRead;
		m_currentRowRead = false;
		try {
			if(!currentRowRead)	{
				return true;
			}
			if (_parms.isLimitRows() && m_rowsRead >= _parms.getLimitRows()) {
				return false;
			}
			// Only here is a new record fetched; on end of stream or an I/O error m_currentRow
			// ends up null.
			m_currentRow = readLine(_reader);
			if(m_currentRow == null) {
				return false;
			} else {
				return true;
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
			m_currentRow = null;
			return false;
		}
	}

	/**
	 * Checks if there is another row to read and 
	 * it is before given limit number
	 * 
	 * @param limit The last allowed row to read
	 */
	@Override
	public boolean hasMoreRows(int limit) {
		// Same as hasMoreRows() but checks the caller's limit instead of the limit in parms.
		boolean currentRowRead = m_currentRowRead;
		m_currentRowRead = false;
		try {
			if(!currentRowRead) {
				return true;
			}
			if (m_rowsRead >= limit) {
				return false;
			}
			m_currentRow = readLine(_reader);
			if(m_currentRow == null) {
				return false;
			} else {
				return true;
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
			m_currentRow = null;
			return false;
		}
	}

	@Override
	public void open() {
	}

	@Override
	public void start() {
		// Closes any reader left from an earlier start() before wrapping the stream again.
		try {
			if(_reader != null) {
				_reader.close();
			}
			_reader = getReader();
		} catch (IOException e) {
	        LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
		m_currentRow = null;
		// Resets the flag so the next hasMoreRows() reads a fresh record.
		m_currentRowRead = true;
		
		
		
	}

	private BufferedReader getReader() {
		BufferedReader tmpReader = null;
		m_currentRow = null;
		// If building the reader throws, the exception is ignored and null is returned, so _reader
		// stays null.
		try {			
			tmpReader = new BufferedReader(new InputStreamReader(_inputStream, _parms.getEncoding()));
		} catch (Exception e) {
		}
	
		return tmpReader;
	}

	@Override
	public void close() {
		try {
			if(_reader != null){
				_reader.close();
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
		m_currentRow = null;
		_reader = null;
	}
	
    public static void main(String[] args) {
        try {
            ReadServiceDelimited.builder().inputStream(new FileInputStream(new File("d:/family.csv"))).parms(null).build();
        }
        catch (Exception e) {
        	System.out.println(e.getMessage());
        }
    }

	@Override
	public Object[] readline() throws DataFormatException {
		return readline(false);
	}
	/**
	 * Splits m_currentRow, which a prior hasMoreRows() must have filled, and marks it consumed.
	 */
	private Object[] readline(boolean recoverMalformedHeaderEnclosure) throws DataFormatException {
		Object[] colArray = splitRow(m_currentRow, recoverMalformedHeaderEnclosure);
		m_currentRowRead = true;
		return colArray;
	}

	/**
	 * Skips rowCount records. With the standard terminator, raw records are read with empty lines
	 * included so blank lines count, and a pending unsplit record counts as one skipped row. With
	 * a custom terminator, rows go through hasMoreRows() and readline(), so an enclosure error can
	 * be thrown while skipping.
	 */
	private void skipRowsIncludingBlankLines(int rowCount) throws Exception {
		for(int i=0;i<rowCount;i++) {
			if(_parms.isStandardTerminator()) {
				if(!m_currentRowRead) {
					 m_currentRowRead = true;
					 if(m_currentRow == null) {
						 return;
					 }
				} else {
					if(readLine(_reader, true)==null) {
						return;
					}
				}
			} else {
				if(!hasMoreRows()) {
					return;
				}
				readline();
			}
		}
	}

	/**
	 * Empty lines are dropped by default with the standard terminator.
	 */
	private String readLine(BufferedReader reader) throws IOException {
		return readLine(reader, false);
	}

	/**
	 * Returns the next record without its terminator, or null at end of stream. A custom
	 * terminator is matched character by character against the tail of the record; the standard
	 * mode ends records at CR, LF or CRLF outside enclosures.
	 */
	private String readLine(BufferedReader reader, boolean includeEmptyRows) throws IOException {
		if(!_parms.isStandardTerminator()) {
			String recordTerminator = _parms.getTerminator();
			    char[] buffer = new char[1];
			    int num_read = reader.read(buffer);
			    if (num_read == -1)
			    	return null;
			    m_rowsRead++;
			    int totalChars = num_read;
			    StringBuffer phys_record = new StringBuffer();
			    phys_record.append(buffer);
			    // A first character equal to the whole terminator is an empty record.
			    if (phys_record.toString().equals(recordTerminator)) {
			    	return "";
			    }
			    String phys_record_end = "";
			//The terminator could be some custom string, so read one character at a time
			//and compare the tail of the record with the terminator until it matches
			//or the end of the stream is reached.
			    while (true) {
			    	num_read = reader.read(buffer);
			    	totalChars += num_read;
			      //At end of stream return whatever has been collected
			      if (num_read == -1) {
			    	  if(phys_record.length()==0) {
			    		  return null;
			    	  } else {
				    	  return phys_record.toString();
			    	  }
			      }
		    	  phys_record.append(buffer);
			      // The tail is compared once the record is at least as long as the terminator.
			      // Example with terminator |~: reading a, b, | and ~ makes the tail equal |~ and
			      // returns ab. Enclosures are not tracked in this mode.
			      if(phys_record.length() < recordTerminator.length()) {
			    	  continue;
			      }
			      if(recordTerminator.length() > 0) {
				      phys_record_end = phys_record.substring(phys_record.length() - recordTerminator.length(), phys_record.length());
					  if (phys_record_end.equals(recordTerminator)) {
				        return phys_record.substring(0, phys_record.length() - recordTerminator.length());
					  }
			      }
			    }
		} else {
			StringBuilder record = new StringBuilder();
			boolean inQuotes = false;
			String delimValue = _parms.getDelimiterValue();	
			String eLeftValue = _parms.getEnclosureLeft();
			String eRightValue = _parms.getEnclosureRight();	
			int c;

			while ((c = reader.read()) != -1) {
				char ch = (char) c;
			    // Enclosures are tracked only when both are single characters, and a left
			    // enclosure opens only at the record start or right after a delimiter.
			    if (isSingleCharacter(eLeftValue, ch) && !inQuotes && isAtDelimitedFieldStart(record, delimValue)) {
			        inQuotes = true;
			        record.append(ch);
			        continue;
			    }
			    if (isSingleCharacter(eRightValue, ch) && inQuotes) {
			        // Peeks one character: a doubled right enclosure stays in the record as both
			        // characters and the value remains enclosed; otherwise the peeked character is
			        // pushed back and the enclosure closes.
			        reader.mark(1);
			        int next = reader.read();
			        if (next == ch) {
			            record.append(ch);
			            record.append((char) next);
			            continue;
			        }
			        if (next != -1) {
			            reader.reset();
			        }
			        inQuotes = false;
			        record.append(ch);
			        continue;
			    }
			    if (!inQuotes && (ch == '\n' || ch == '\r')) {
			        if (ch == '\r') {
			            // A CR followed by LF is read as one line break; any other next character
			            // is pushed back.
			            reader.mark(1);
			            int next = reader.read();
			            if (next != '\n') {
			                reader.reset();
			            }
			        }
			        if (record.length() > 0 || includeEmptyRows) {
			            m_rowsRead++;
			            return record.toString();
			        }
			        continue;
			    }
			    record.append(ch);
			}
			if (record.length() > 0) {
			    m_rowsRead++;
			    // The last record, ended by end of stream rather than a line break, is trimmed
			    // before it is returned.
			    return record.toString().trim();
			}
			return null;
		}
	}

	private boolean isSingleCharacter(String value, char ch) {
		return value != null && value.length() == 1 && value.charAt(0) == ch;
	}

	/**
	 * True at the record start or when the record ends with the delimiter; a null or empty
	 * delimiter gives true only at the start.
	 */
	private boolean isAtDelimitedFieldStart(StringBuilder record, String delimValue) {
		return record.length() == 0 ||
				(delimValue != null && !delimValue.isEmpty() && record.length() >= delimValue.length() && record.substring(record.length() - delimValue.length()).equals(delimValue));
	}

	public static ReadService.Builder builder() {
		return new Builder();
	}

	protected static class Builder implements ReadService.Builder {
		@Override
		public ReadService build() {
			// parms is cast to ReadParmsDelimitedAPI, so a different parameter type fails here
			// with a ClassCastException; null passes through and the constructor supplies
			// defaults.
			return new ReadServiceDelimited(inputStream, (ReadParmsDelimitedAPI)parms, responseLocales);
		}

		@Override
		public Builder inputStream(InputStream inputStream) {
			this.inputStream = inputStream;
			return this;
		}

		@Override
		public Builder parms(ReadParmsAPI parms) {
			this.parms = parms;
			return this;
		}

		@Override
		public Builder responseLocales(Iterable<Locale> responseLocales) {
			this.responseLocales = responseLocales;
			return this;
		}

		private InputStream inputStream = null;
		private ReadParmsAPI parms = null;
		private Iterable<Locale> responseLocales = null;	
	}
}
