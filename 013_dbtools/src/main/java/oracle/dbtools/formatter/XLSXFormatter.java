/*
 * Produces .xlsx output by reusing the XLS row and cell logic on a streaming SXSSF workbook,
 * flushing finished rows out of memory as new rows start and disposing the workbook's temporary
 * files when the stream closes.
 */
package oracle.dbtools.formatter;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class XLSXFormatter extends XLSFormatter {

	public static final String TYPE = "XLSX";
	public static final String EXT  = "xlsx";
	
    public static String XLSX_HEADER = "EXPORT_XLSX_HEADER";
    public static  String XLSX_SAVE_QUERY = "EXPORT_XLSX_SAVE_QUERY";
    public static String XLSX_QUERY_WS_NAME = "EXPORT_XLSX_QUERY_WS_NAME";
    public static String XLSX_WS_NAME = "EXPORT_XLSX_WS_NAME";
 
    public static final String KEY_HEADER = XLSX_HEADER;
    public static final String KEY_DATA_NAME = XLSX_WS_NAME;
    public static final String KEY_QUERY = XLSX_SAVE_QUERY;
    public static final String KEY_QUERY_NAME = XLSX_QUERY_WS_NAME;
 	
	public XLSXFormatter(){
		super(TYPE, TYPE, EXT);
	}
	
	public XLSXFormatter(String type, String filterText, String ext){
		super(type, filterText, ext);
	}
	   
	@Override
    public String getExt() {
    	return EXT;
    }

	@Override
	protected Workbook newWorkbook() {
		// A window of -1 turns off automatic flushing, so rows stay in memory until startRow or
		// checkAndFlush flushes them.
		return new SXSSFWorkbook(-1);
	}
	
	@Override
	public void startRow() throws IOException{
		if (_rownum > getRowLimit()){
			((SXSSFSheet)sheet).flushRows(0);
	        sheet = workbook.createSheet();
	        _rownum=0;
		}else {
			checkAndFlush();
		}
		_rownum++;
		int s = Integer.parseInt("" +_rownum);
		_currRow = sheet.createRow(s);
		
     }
	
	protected void checkAndFlush() throws IOException{
		// After 20 increments the next call flushes every row of the sheet except the newest 20
		// and restarts the count.
		if(_writeTracker<20){
			_writeTracker++;
		}else{
			((SXSSFSheet)sheet).flushRows(20);
			_writeTracker=0;
		}
	}
	
	@Override 
	public void closeStream(){
		super.closeStream();
		// dispose removes SXSSF's temporary files once the parent has closed the stream.
		if (workbook instanceof SXSSFWorkbook) {
			((SXSSFWorkbook) workbook).dispose();
		}
	}

	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	protected int getRowLimit(){
		// Stays below the 1,048,576 rows an .xlsx sheet allows.
		return 1048000;
	}
  
}
