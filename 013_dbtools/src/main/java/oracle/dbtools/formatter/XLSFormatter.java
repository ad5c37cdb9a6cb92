/*
 * Writes a query result into an Apache POI spreadsheet, one sheet row per result row and one cell
 * per column, then serializes the whole workbook to the formatter's output stream. The caller
 * drives it in order: start builds the workbook, sheet, cell styles and optional header row;
 * startRow, printColumn for each value and endRow repeat per row; end adds the optional SQL sheet
 * and writes. The workbook, current sheet, current row and row counter are fields shared across
 * these calls. newWorkbook is the hook a subclass overrides to produce a different file format.
 */
package oracle.dbtools.formatter;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Types;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.format.FormatterService;
import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.Messages;
import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.sql.DATE;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class XLSFormatter extends ResultsFormatter implements FormatterService {

	public static String TYPE = "XLS";
	public static String EXT  = "xls";
    
    // Preference keys for the export options
    public static String XLS_HEADER = "EXPORT_XLS_HEADER";
    public static String  XLS_SAVE_QUERY  = "EXPORT_XLS_SAVE_QUERY";
    public static String XLS_QUERY_WS_NAME = "EXPORT_XLS_QUERY_WS_NAME";
    public static String XLS_WS_NAME = "EXPORT_XLS_WS_NAME";

	// Apache POI workbook state
	protected Workbook workbook;
	protected Sheet sheet;
    protected CreationHelper _creationHelper;
	/**
	 * Counts completed end calls; while it is zero createWorkBook makes a new workbook, afterwards
	 * it adds sheets to the existing one, and end uses it to find the data sheet and the SQL row.
	 */
	protected int _sheetIndex=0;
	/**
	 * Index of the last row written on the current sheet; -1 before the first data row when no
	 * header row exists.
	 */
	protected long _rownum;
	protected Row _currRow;
    private  Cell _currCell;
    private CellStyle _rightAlign;
    private CellStyle _fullDateStyle;
    private CellStyle _shortDateStyle;
    private long _cell;
   
    private boolean  _isHeader;
    private boolean  _saveQuery;
    
	private boolean _isDataNameUser = false;

    private String _queryName;
    private String _dataName;
    private String _dataNameUser;
    private String _tableName;
   
	public XLSFormatter(){
		super(TYPE, "XLSXFormatter.0", EXT);
	}

	public XLSFormatter(String type, String filterText, String ext){
		super(type, filterText, ext);
	}
   
	protected Workbook newWorkbook() {
		return new HSSFWorkbook();
	}
	
	/**
	 * Name precedence is a non-blank name from setDataName, then a non-blank _tableName, then the
	 * localized default text; the chosen name is then made legal and unique.
	 */
	protected void createWorkBook(){
		if(_sheetIndex==0)
			workbook = newWorkbook();

		if(_isDataNameUser){
			_dataName = _dataNameUser;
		}else if(isNotNullAndNotBlack(_tableName)){
			_dataName = _tableName;
		}else{
			_dataName =  Messages.getString("ExcelFormatter.3");
		}
		_dataName = getUniqueSheetName(_dataName);
        sheet = workbook.createSheet(_dataName);
        _creationHelper = workbook.getCreationHelper();
	}

    /**
     * Strips backslash, brackets, ?, *, colon and slash and cuts the name to 30 characters. If
     * that sheet exists, _2, _3 and so on are appended until a free name appears, so with "Sales"
     * taken the result is "Sales_2". If the free candidate is over 30 characters, one character is
     * dropped from the base, the counter resets and the bare shorter base is tried, so a taken
     * 30-character name yields its first 29 characters when that is free. A base shorter than 2
     * characters is returned unchanged.
     */
    private String getUniqueSheetName(String sheetName) {
        Integer suffix = new Integer(1);
        String name = sheetName.replaceAll("[\\\\\\[\\]\\?\\*\\:\\/]", "");
        int len = name.length();
        if (len > 30){
            name = name.substring(0,30);
        }
        String origname = name;
        Sheet sheet = workbook.getSheet(name);
        while(sheet != null){
            suffix = suffix+1;
            name = origname + "_"+suffix.toString();
            sheet = workbook.getSheet(name);
            if(sheet==null && name.length()>30){
                origname = origname.substring(0, origname.length()-1);
                if(origname.length() <2){
                	return origname;
                }
                suffix = 1;
                name = origname;
                sheet = workbook.getSheet(name);
            }
        }
        return name;
    }
    	
	/** 
	 * The table name is ignored; the sheet name comes from the user or the default.
	 */
    @Override
    public void setTableName(String tName){
    }
	
	public void start() throws IOException {
		createWorkBook();
		    
        _rightAlign = workbook.createCellStyle();
        _rightAlign.setAlignment(HorizontalAlignment.RIGHT);

	    Font font =workbook.createFont();
	    // The font name is the one java.awt.Font.decode(null) reports, AWT's default Dialog font,
	    // and it is applied only to the right-aligned numeric style.
	    font.setFontName(java.awt.Font.decode(null).getName());
	    _rightAlign.setFont(font );
	
        // Two date styles let printColumn choose between a date-time display and a date-only
        // display per cell.
        _fullDateStyle = workbook.createCellStyle();
        _fullDateStyle.setDataFormat(_creationHelper.createDataFormat().getFormat("m/d/yyyy h:mm AM/PM"));
        
        _shortDateStyle = workbook.createCellStyle();
        _shortDateStyle.setDataFormat(_creationHelper.createDataFormat().getFormat("m/d/yyyy"));

        _currRow = null;
        _currCell=null;
        
        // With a header, row 0 holds the column names and the freeze pane at row 1 keeps them
        // visible while scrolling; without one _rownum starts at -1 so the first startRow writes
        // row 0.
        if(isHeader()){
        	_rownum =0;
        	short s = Short.valueOf("" +_rownum); //FIXME not sure why using short?
        	_currRow = sheet.createRow(s);
        	int cell = 0;
			int size =getColumnCount();
			for (int i = 0; i < size; i++) {
        	   _currCell = _currRow.createCell(cell);
               _currCell.setCellValue(getColumnName(i));
               cell++;
            }
			sheet.createFreezePane(0, 1,0, 1);
        }else{
    	   _rownum= -1;
        }
	}
	
	/**
	 * Once the counter passes getRowLimit, a new sheet with POI's default name replaces sheet and
	 * counting restarts, so data continues on it from row 1 with no header. With the 65000 limit
	 * the first sheet's last data row is 65001, inside the 65,536 rows an .xls sheet allows.
	 */
	public void startRow() throws IOException{
		if (_rownum > getRowLimit()){
	        sheet = workbook.createSheet();
	        _rownum=0;
		}
		_rownum++;
		int s = Integer.valueOf(new String("" +_rownum)).intValue();
		_currRow = sheet.createRow(s);
     }
	
	protected int getRowLimit(){
		return 65000;
	}

	public void printColumn(Object col, int viewIndex, int modelIndex) throws IOException {
		try{
			// The cell goes in column viewIndex; if the column type cannot be read the warning is
			// logged and type stays 0, which matches no case below and falls to the text branch.
			_currCell = _currRow.createCell(viewIndex);
			_cell++;
			int type=0;
			try{
				type=getDataType(viewIndex);
			}catch(Exception e){
	           Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString() , e);
			}
			switch (type){
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.FLOAT:
			case Types.DOUBLE: {
				BigDecimal bd=null;
				if(col != null){
					_currCell.setCellStyle(_rightAlign);
		            // Numbers are parsed from toString; if that fails, the text from getValue is
		            // parsed with commas turned into dots, so "1,5" becomes 1.5, and the cell
		            // stores the double. A null number becomes an empty text cell.
		            try{
		            	bd = new BigDecimal(col.toString());
		            }catch(Exception bde){  // convert ',' to '.'
		            	bd = new BigDecimal(getValue(col).replace(",", "."));
		            }
		            NLSUtils.format(getConnection(), bd);
		            _currCell.setCellValue(bd.doubleValue());
				}else{
					_currCell.setCellValue("");
				}
				break;
			}
	        case Types.DATE: {
	            if (col != null) {
	                // The value is cast to oracle.sql.DATE; the style depends only on the hour of
	                // day, so 14:05 gets the date-time format and midnight the date-only one. A
	                // null date leaves the created cell empty.
	                Calendar cal = Calendar.getInstance();
	                cal.setTime(((DATE)col).dateValue());
	                // Determine if the date value has any time component. 
	                // If no time component, just show date, otherwise include date and time.
	                int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
	                _currCell.setCellStyle(hour != 0? _fullDateStyle: _shortDateStyle);
	                _currCell.setCellValue( cal );
	            }
	                break;
	            }
			default: {
				if(col != null)
					_currCell.setCellValue(getValue(col));
				break;
			}
			}
		} catch (Exception e) {
           // Any failure while filling a cell is logged and swallowed, so one bad value does not
           // stop the rest of the row.
           Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString() , e);
		}
    }

	public void endRow() throws IOException {
		// Only the per-row cell counter is reset here; nothing is written to the stream until end.
		_cell=0;
	}

	public void end() throws IOException {
		// Put in the save query if the user specified it regardless of the header status.
		if(_saveQuery){
			String sql = getWrapper().getSQL();
			if(sql!= null){
				sheet = workbook.getSheetAt(_sheetIndex);
		        sheet.setFitToPage(true);
		        if (_queryName == null || _queryName.trim().length() == 0)
		        	_queryName = "SQL"; 
		        sheet = workbook.getSheet(_queryName);
				if(sheet == null){
			        sheet = workbook.createSheet(_queryName);
			    }
			    _currRow = sheet.createRow(_sheetIndex+1);
				int s =0;
				_currCell = _currRow.createCell(s);
				_currCell.setCellValue(sql);
				s=1;
			}
		}
		// The counter advances before writing, and each end call serializes the whole workbook
		// built so far.
		_sheetIndex= _sheetIndex+1;
		write();
	}

	@Override
	public boolean allowsLobs() {
		return true;
	}
	
	public boolean isHeaderOptionSupported() {
		return true;
	}
	
	@Override
	public void isHeader(boolean isHeader) {
		_isHeader = isHeader;
		
	}
	public boolean isHeader() {
		return _isHeader;
		
	}
	
    @Override
    public boolean isDataNameSupported() {
        return true;
    }

	
	/**
	 * get the name to be displayed
	 */
    public String getDataName() {
        return _dataName;
    }

    
    @Override
    public void setDataName(String name) {
    	// Blank or null names are ignored and any earlier user name stays in effect.
    	if(isNotNullAndNotBlack(name)){ // only set _dataNameUser (which is checked in start and used)
    		_isDataNameUser = true;
    		_dataNameUser = name;
    	}
    }
    
	
	@Override
	public boolean isQuerySupported() {
		return true;
	}
	
	public boolean isQuerySaved() {
		return _saveQuery;
	}
	
	@Override
	public void isQuerySaved(boolean value) {
		_saveQuery = value;		
	}
	
	public String getQueryName() {
		return _queryName;
	}

	@Override
	public void setQueryName(String name) {
		_queryName = name;
	}

	public String getHeaderConfigKey() {
		return XLS_HEADER;
	}

	public String getDataNameConfigKey() {
		return XLS_WS_NAME;
	}

	public String getQueryConfigKey() {
		return XLS_SAVE_QUERY;
	}
	
	public String getQueryNameConfigKey() {
		return XLS_QUERY_WS_NAME;
	}

    @Override
    public int validateOptions(){
    	int status=0;
        try{
        	// Returns 1 with a message when the query sheet and the data sheet would get the same
        	// name after trimming, such as both "Data"; otherwise 0. _dataName is only set in
        	// createWorkBook, so before start the comparison is against null and passes.
        	if(_saveQuery && _queryName!=null && isNotNullAndNotBlack(_dataName) && _queryName.trim().equals(_dataName.trim())){
        		setValidationMessage(Messages.getString("XLSFormatter.NameError"));
        		status=1;
        	}
		}catch(Exception e){
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getStackTrace()[0].toString() , e);
		}
    	return status;
    }

    @Override
	protected String getValue(Object col){
       try{
		// A CLOB is read in 4000-character pieces from 1-based positions, so a 9000-character CLOB
		// is read at 1, 4001 and 8001. Other values use the parent's getValue as text; any failure
		// is logged and null is returned.
		if (col instanceof Clob){
			Clob clob = (Clob)col;
			int length = 4000;
			StringBuffer value = new StringBuffer();
			while (value.length() < clob.length()) {
				value.append(clob.getSubString(value.length() + 1, length));
			}
			return value.toString();
		}
		return super.getValue(col).toString();
       }catch(Exception e){
           Logger.getLogger(DataTypesUtil.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString() , e);
       }
       return null;
	}
   
    protected void write() throws IOException {
        // Writes only once a workbook exists, that is after start has run.
        if(null != workbook) {
            workbook.write(getOutputStream());
        }
    }
    
	protected boolean isNotNullAndNotBlack(String s) {
		// Whitespace-only strings count as blank, through String.isBlank.
		return s != null && !s.isBlank();
	}
	
	// Formatter
	public Class<? extends IResultFormatter> getFormatterClass() {
		// Returns the runtime class, so a subclass such as XLSXFormatter reports itself rather
		// than this class.
		return (Class<? extends IResultFormatter>) this.getClass();
	}  
}
