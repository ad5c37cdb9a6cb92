/*
 * Turns a result set into a SQL script of Oracle INSERT statements, one statement per row. start()
 * writes a comment line and SET DEFINE OFF, and records whether the session's decimal separator is
 * a comma. Each row is then framed by startRow(), which writes the insert prefix with the column
 * list, and endRow(), which closes the statement. In between, printColumn() appends one SQL
 * literal or conversion call per value, chosen by JDBC type. Optional commits are written every
 * commitRows rows and once more at end() for any remainder. When no output stream or zip writer is
 * set, the overridden write() collects the text in sb for getString().
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.nls.NLSProvider;
import oracle.jdbc.OracleClob;
import oracle.jdbc.OracleTypes;
import oracle.sql.BFILE;

public class InsertFormatter extends ResultsFormatter {
    public static final String TYPE = "INSERT";
    public static final String EXT = "sql";
    public static final String KEY_REC_TERM = "EXPORT_INS_REC_TERM";
    public static final String COMMIT = "COMMIT";
    public static final String COMMIT_ROWS = "COMMIT_ROWS";
    
    private static final Logger LOGGER = Logger.getLogger(InsertFormatter.class.getName());
		
	/**
	 * Receives all output when no stream or zip writer is attached. It is reset by start().
	 */
	StringBuffer sb = new StringBuffer();
    
    String tableName;    
    boolean isTruncate;
    boolean isCommit;
    int commitRows;
    /**
     * Set in start(). When true, numeric literals are quoted so that a comma decimal separator is
     * not read as a value separator.
     */
    boolean isDecSepComma;
    /**
     * rowCount counts every row written. block counts rows since the last commit and drives the
     * periodic commits in endRow().
     */
    long rowCount;
    float block;
    
    public InsertFormatter() {
        super(TYPE, "SQL File", EXT);
    }

    public String getString() {
        return sb.toString();
    }
    
    public boolean allowsHeader(){ return false; }
    
    
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tName) {
		tableName = tName;
	}
	
    @Override
    public void start() throws IOException {
    	sb = new StringBuffer();
        write("REM INSERTING into "+tableName);
        write(getLineTerminator());
        write("SET DEFINE OFF;");
        write(getLineTerminator());
        isDecSepComma = ',' == NLSProvider.getProvider(getWrapper().getConnection()).getDecimalSeparator();
        block = 0;
        rowCount = 0;
    }

    @Override
    public void startRow() throws IOException {

        // The column list is rebuilt for every row, so each INSERT stands on its own. A leading
        // column named "Row" is left out of the list. Each name is double-quoted through DBUtil.
        int size = getColumnCount();
        StringBuffer header = new StringBuffer();
        
        int x = 0;
        if ( "Row".equals(getColumnName(0))) { x = 1; }
        
        if ( size > x ) {
	        header.append( DBUtil.addDoubleQuote(getColumnName(x)) );
	        x++;
        }

        for ( int i = x; i < size; i++ ) {
        	header.append(',').append( DBUtil.addDoubleQuote(getColumnName(i)) );
        }

        write("Insert into ");
        // A name containing a dot is treated as schema-qualified and written unchanged. A plain
        // name is double-quoted.
        if ( -1 < getTableName().indexOf(".")) {
        	write(tableName);
        }
        else {
        	write(DBUtil.addDoubleQuote(tableName));        	
        }
        write(" (" + header + ") values (");

        rowCount++;
        block++;
    }


    @Override
    public void printColumn( Object col, int viewIndex, int modelIndex ) throws IOException {
    	String str = null;
    	String colm = "";
    	// The comma separator is omitted only before the value at view index 0.
    	String sep = (0 == viewIndex ? "" : ","); 
		if(null!=col){
			int type = getDataType( viewIndex );
			// A DATE is written as a plain quoted string when no date format is set. Otherwise it
			// becomes a to_date call that uses the configured format.
			if(Types.DATE == type || getDataTypeName(viewIndex).equals("DATE")){
				if(null==getDateFormat()){
					colm = sep+"'"+cleanString(getValue(col).toString())+"'";
				}else{
					colm = sep+"to_date('"+cleanString(getValue(col).toString())+"','"+getDateFormat()+"')";
				}
			}else if(   Types.DECIMAL == type || Types.REAL  == type || Types.DOUBLE  == type || Types.FLOAT   == type
						|| Types.INTEGER == type || Types.NUMERIC == type || Types.BIGINT == type
						|| Types.TINYINT == type){
				colm = cleanString(getValue(col).toString() );
				// With a comma separator, 1.5 may print as 1,5, which would split into two values
				// in the VALUES list. Quoting gives '1,5' instead. Values that already start with
				// a quote are left alone.
				if (isDecSepComma && !colm.startsWith("'")) colm = "'" + colm + "'";
				colm = sep + colm;
			}else if ( Types.TIMESTAMP == type || OracleTypes.TIMESTAMPLTZ == type){
				colm = sep + "to_timestamp('"+getValue(col)+"','"+ getTimeStampFormat() +"')";
			}else if ( OracleTypes.TIMESTAMPTZ == type ) {
				colm = sep + "to_timestamp_tz('"+getValue(col)+"','"+ getTimeStampTZFormat() +"')";
			}else if ( Types.CLOB == type ) {
                try {
					String str1 = getClobString(col, "TO_CLOB");
					if (null == str1 || str1.isEmpty()) {
						colm = sep + " EMPTY_CLOB()";
					} else {
						colm = sep + str1;
					}
				} catch (SQLException sqle) {
					colm = sep + " EMPTY_CLOB()";
				}
			}else if ( Types.NCLOB == type ) {
                try {
					str = getClobString(col, "TO_NCLOB");
					if (null == str || str.isEmpty()) {
						colm = sep + " EMPTY_NCLOB()";
					} else {
						colm = sep + str;
					}
				} catch (SQLException sqle) {
					colm = sep + " EMPTY_NCLOB()";
				}
			}else if ( Types.BLOB == type ) {
				// The BLOB is hex-encoded and wrapped in TO_BLOB(HEXTORAW(...)). If it cannot be
				// read, EMPTY_BLOB() is written.
				try {
					str = getHexEncodedBlob(col);
					colm = sep + "'" + str + "'";
					colm = sep + str;
				} catch (SQLException e) {
					colm = sep + " EMPTY_BLOB()";
				}
			}else if ((col instanceof byte[]) && (OracleTypes.RAW == type || Types.BINARY == type || Types.VARBINARY == type)) {
				str = byteArrayToHexValue(col);
				colm = sep + "'" + str + "'";
			}
			else if(OracleTypes.BFILE == type){
				try {
					colm = sep+" BFILENAME ('"+((BFILE)col).getDirAlias()+ "', '" + ((BFILE)col).getName() + "')";
				} catch (SQLException e) {
					// A failure to read the BFILE's directory alias or name is rethrown as an
					// IOException, which stops the export.
					throw new IOException(e.getMessage());
				}
			}
			else if(Types.ARRAY == type){
				colm = sep + getValue(col).toString();
			}
			else if(Types.STRUCT == type){
				colm = sep + getValue(col).toString();
			}
			else{
				colm = sep+"'"+cleanString(getValue(col).toString())+"'";
			}
	   }else{
		   // A null value is written using the configured null text.
		   colm = sep + getNullDisplay();
	   }
		write( colm );
	}
    
    /**
     * Asks getValue for its rendering of null and falls back to the SQL keyword null when that
     * rendering is itself null.
     */
    private String getNullDisplay() {
        Object nullValue = getValue( null );
        return null != nullValue ? nullValue.toString() : "null";
    }

    /**
     * Doubles each single quote so the text can sit inside a SQL string literal. For example,
     * O'Brien becomes O''Brien.
     */
    public String cleanString(String str){
    	String newStr = "";
    	Character qt = '\'';
    	for(int i=0;i<str.length();i++){
    		Character ch = str.charAt(i);
    		if(ch.equals(qt))
    			newStr += "''";
    		else
    			newStr +=  ch ;
    	}
    	return newStr;
    }

    @Override
    public void endRow() throws IOException {
        write(");" + getLineTerminator());
        
        // With commitRows set to 100, a commit follows rows 100, 200 and so on, and block is reset
        // after each. A commitRows of 0 or less never commits here.
        if (isCommit && 0 < commitRows && block == commitRows) {
        	write("commit;" + getLineTerminator());
        	block = 0;
        }
    }

    @Override
    public void end() throws IOException {
  		// This commits the rows left after the last periodic commit. For example, with 250 rows
  		// and commitRows of 100, the final 50 are committed here.
  		if (isCommit && 0 != block) {
    		write("commit;" + getLineTerminator());
    	}
    }
    
    public Boolean getPromptForTable(){
        return true;}

    
    /**
     * Writes go to the buffer when no output is attached. checkAndFlush runs after every non-null
     * write either way.
     */
    protected void write(String s) throws IOException {
    	if (null != s) {
    		if (null == _out && null == _zipper) {
    			sb.append(s);
    		} else {
    			super.write(s);
    		}
    		checkAndFlush();
    	}
    }
    
    public boolean allowsLobs() { return false; }
    public boolean allowsVirtual() { return false; }
    
    /**
     * A CLOB longer than 500 characters is read in 500-character pieces. Each piece is wrapped as
     * function(q'[...]'), and the pieces are joined with a line break and "||". Shorter text
     * becomes one quoted literal with its quotes doubled. An empty CLOB gives "", which
     * printColumn turns into an empty-LOB call.
     */
    private String getClobString( Object clob, String function ) throws SQLException {
        long length = 0;
        if ( clob instanceof OracleClob ) {
            length = ((OracleClob) clob).length();
        }
        else {
            length = ((Clob) clob).length();
        }

        if (500 < length) {
            StringBuilder work = new StringBuilder();
            Reader dataReader = null;
            if ( clob instanceof OracleClob ) {
                dataReader = ((OracleClob) clob).getCharacterStream();
            }
            else {
                dataReader = ((Clob) clob).getCharacterStream();
            }

            char cbuf[] = new char[500];
            int charsRead = 0;
            String savedQuote = "";
            String CONCAT = getLineTerminator() + "|| ";
            String concat = "";
            try {
                while (-1 != (charsRead = dataReader.read(cbuf, 0, 500))) {
                    work.append(concat + function + "(q\'[");
                    for (int i = 0; i < charsRead; i++) {
                        work.append(cbuf[i]);
                    }
                    work.append("]\')");
                    concat = CONCAT;
                }
            }
            catch (IOException e) {
            	LOGGER.log(Level.WARNING, e.getMessage(), e);
                // A read failure mid-stream discards the partial text and returns an empty CLOB
                // call.
                return " EMPTY_CLOB()";
            }
            return work.toString();
        }

        else if ( 0 < length ) {
            return "\'" + cleanString( getValue( clob ).toString() ) + "\'";
        }

        return "";
    }
    

    /**
     * Get Hex Encoded String from blob data.
     * @param aBlob: Blob column
     */
    private String getHexEncodedBlob( Object aBlob ) throws SQLException {
        Blob blob = (Blob) aBlob;
        
        long blobLength = blob.length();
        int chunkSize = 1300;
        StringBuilder encodedString = new StringBuilder();
        for (int offset = 0; offset < blobLength; offset += chunkSize) {
            int length = (int)Math.min(chunkSize, blobLength - offset);
            byte[] chunkBytes = blob.getBytes(offset + 1, length);

            // Append this as a hex-encoded string
            encodedString.append( byteArrayToHexValue(chunkBytes) );
        }
        return getInsert( encodedString.toString() );
    }
    
    
    /**
     * Splits the hex text into quoted literals of at most 100 characters, joined by a line break
     * and "||", inside TO_BLOB(HEXTORAW(...)). For example, 6000 hex characters become 60
     * literals.
     */
    private String getInsert(String encodedString) {
        StringBuilder work = new StringBuilder();
        Reader dataReader = new StringReader(encodedString);

        char cbuf[] = new char[500];
        int charsRead = 0;
        String CONCAT = getLineTerminator() + "|| ";
        String concat = "";
        try {
            work.append("TO_BLOB(HEXTORAW(");
            while (-1 != (charsRead = dataReader.read(cbuf, 0, 100))) {
                work.append(concat).append("'");
                work.append(cbuf, 0, charsRead);
                work.append("\'");
                concat = CONCAT;
            }
            work.append("))");
        }
        catch (IOException e) {
        	LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        return work.toString();
    }

    /**
     * Adding 0x100 before converting to base 16 forces three digits, and substring(1) then keeps
     * the last two. For example, byte 0x0A gives 266, which is "10a", which becomes "0a". Byte -1
     * is masked to 255, giving "1ff", which becomes "ff".
     */
    private String byteArrayToHexValue( Object col ){
    	byte[] b = (byte[])col;
    	StringBuilder result = new StringBuilder();
        for (int i=0; i < b.length; i++) {
          result.append( Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 ) );
        }
        return result.toString();
    }

    /**
     * It supports LineTerminator options
     */
    public boolean isLineTerminatorSupported() {
    	return true;
    }
    /**
     * It supports Table name options
     */
    public boolean isTableNameSupported() {
    	return true;
    }
    /**
     * It supports KEY_REC_TERM
     */
    public String getLineTerminatorConfigKey(){
    	return KEY_REC_TERM;
    }

    
    /**
     * It supports truncate option (INSERT formatter dependent)
     */
    public boolean isTruncateSupported() {
    	return true;
    }
    /**
     * truncate option (INSERT formatter dependent)
     */
    public boolean isTruncate() {
    	return isTruncate;
    }
    public void isTruncate(boolean value) {
    	isTruncate = value;
    }

    /**
     * It supports commit option (INSERT formatter dependent)
     */
    public boolean isCommitSupported() {
    	return true;
    }
    /**
     *  commit option (INSERT formatter dependent)
     */
    public boolean isCommit() {
    	return isCommit;
    }
    public void isCommit(boolean value) {
    	isCommit = value;
    }
    
    /**
     * number of rows
     */
    public int getCommitRows() {
		return commitRows;
	}
    public void setCommitRows(int commitRows) {
		this.commitRows = commitRows;
	}
    
    /**
     * returns commit config key (INSERT formatter dependent)
     */    
	@Override
	public String getCommitConfigKey() {
		return COMMIT;
	}

    /**
     * returns commit rows config key (INSERT formatter dependent)
     */    
	@Override
	public String getCommitRowsConfigKey() {
		return COMMIT_ROWS;
	}
	
	public Boolean isCandidateForSpoolMax(){
		return true;
	}
}
