/*
 * Writes result sets as tab-separated text. start() optionally writes a header line of enclosed
 * column names, and then each row's columns are written by printColumn and ended by endRow with
 * the line terminator. Only character and CLOB columns get the enclosure characters, and values
 * pass through cleanString so double quotes are doubled. The delimiter is always the fixed tab
 * from getDefaultDelimiter, because isDelimiterConfigurable returns false.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Types;

import oracle.dbtools.raptor.utils.DataTypesUtil;

public class TxtFormatter extends ResultsFormatter {

  public static final String TYPE = "TEXT";
  public static final String EXT = "tsv";
  public static final String DEFAULT_DELIMITER = "\t";
  
  public static final String KEY_HEADER = "EXPORT_TXT_HEADER";
  public static final String KEY_DELIMITER = "EXPORT_TXT_DELIMITER";
  public static final String KEY_REC_TERM = "EXPORT_TXT_REC_TERM";
  public static final String KEY_ENCLOSURES = "EXPORT_TXT_ENCLOSURES";
  public static final String KEY_ENCL_LEFT = "EXPORT_TXT_ENCL_LEFT";
  public static final String KEY_ENCL_RIGHT= "EXPORT_TXT_ENCL_RIGHT";
  public static final String KEY_ENCL_RIGHT_DOUBLE= "EXPORT_TXT_ENCL_RIGHT_DOUBLE";
  
  private boolean _isHeader;
  
  public TxtFormatter() {
    super( TYPE, Messages.getString( "TxtFormatter.0" ), EXT ); //$NON-NLS-1$
  }

  @Override
  public void start() throws IOException {
	  // take the enclosures from the sql.format.full options, if given
	  if(getScriptContext()!=null) {
		  // Positions 3 and 4 of the options array, when present, replace the left and right
		  // enclosures; a shorter or missing array leaves the current enclosures unchanged.
		  String[] formatterOptions = (String[])getScriptContext().getProperty("sql.format.full");
		  if(formatterOptions!=null && formatterOptions.length>3) {
			    _enclosureLeft = formatterOptions[3];
		  }
		  if(formatterOptions!=null && formatterOptions.length>4) {
			    _enclosureRight = formatterOptions[4];
		  }
	  }
    String name;
    int i;
	String tab = this.getDefaultDelimiter();
	// Header names are always enclosed and are not passed through cleanString. For example,
	// columns ID and NAME with quote enclosures give "ID"<tab>"NAME" followed by the line
	// terminator.
	if (isHeader())
	{
	    int size = getColumnCount();

	    for (i = 0; i < size; i++) {
	      name = getColumnName( i );
	      
	      // The tab goes between names only, so the last name has no trailing delimiter.
	      if (i < size -1) {
	        write( getEnclosureLeft() + name + getEnclosureRight() + tab);
	      }
	      else {
	        write( getEnclosureLeft() + name + getEnclosureRight());
	      }
	    }      
	    write( getLineTerminator() );
	}
  }

  @Override
  public void startRow() throws IOException {
    // no op
  }

  @Override
  public void printColumn( Object col, int viewIndex, int modelIndex ) throws IOException {

    // only character columns are enclosed; columns after the first are preceded by the delimiter
        String colm = "";
        String lEncl = null;
        String rEncl = null;
        
        int type = getDataType(viewIndex);
        // Only these java.sql.Types codes are enclosed. getDataType returns -1 on error, which
        // falls into the unenclosed branch.
        if(type ==Types.CHAR || 
        		type ==Types.NCHAR ||
        		type ==Types.LONGVARCHAR ||
        		type ==Types.LONGNVARCHAR ||
        		type ==Types.VARCHAR ||
        		type ==Types.NVARCHAR ||
        		type ==Types.CLOB
        		) { 
	        lEncl = getEnclosureLeft();   
	        rEncl = getEnclosureRight();  
        }else {
            lEncl = "";   
            rEncl = "";  
        }

      // Column 0 starts the line, and later columns get a leading tab. For example, a VARCHAR
      // value a"b at viewIndex 1 becomes <tab>"a""b", and a null NUMBER at viewIndex 2 becomes
      // just <tab>. A null character column still writes its empty enclosures.
      if (col != null && viewIndex ==0){
    	  colm = lEncl + cleanString(getValueClobCheck(col)) + rEncl ;    
      }
      else if (col == null && viewIndex ==0){
    	  colm = lEncl + rEncl ;
      }
      else if (col != null && viewIndex >0){
    	  colm = getDefaultDelimiter() + lEncl + cleanString(getValueClobCheck(col)) + rEncl ; 
      }
      else if (col == null && viewIndex >0){
    	  colm = getDefaultDelimiter() + lEncl + rEncl;
      }
      write(colm);
           
  } 
  
  String getValueClobCheck(Object obj){
	  String val = null;
	  // A CLOB is read through the connection. When the script context has a "long" property, it
	  // limits how much of the value is read.
	  if( obj instanceof Clob ) {
          Integer size = null;
          if(getScriptContext()!=null) {
        	  size = (Integer) getScriptContext().getProperty("long");
          }
          if (size!=null) {
        	  val = DataTypesUtil.stringValue(obj, getConnection(), size.intValue());
          }else {
        	  val = DataTypesUtil.stringValue(obj, getConnection());
          }
	    } else {
	      //convert date, timestamp, etc. to NLS string
	      val = getValue( obj ).toString();
	    }
      return val;
  }

  @Override
  public void endRow() throws IOException {
    write(getLineTerminator());
  }

  @Override
  public void end() throws IOException {
    // no op
  }

  @Override
  public void setTableName( String tName ) {
  }

	@Override
	public boolean allowsLobs() {
		return true;
	}
	
	@Override
	public boolean isHeaderOptionSupported()
	{
		return true;
	}
	
	@Override
	public void isHeader(boolean isHeader)
	{
		_isHeader = isHeader;
	}
	
	@Override
	public boolean isHeader()
	{
		return _isHeader;
	}
	
	@Override
	public boolean isLineTerminatorSupported()
	{
		return true;
	}
	
	@Override
	public boolean isDelimiterSupported()
	{
		return true;
	}
	
	@Override
	public boolean isDelimiterConfigurable()
	{
		return false;
	}
	
	@Override
	public String getDefaultDelimiter()
	{
		return DEFAULT_DELIMITER;
	}
	
	@Override
	public boolean isEnclosuresSupported()
	{
		return true;
	}
	
	@Override
	public String getHeaderConfigKey()
	{
		return KEY_HEADER;
	}
	
	@Override
	public String getLineTerminatorConfigKey()
	{
		return KEY_REC_TERM;
	}
	
    @Override
    public String getDelimiterConfigKey()
    {
    	return KEY_DELIMITER;
    }
    @Override
    public String getEnclosuresConfigKey()
    {
    	return KEY_ENCLOSURES;
    }
    
    @Override
    public String getEnclosureLeftConfigKey()
    {
    	return KEY_ENCL_LEFT;
    }
    
    @Override
    public String getEnclosureRightConfigKey()
    {
    	return KEY_ENCL_RIGHT;
    }
    
    @Override
    public String getEnclosureRightDoubleConfigKey()
    {
    	return KEY_ENCL_RIGHT_DOUBLE;
    }

    @Override
    public Boolean isCandidateForSpoolMax() {
    	// Returns true, unlike the base class, so this formatter is eligible for the spool-max
    	// handling that the base class turns off by default.
    	return true;
    }
}
