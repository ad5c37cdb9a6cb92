package oracle.dbtools.importer.readers;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.cmdline.Messages;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads .xls workbooks through Apache POI, one sheet at a time; readline walks currentRow from the
 * first data row to the sheet's last row.
 */
public class XLSReader extends DataReader {

  private static final String PATTERN_TIMESTAMP = "YYYY-MM-DD HH24:MI";
  private static final String PATTERN_SHORT_DATE = "MM/dd/yyyy";
  private static final String PATTERN_LONG_DATE = "MMM/dd/yyyy";
  
  /**
   * Width cache per sheet, keyed by column position, filled lazily by getWidth and never cleared,
   * so a reopened file keeps old widths for the same Sheet object.
   */
  private Map<Sheet, Map<Integer, Integer>> sheetWidths = new HashMap<Sheet, Map<Integer, Integer>>();
  private Map<Integer, Integer> colwidths;

  public static final String NAME = Messages.getString("XLSReader.0"); //$NON-NLS-1$
  public static final String FORMAT = "XLS"; //$NON-NLS-1$
  public static final String EXT = "xls"; //$NON-NLS-1$
  public static final String KEY_HEADER = "IMPORT_XLS_HEADER";

  private String _fileName;
  private FileInputStream _xlsFileReader;
  private Workbook _workbook;
  private FormulaEvaluator _evaluator;

  private Sheet currentSheet;
  private Row headerRow;

  private int currentRow = 0;

  /**
   * Taken once from the default locale when the class loads; non-integral numbers are rendered
   * with this separator instead of '.'.
   */
  private static char _decimalSeparator = ((DecimalFormat)DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getType() {
    return EXT;
  }

  @Override
  public String getFormat() {
    return FORMAT;
  }

  /**
   * Builds the header row (if any) followed by every non-empty data row; any exception ends the
   * scan and returns what has been collected so far.
   */
  @Override
  public List<Object[]> getPreviewRows() {
    List<Object[]> rows = new ArrayList<>();
    Object[] row = null;

    try {
      int last = currentSheet.getLastRowNum();
      int first = -1;
      
      // The first 2 rows are always the header row and then skip rows that have been selected by the user.
      if (isHeader()) {
        if (headerRow == null)
          headerRow = getHeaderRow();
        if (headerRow != null) {
          // Get the header row
          Object[] headerPreview = getRow(headerRow.getRowNum());
          if (headerPreview != null)
            rows.add(headerPreview);
          
          if (dataFormat.getHeaderLocation() == 1) {
            // If the header row comes before the skip rows, then the rows will start
            // after the header row as well as the skip rows.
            first = headerRow.getRowNum() + 1 + getSkipRows();
          }
          else {
            // If the header row takes priority over any skip rows, then the first row will start after the header
            // row. Note that in this case the skip rows is the position of the first data row in terms of the
            // actual row numbers in the spreadsheet and NOT the first row after the header row.
            first = headerRow.getRowNum() + 1;
          }
        }
        else
          // Even if the header row could not be found, we still need to skip the rows that were entered by the user
          first = getSkipRows();
      }
      else
        first = getSkipRows();
  
      // colCount is widened to the longest row seen but is not used afterwards.
      int colCount = getColumnCount();
      
      // If we haven't been given a valid starting point, then abort now
      if (first == -1)
        return rows;

      // Return all the remaining rows as they are
      for (int i = first; i <= last; i++) {
        row = getRow(i);
        if (row != null) {
          if (row.length > colCount)
            colCount = row.length;
          rows.add(row);
        }
      }
    }
    catch (Exception e) {
    }
    return rows;
  }

  /**
   * Width of the header row, or of the first non-empty row after the skip rows. A row starting at
   * cell 2 and ending at 5 gives 5 - 2 = 3 columns.
   */
  @Override
  public int getColumnCount() {

    int colCount = 0;

    Row headerRow = getHeaderRow();
    Row firstRow;
    
    if (headerRow == null) {
      int firstRowIndex = getFirstRowIndex(getSkipRows());
      firstRow = firstRowIndex >= 0 ? currentSheet.getRow(firstRowIndex) : null;
    }
    else
      firstRow = headerRow;

    if (firstRow != null) {
      int firstCellNum = firstRow.getFirstCellNum();
      int lastCellNum = firstRow.getLastCellNum();

      if (firstCellNum == 0)
        colCount = lastCellNum;
      else colCount = lastCellNum - firstCellNum;
    }

    return colCount;
  }

  /**
   * Builds unique upper-case names from header cells and, as a side effect, moves currentRow up to
   * the first data row so readline skips the header and skip rows.
   */
  @Override
  public String[] getColumnNames() {
    int i;

    int first = 0;
    int last = 0;

    if (isHeader()) {
      // Names are computed once and reused; headerRow is still resolved here because the start row
      // below depends on it.
      if (m_headerRowColumnNames == null) {
        if (headerRow == null)
          headerRow = getHeaderRow();

        if (headerRow != null) {
          first = headerRow.getFirstCellNum();
          last = headerRow.getLastCellNum();
        }

        List<String> names = new ArrayList<>();
        Map<Object, Integer> map = new HashMap<>();

        for (i = first; i < last; i++) {
          int colNameIdx = i + 1;
          // If no header row exists, first and last stay 0 and the loop body never runs, so
          // headerRow is not dereferenced.
          Cell cell = headerRow.getCell(i);
          Object value = cell != null ? Value(cell) : null;
          // Spaces become underscores: a cell "order date" gives ORDER_DATE; an empty cell gives
          // the default column prefix plus its 1-based position.
          String valueAsString = value != null ? value.toString().toUpperCase().replace(" ", "_") : getDefColumn() + colNameIdx;
          if (cell != null) {
            // Check for the column in the list already and if already found, add a
            // number to the original column name to make it unique.
            if (map.containsKey(valueAsString)) {
              // Duplicates get a counter suffix: a second and third NAME become NAME2 and NAME3,
              // while the first stays NAME.
              map.put(valueAsString, map.get(valueAsString) + 1);
              names.add(valueAsString + String.valueOf(map.get(valueAsString)));
            }
            else {
              map.put(valueAsString, Integer.valueOf(1));
              names.add(valueAsString);
            }
          }
          else {
            names.add(getDefColumn() + colNameIdx);
          }
        }
        m_headerRowColumnNames = names.toArray(new String[0]);
      }

      if (headerRow != null) {
        int targetStart;
        if (dataFormat.getHeaderLocation() == 1) {
          // If the header row comes before the skip rows, then the rows will start
          // after the header row as well as the skip rows.
          int afterHeader = headerRow.getRowNum() + 1;
          targetStart = afterHeader + getSkipRows();
        }
        else {
          // If the header row takes priority over any skip rows, then the first row will start after the header
          // row. Note that in this case the skip rows is the position of the first data row in terms of the
          // actual row numbers in the spreadsheet and NOT the first row after the header row.
          targetStart = headerRow.getRowNum() + 1;
        }
        // currentRow only moves forward, so rows already read are never returned again.
        if (targetStart >= 0 && currentRow < targetStart)
          currentRow = targetStart;
      }

      return m_headerRowColumnNames;
    }
    else {
      int dataStart = getSkipRows();
      if (dataStart >= 0 && currentRow < dataStart)
        currentRow = dataStart;
      return getDefaultColumnNames();
    }
  }

  /**
   * Header location 1 means the header is the first non-empty row of the sheet; 0 means it is the
   * first non-empty row at or after the skip rows.
   */
  private Row getHeaderRow() {
    if (!isHeader())
      // In theory we wouldn't get here since this method should be protected from being called if the
      // data doesn't include a header row.
      return null;

    if (dataFormat.getHeaderLocation() == 1) {
      // If the header row comes before the skip rows, then the first non-empty row is always the header row.
      int headerRowNumber = getFirstRowIndex(0);
      // getFirstRowIndex returns -1 on an empty sheet; getRow(-1) is then relied on to give null.
      return currentSheet.getRow(headerRowNumber);
    }
    else if (dataFormat.getHeaderLocation() == 0) {
      // If the header row takes priority over any skip rows, then first non-empty row is the first data row (after
      // any skip rows). The first non-empty row after the skip rows will be the header row
      int headerRowNumber = getFirstRowIndex(getSkipRows());
      return currentSheet.getRow(headerRowNumber);
    }
    return null;
  }

  /**
   * Returns the row as strings, with "NULL" for absent or untyped cells, or null when the row is
   * missing or has no value at all.
   */
  private Object[] getRow(int rowNum) {
    Row row = currentSheet.getRow(rowNum);
    Object[] retVal = null;
    List<Object> objRow = new ArrayList<>();

    if (row != null) {
      boolean hasValue = false;
      int lastCol;
      int firstCol = 0;
      // Width follows the header row when there is one, so data rows are padded with "NULL" or cut
      // to the header's length.
      if (headerRow == null)
        lastCol = row.getLastCellNum();
      else {
        firstCol = headerRow.getFirstCellNum();
        lastCol = headerRow.getLastCellNum();
      }
      for (int i = firstCol; i < lastCol; i++) {
        Cell cell = row.getCell(i);
        if (cell == null)
          objRow.add("NULL");
        else {
          Object value = Value(cell);
          if (value != null) {
            objRow.add(value);
            hasValue = true;
          } else {
            objRow.add("NULL");
          }
        }
      }
      if (hasValue) {
        // The array is typed String[] because every value produced by Value is a String.
        retVal = objRow.toArray(new String[0]);
      }
    }
    return retVal;
  }

  @Override
  public boolean hasMoreRows() {
    return currentSheet != null && currentRow < (currentSheet.getLastRowNum() + 1);
  }

  @Override
  public String getType(int columnPosition) {
    return null;
  }

  /**
   * Longest rendered text in the column from the first data row down, cached per sheet after the
   * first call.
   */
  @Override
  public int getWidth(int columnPosition) {
    if (sheetWidths.get(currentSheet) != null)
      colwidths = sheetWidths.get(currentSheet);
    else colwidths = new HashMap<Integer, Integer>();

    if (colwidths.get(columnPosition) != null) {
      return colwidths.get(columnPosition);
    }

    int width = 0, tmpwidth = 0;
    Row row = null;
    int skipRows = getSkipRows();
    int startRow = getFirstRowIndex(skipRows);
    // The i == 0 clause also runs row 0 on a sheet with a single row, whose last row number is 0.
    for (int i = startRow; i == 0 || i < currentSheet.getLastRowNum() + 1; i++) {
      row = currentSheet.getRow(i);
      // A present row with an unhandled cell counts as width 1; a missing cell leaves it at 1 too.
      tmpwidth = 1;

      if (row != null) {
        Cell cell = row.getCell(columnPosition);

        String tempVal = "";

        if (cell != null) {

          switch (cell.getCellType()) {
          case NUMERIC: {
            double val = cell.getNumericCellValue();
            if (DateUtil.isCellDateFormatted(cell)) {
              tempVal = handleNumberValue(cell, val);
            }
            else
              tempVal = Double.toString(val);
            tmpwidth = tempVal.length();
            // Format 0 is General; for those a value like 12.0 is measured as 12, i.e. 4 - 2 = 2
            // characters, matching how it is later rendered.
            short dataFormat = cell.getCellStyle().getDataFormat();

            // We seem to be getting a false length in numbers in some fields
            // that are marked as General data formats. So we are checking
            // and only then removing the trailing '.0'.
            if ((dataFormat == 0 || dataFormat == 0x31)
                && (tempVal.endsWith(".0")))
              tmpwidth = tmpwidth - 2;
            break;
          }
          case STRING:
            if (cell.getStringCellValue() == null) {
              tmpwidth = 0;
              break;
            }
            tempVal = cell.getStringCellValue();
            tmpwidth = tempVal != null ? tempVal.length() : 0;
            break;
          case FORMULA:
            CellValue cellValue = _evaluator.evaluate(cell);

            switch (cellValue.getCellType()) {
            case BOOLEAN:
              tmpwidth = 0;
              break;
            case NUMERIC:
              double val = cellValue.getNumberValue();
              if (DateUtil.isCellDateFormatted(cell)) {
                tempVal = handleNumberValue(cell, val);
              }
              else
                tempVal = Double.toString(val);
              tmpwidth = tempVal.length();
              short dataFormat = cell.getCellStyle().getDataFormat();

              // We seem to be getting a false length in numbers in some fields
              // that are marked as General data formats. So we are checking
              // and only then removing the trailing '.0'.
              if ((dataFormat == 0 || dataFormat == 0x31) && 
                  (tempVal.endsWith(".0")))
                tmpwidth = tmpwidth - 2;
              break;
            case STRING:
              if (cellValue.getStringValue() == null) {
                tmpwidth = 0;
                break;
              }
              tempVal = cellValue.getStringValue();
              tmpwidth = tempVal != null ? tempVal.length() : 0;
              break;
            case BLANK:
              tmpwidth = 0;
              break;
            case ERROR:
              tmpwidth = 0;
              break;
            default:
              // no processing
              break;
            }
            break;

          case BOOLEAN:
          case BLANK:
          default:
            tmpwidth = 0;
            break;

          }
        }
        if (tmpwidth > width)
          width = tmpwidth;
      }
    }

    colwidths.put(columnPosition, width);
    sheetWidths.put(currentSheet, colwidths);

    return width;
  }

  /**
   * Returns 0 when no workbook is open; the missing-workbook case is only logged.
   */
  @Override
  public int getNosPages() {
    try {
      if (_workbook == null) {
        throw (new DataReaderException(Messages.getString("XLSReader.2")));
      }
    } catch (DataReaderException e) {
      // Should not come here
      Logger.getLogger(getClass().getName()).log(Level.WARNING, e
          .getStackTrace()[0].toString(), e);
    }
    try {
      return _workbook.getNumberOfSheets();
    } catch (Exception e) {
      return 0;
    }
  }

  @Override
  public String[] getPageNames() {
    ArrayList<String> list = new ArrayList<String>();
    for (int i = 0; i < _workbook.getNumberOfSheets(); i++)
      list.add(_workbook.getSheetName(i));
    return list.toArray(new String[list.size()]);
  }

  @Override
  public String getPageLabel() {
    return Messages.getString("XLSReader.3");
  }

  /**
   * @return the currentSheet
   */
  public Sheet getCurrentPage() {
    return currentSheet;
  }

  /**
   * Any previous stream is closed first; state is replaced only after the first sheet opens
   * successfully, and the reader always starts on sheet 0 with no header resolved.
   */
  @Override
  public void openFile(String filename) throws DataReaderException {
    Workbook workbook = null;
    try {
      closeFile();
      _xlsFileReader = new FileInputStream(filename);
      workbook = newWorkbook(_xlsFileReader);
      currentSheet = workbook.getSheetAt(0);
    }
    catch (DataReaderException dre) {
      closeFile();
      throw dre;
    }
    catch (Exception e) {
      Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
      throw (new DataReaderException(e.getMessage()));
    }
    _workbook = workbook;
    _evaluator = _workbook.getCreationHelper().createFormulaEvaluator();
    _fileName = filename;
    headerRow = null;
    currentRow = 0;
  }
  
  /**
   * Subclasses override this to read other workbook formats from the same stream.
   */
  protected Workbook newWorkbook(FileInputStream reader) throws DataReaderException {
    try {
      return new HSSFWorkbook(reader);
    } catch (IOException e) {
      Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
      throw (new DataReaderException(e.getMessage()));
    }
  }

  /**
   * Closes the stream and drops the workbook but keeps currentSheet and the file name, so start
   * can reopen.
   */
  @Override
  public void closeFile() {
    try {
      if (_xlsFileReader != null) {
        _xlsFileReader.close();
      }
    } catch (IOException e) {
      Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
    }
    _xlsFileReader = null;
    _workbook = null;
  }

  @Override
  public void start() throws DataReaderException{
    if (_xlsFileReader == null)
      openFile(_fileName);
    currentRow = 0;
  }
  

  /**
   * Converts a cell to its display text: booleans to "true"/"false", numbers and dates through
   * handleNumberValue, and blank or error formula results to "". Other cell types give null.
   */
  private Object Value(Cell cell) {
    if (cell != null) {
      switch (cell.getCellType()) {
      case STRING:
        return cell.getStringCellValue() == null ? "" : cell
            .getStringCellValue();
      case NUMERIC:
        return handleNumberValue(cell, cell.getNumericCellValue());
      case BOOLEAN:
        if (cell.getBooleanCellValue())
          return ("true");
        else
          return ("false");
      case FORMULA:
        CellValue cellValue = _evaluator.evaluate(cell);
        switch (cellValue.getCellType()) {
        case BOOLEAN:
          if (cellValue.getBooleanValue())
            return ("true");
          else
            return ("false");
        case NUMERIC:
          return handleNumberValue(cell, cellValue.getNumberValue());
        case STRING:
          return cellValue.getStringValue() == null ? "" : cellValue.getStringValue();

        case BLANK:
        case ERROR:
          return "";

        // Any other evaluated type is treated as a number
        default:
          return handleNumberValue(cell, cell.getNumericCellValue());
        }
      default:
        return null;
      }
    }
    return null;
  }

  /**
   * Dates are formatted with a Java pattern derived from the cell's format; plain numbers drop
   * ".0" for General and integer formats, e.g. 42.0 becomes "42", while 3.5 becomes "3,5" under a
   * comma-separator locale.
   */
  private String handleNumberValue(Cell cell, double d) {
    String cellValueString = "";
    
    // Get the cell number value
    if (DateUtil.isCellDateFormatted(cell)) {
      short formatIndex = cell.getCellStyle().getDataFormat();
      Date date = cell.getDateCellValue();
      DataFormat dataFormat = _workbook.createDataFormat();
      // The data format string as it appears in the spread sheet
      String dtFormat = dataFormat.getFormat(formatIndex);

      // try to convert the date into a string in the proper format
      SimpleDateFormat format = new SimpleDateFormat();
      String javaPattern = getJavaPatternFromXLSDateFormat(dtFormat);
      //excel Stores all dates as numbers, with number 1 corresponding to January 1 1900, number 2 corresponds to January 2 1900.
      //For example, in Excel the number 39448 represents the day 1/1/2008. This number results from the fact that this day is exactly
      //39,448 days after January 1 1900.
      if (dtFormat.equals("m/d/yy")) { //$NON-NLS-1$
        javaPattern = PATTERN_SHORT_DATE; //$NON-NLS-1$
      }

      try {
        if(javaPattern == null || javaPattern.isEmpty()) {
          javaPattern = getDefaultJavaPattern(dtFormat);
        }
        format.applyPattern(javaPattern);
        cellValueString = format.format(date);
      } catch (Exception e) {
        // if the date doesn't get formated use the default pattern for the format.
        try {
          // Fallback when the derived pattern is rejected by SimpleDateFormat; a second failure
          // uses Date.toString.
          format.applyPattern(getDefaultJavaPattern(dtFormat));
          cellValueString = format.format(date);
        } catch (Exception e1) { // If the above date format is wrong, just return the date.toString() 
          cellValueString = date.toString();
        }
      }
    } else {
      Double val = d;
      short dataFormat = cell.getCellStyle().getDataFormat();
      cellValueString = val.toString();
      //remove the trailing .0 where not required
      
      long intPart = val.longValue();
      // Values beyond the long range are clamped by longValue, so fracPart is non-zero and the
      // number keeps its decimal form.
      double fracPart = val - intPart;
      //if the fraction is 0 then get the integer part and output as integer else treat as double and use the
      //proper locale decimal separator
      if ((dataFormat == 0 || dataFormat == 1 || dataFormat == 0x31) && fracPart==0 ) {
        cellValueString = intPart+""; 
      }
      else {
      //Replace the decimal separator with the decimal separator character from the locale
        cellValueString = cellValueString.replace('.', _decimalSeparator);
      }

    }
    return cellValueString;
  }

  /*
   * This method returns the default java pattern based on the date format in
   * the line.
   */
  private String getDefaultJavaPattern(String xlsDtFormat) {
    String javaPattern;
    if (xlsDtFormat.contains("h")) {
      javaPattern = PATTERN_TIMESTAMP; //$NON-NLS-1$
    } else if (xlsDtFormat.contains("mmm")) {
      javaPattern = PATTERN_LONG_DATE;
    } else {
      javaPattern = PATTERN_SHORT_DATE; //$NON-NLS-1$
    }
    return javaPattern;
  }

  @SuppressWarnings("nls")
  private String getJavaPatternFromXLSDateFormat(String xlsDtFormat) {
    String javaPattern;
    // ending semicolon is for cases where the xl date format begins with a
    // semicolon and the xl
    // engine uses semicolon at the end to differentiate between different date
    // formats

    javaPattern = xlsDtFormat.replace(";@", "");
    // incase the date time format has specific locale info like
    // _("[$]dd\-mm\-yyyy"
    // replace the locale info
    int localeSymbol = javaPattern.indexOf("]");
    // Everything up to the first ']' is dropped, e.g. "[$-409]dd-mm-yyyy" becomes "dd-MM-yyyy".
    if (localeSymbol != -1)
      javaPattern = javaPattern.substring(localeSymbol + 1,
          javaPattern.length());
    javaPattern = javaPattern.replace("m", "M");
    javaPattern = javaPattern.replace("MMMMM", "MMM");
    javaPattern = javaPattern.replace(":MM", ":mm");
    javaPattern = javaPattern.replace(":M", ":m");
    javaPattern = javaPattern.replace("dddd", "EEEE");
    javaPattern = javaPattern.replace("ddd", "EEE");
    javaPattern = javaPattern.replace("AM/PM", "a");
    javaPattern = javaPattern.replace("\\", "");

    // If there is a AM/PM in the format, not to convert to 24hour
    // format
    if (!javaPattern.contains("a")) {
      // change the hour representation to 24 hour format
      javaPattern = javaPattern.replace("hh", "HH");
      // Runs after the "hh" replacement, so "hh" becomes "HHHH", which SimpleDateFormat still
      // reads as the 24-hour field.
      javaPattern = javaPattern.replace("h", "HH");
    }
    return javaPattern;
  }

  @Override
  public void setPage(int pageid) throws DataReaderException {
    if (_workbook == null)
      openFile (getFileName());    
    // Switching sheets resets header and position; column names and widths must be fetched again
    // for the new sheet.
    currentSheet = _workbook.getSheetAt(pageid);
    headerRow = null;
    currentRow = 0;
  }

  /**
   * Returns null for empty or missing rows but still advances, so callers must skip nulls until
   * hasMoreRows is false.
   */
  @Override
  public Object[] readline() {
    Object[] row = getRow(currentRow);
    currentRow++;
    return row;
  }

  /**
   * First non-empty row after the skip rows, moved past one more non-empty row when a header is
   * expected; -1 if none.
   */
  private int getFirstNonEmptyDataRowNumber(int skipRows) {
    int retVal = getFirstRowIndex(skipRows);
    
    if (retVal != -1 && isHeader())
      retVal = getFirstRowIndex(retVal + 1);
    return retVal;
  }

  /**
   * Index of the first existing row at or after skipRows, or -1 when none exists or no sheet is
   * set.
   */
  private int getFirstRowIndex(int skipRows) {
    Row row = null;
    int retVal = -1;
    for (int i = skipRows; (currentSheet != null && i <= currentSheet.getLastRowNum()); i++) {
      if (currentSheet != null) {
        row = currentSheet.getRow(i);
      }
      if (row != null) {
        retVal = i;
        break;
      }
    }
    return retVal;
  }

  @Override
  public boolean isOracleLoaderReadable() {
    return false;
  }

  @Override
  public boolean isEncodingAllowed() {
    return false;
  }

  @Override
  public String getHeaderConfigKey() {
    return KEY_HEADER;
  }
}
