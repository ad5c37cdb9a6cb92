/*
 * Infers a column's type, precision, scale and date mask from sampled rows for a data load. detect
 * walks one column of the rows, testing each value first as a number and otherwise as a date or
 * timestamp against the mask lists, and writes the result to both the Column and the LoadField;
 * detectFormat picks a mask for a column already typed as temporal. Mask checks go through a
 * DateValidator, and a candidate mask is accepted only if every non-empty value in the column
 * passes it. isTemporal keeps its progress in _temporalType, _formatIndex and _format, which
 * temporalInit resets, so runs on one instance must not interleave.
 */
package oracle.dbtools.data.loadservice;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.data.model.Column;
import oracle.dbtools.data.model.DataType;
import oracle.dbtools.data.model.LoadField;
import oracle.dbtools.data.validators.DateValidator;

public class ColumnDefinitionDetective
{
    /**
     * Matches a whole value of 2 to 10 lowercase letters, digits, '-', '.' or '+' followed by a
     * final colon, e.g. "ab-1:"; isTemporal rejects such values at once.
     */
    private static Pattern _uriPattern = Pattern.compile("^[a-z0-9-\\.\\+]{2,10}:$");
    private Locale         _locale;
    /**
     * Parses candidate numbers; its locale and decimal separator are fixed in the constructor.
     */
    private NumberFormat   _fmt;
    private DateValidator  _dateValidator = new DateValidator();
    
    public ColumnDefinitionDetective()
    {
    	this(null, null);
    }

    /**
     * A non-null locale drives both number parsing and date validation; without one the default
     * number format is used and the validator keeps its own setting. A given separator replaces
     * only the decimal symbol, leaving grouping as the locale defines it.
     */
    public ColumnDefinitionDetective(Locale locale, Character nlsDecimalSeparator)
    {
        _locale = locale;
        if (_locale != null)
        {
            _fmt = (DecimalFormat) DecimalFormat.getInstance( _locale );
            _dateValidator.setLocale(_locale);
        }
        else
        {
        	_fmt = (DecimalFormat) DecimalFormat.getInstance();
        }

        if (nlsDecimalSeparator != null && _fmt instanceof DecimalFormat) {
	        DecimalFormatSymbols symbols = ((DecimalFormat) _fmt).getDecimalFormatSymbols();
	        symbols.setDecimalSeparator(nlsDecimalSeparator);
	        ((DecimalFormat) _fmt).setDecimalFormatSymbols(symbols); 
        }
    }
    
    /**
     * Replaces the mask lists that detection walks in order, so earlier masks win when several
     * fit.
     */
    public void setMasks(String[] dateMasks, String[] timestampMasks, String[] timestamptzMasks)
    {
        _dateMasks = dateMasks;
        _timestampMasks = timestampMasks;
        _timestamptzMasks = timestamptzMasks;
    }
    /**
     * Scans the column at the field's source index; the first row is skipped when isHeader is
     * true, and empty or missing cells are ignored.
     */
    public void detect(List<Object[]> dataList, LoadField field, boolean isHeader)
    {
        boolean canBeNumber = true;
        boolean canBeTemporal = true;
        
    	int index, intPrecision, defPrecision;
    	String data;
        Column column = field.getColumn();
        index = field.getColumn().getSourceColID();
        Iterator<Object[]> it = dataList.iterator();
        Column dColumn = new Column();
        dColumn.setSourceColID(column.getSourceColID());
        Object [] row;
        // A precision already on the column is kept as defPrecision and restored if the column
        // ends up as text; the column precision is then zeroed so text lengths are measured from
        // scratch.
        defPrecision = column.getPrecision();
        boolean isDefPrecision = column.getPrecision() != 0;
        intPrecision = 0;
        boolean _isHeader = isHeader;
        temporalInit();
        column.setPrecision(0);
    	// Scanning stops early only once both number and temporal are ruled out and a preset
    	// precision makes measuring lengths unnecessary.
    	while (it.hasNext() && (canBeNumber || canBeTemporal || !isDefPrecision))
        {
    		dColumn.setPrecision(0);
    		dColumn.setScale(0);
    		dColumn.setFormat("");

            {
                if (_isHeader)
                {
                    it.next();
                    _isHeader = false;
                    continue;
                }
                
                row = it.next();
                data = null;

                if (row != null && index < row.length)
                {
                	if (row[index] != null)
                		data = row[index].toString();
                }

                if (data != null && data.length() > 0)
                {
                    if (canBeNumber && isNumber(data, dColumn, true))
                    {
                        // Tracks the largest count of integer digits: "12.345" gives precision 5
                        // and scale 3, so 2 integer digits, while the column scale rises to 3.
                        if (dColumn.getPrecision() - dColumn.getScale() > column.getPrecision() - column.getScale()) 
                        {
                        	if (intPrecision < dColumn.getPrecision() - dColumn.getScale())
                        	{
                                intPrecision = dColumn.getPrecision() - dColumn.getScale();
                        	}
                        }
                        if (column.getScale() < dColumn.getScale())
                        {
                            column.setScale(dColumn.getScale());
                        }
                    }
                    else
                    {
                       	// Once one value fails as a number every later value takes this branch, so
                       	// precision becomes the longest value seen from here on.
                       	canBeNumber = false;
                   		if (column.getPrecision() < data.length())
                   		{
                    		column.setPrecision(data.length());
                   		}
                    }
                    // A value that parses as a number rules out temporal; after a first failure
                    // isTemporal is not called again, and after a first success it returns the
                    // stored type without rechecking.
                    if (canBeNumber || !canBeTemporal || !isTemporal(data, dColumn, dataList, isHeader))
                    {
                    	canBeTemporal = false;
                    }
                }
            }
            if (!canBeNumber && !canBeTemporal && isDefPrecision)
            {
            	column.setPrecision(defPrecision);
            }
        }
        if (canBeNumber)
        {
        	// Numeric precision is integer digits plus the widest scale, e.g. 2 + 3 = 5 for
        	// "12.345"; when both come out 0, as when every value is empty and the column had no
        	// scale, it is not a number.
        	column.setPrecision(intPrecision + column.getScale());
        	// if no integer digits and no fractional digits then not number
            if (column.getPrecision() == 0 && column.getScale() == 0)
            	canBeNumber = false;
        }
        if (canBeNumber)
        {
            column.setType(DataType.NUMBER.toString());
        }
        else if (canBeTemporal && dColumn.getType() != null)
        {
            // dColumn's type comes only from a successful isTemporal, so a column with no
            // non-empty values keeps a null type here and becomes VARCHAR2 below.
            column.setType(dColumn.getType());
            column.setFormat(_format); // the mask found for the values (dColumn.getFormat() is reset for each row)
        }
        else
        {
            column.setType(DataType.VARCHAR2.toString());
            column.setScale(0);
        	if (isDefPrecision)
        	{
        		column.setPrecision(defPrecision);
        	}
        }
        field.setDetectedType(column.getType());
        field.setDetectedPrecision(column.getPrecision());
        field.setDetectedScale(column.getScale());

    }
    
    
    /**
     * Leaves the column unchanged unless its type is DATE, TIMESTAMP, TIMESTAMPTZ or TIMESTAMPLTZ,
     * the last sharing the timestamp masks; a negative source index also returns at once.
     */
    public void detectFormat(List<Object[]> dataList, Column column, boolean isHeader)
    {
    	int formatIndex, columnIndex;
    	String data;
        columnIndex = column.getSourceColID();
        if (columnIndex < 0) return;
        boolean _isHeader = isHeader;
        String columnFormat = column.getFormat();
        temporalInit();
        Iterator<Object[]> it = dataList.iterator();
        Object [] row;
        String [] masks;
    	
        if (column.getType().equals(DataType.DATE.toString()))
        	masks = _dateMasks;
        else if (column.getType().equals(DataType.TIMESTAMP.toString()))
        	masks = _timestampMasks;
        else if (column.getType().equals(DataType.TIMESTAMPTZ.toString()))
        	masks = _timestamptzMasks;
        else if (column.getType().equals(DataType.TIMESTAMPLTZ.toString()))
        	masks = _timestampMasks;
        else
        	return;
        
		formatIndex = 0;
		while (it.hasNext() ) {
			if (formatIndex == -1) break;
			if (_isHeader)
			{
				it.next();
				_isHeader = false;
				continue;
			}

			row = it.next();

			if (columnIndex < row.length && row[columnIndex] != null) {
        		data = row[columnIndex].toString();
				// This loop ends only at -1 or by returning, so the first row with a non-null cell
				// alone supplies the candidate masks, and each mask that fits it is checked
				// against the whole column.
				while (formatIndex != -1) {
        			formatIndex = findValidFormat(data, column, masks, formatIndex);
        			if (formatIndex != -1)
        			{
        				column.setFormat(masks[formatIndex]);
        				if ( isFormatValid(dataList, column, isHeader) )
        				{
           					return;
        				}
        				formatIndex++;
                		if (formatIndex >= masks.length)
                		{
                			formatIndex = -1;
                			column.setFormat(columnFormat);
                		}
        			}
        		}
        	}
		}
		// No mask fit every value, so the column keeps the format it came in with.
		column.setFormat(columnFormat);
    }


    /**
     * Accepts text the number format consumes completely and records its precision and scale on
     * the column; with detectCode set, a whole number with a leading zero such as "0123" is
     * rejected, while "0.5" passes.
     */
    public boolean isNumber(String data, Column column, boolean detectCode)
    {
        String result = "";
        try
        {
            ParsePosition pp = new ParsePosition(0);
            Number num = _fmt.parse(data.toString(), pp);
            if (num == null)
            {
                return false;
            }
            result = "" + num.doubleValue();
            if (pp.getIndex() < data.length())
    			return false;
            // Double.toString writes whole numbers as "12.0", so the ".0" is cut to give scale 0
            // rather than 1.
            if (result.endsWith(".0"))
            {
                result = result.substring(0, result.length() - 2);
            }
            BigDecimal number = new BigDecimal(result);
            if (detectCode && number.scale() == 0 && number.precision() > 1 && data.startsWith("0"))
            	    return false;

            column.setType(DataType.NUMBER.toString());
            column.setPrecision(number.precision());
            column.setScale(number.scale());
            
        }
        catch (Exception e)
        {
            return false;
        }
        return result.length() == 0 ? false : true;
    }

    public static final String[] DATE_MASKS = { "DD-MON-RR", "RRRR-MM-DD", "RR-MM-DD", "RRRR-MON-DD",
            "RR-MON-DD", "YYYY-MM-DD", "YY-MM-DD", "YYYY-MON-DD", "YY-MON-DD", 
            "YYYY-MM-DD:HH24:MI:SS", "YYYY-MM-DD HH24:MI:SS", "MM/DD/RRRR", "MM/DD/YY" , "MM/DD/YYYY", "MONTH DD, YYYY",
            "DD/MM/YYYY", "Day, Month, RRRR"};

    public static final String[] TIMESTAMP_MASKS = { "YYYY-MM-DD HH24:MI:SS.FF", "YYYY-MM-DD:HH24:MI:SS.FF", "YYYY-MM-DD HH24:MI:SS",
    	"YYYY-MM-DD:HH24:MI:SS"};

    public static final String[] TIMESTAMPTZ_MASKS = { "YYYY-MM-DD HH24:MI:SS.FF TZH:TZM", "YYYY-MM-DD HH24:MI:SS.FF TZR"};

    String [] _dateMasks = DATE_MASKS;
    String [] _timestampMasks = TIMESTAMP_MASKS;
    String [] _timestamptzMasks = TIMESTAMPTZ_MASKS;

    /**
     * State kept between isTemporal calls within one scan: the type and mask that matched and the
     * next mask index to try; temporalInit clears all three.
     */
    String _temporalType; // type if successful
    int _formatIndex;
    String  _format;


    public void temporalInit()
    {
        _formatIndex = 0;
    	_temporalType = null;
    	_format = null;
    }
    
	/**
	 * Tries the date masks from _formatIndex, then every timestamp mask from the first, accepting
	 * the first mask that fits this value and passes isFormatValid for the whole column; it sets
	 * the column's type and format as it goes.
	 */
	public boolean isTemporal(String data, Column column, List<Object[]> dataList, boolean isHeader)
    {
        try
        {
    		Matcher matcher = _uriPattern.matcher(data);
    		if (matcher.find())
    		{
    			return false;
    		}
    		boolean mayContainTime  = true;
    		if (_temporalType == null)
    		{
    		
	            // test candidate formats
	    		if (data.contains(":")) {
	    			mayContainTime = true;
	    		}
	    		
	    		if (data.contains("-") || data.contains("/") || data.contains(",") || mayContainTime)
	    		{
	    			while (_formatIndex != -1) {
	    				_temporalType =  DataType.DATE.toString();
	    				column.setType(_temporalType);
	        			_formatIndex = findValidFormat(data, column, _dateMasks, _formatIndex);
	        			if (_formatIndex != -1)
	        			{
	        				column.setType(_temporalType);
	        				_format = _dateMasks[_formatIndex];
	        				column.setFormat(_format);
	        				if ( isFormatValid(dataList, column, isHeader) )
	        				{
	        					return true;
	        				}
	                		_formatIndex++;
	                		if (_formatIndex >= _dateMasks.length)
	                			_formatIndex = -1;
	        			}
	        		}
	        	}
	
		    	if (mayContainTime)
		    	{
		    		_formatIndex = 0; // restart at the first timestamp mask
	    			while (_formatIndex != -1) {
	    				_temporalType =  DataType.TIMESTAMP.toString();
	    				column.setType(_temporalType);
	        			_formatIndex = findValidFormat(data, column, _timestampMasks, _formatIndex);
	        			if (_formatIndex != -1)
	        			{
		        			column.setType(_temporalType);
		        			_format = _timestampMasks[_formatIndex];
		        			column.setFormat(_format);
		        			if ( isFormatValid(dataList, column, isHeader) )
		        			{
			            		return true;
			        		}
		            		_formatIndex++;
		            		if (_formatIndex >= _timestampMasks.length)
		            			_formatIndex = -1;
	        			}
	                }
	        	}
		    	else 
		    		return false;
            }
    		else
    		{
                // A type found earlier is reused without testing this value, since its mask
                // already passed for the whole column.
                column.setType(_temporalType);
                column.setFormat(_format);
                return true;
    		}
        }
        catch (Exception e)
        {
            // all fine, data are not date nor timestamp
        }

        return false;
    }
	
	/**
	 * Every non-empty cell must pass (an empty cell is a null, as the scan counts it); a single
	 * failure makes the result false, though the scan continues to the end.
	 */
	public boolean isFormatValid(List<Object[]> dataList, Column column, boolean isHeader)
    {
    	int index, formatIndex;
    	String data;
    	boolean rtn = true;
        Iterator<Object[]> it = dataList.iterator();
        index = column.getSourceColID();
        formatIndex = -1;
        Object [] row;
        while (it.hasNext() )
        {
            if (isHeader)
            {
                it.next();
                isHeader = false;
            }
            else
            {
                row = it.next();
                // Cells beyond a short row's length count as empty and are not checked.
                if (index < row.length && row[index] != null && row[index].toString().length() > 0) 
                {
                    data = row[index].toString();
                	if (!_dateValidator.validateData(column, data) )
            		{
                		rtn = false;
            		}
                }
            }
        }
        return rtn;
    }

    /**
     * Returns the index of the first mask that fits, or -1; on -1 the column is left holding the
     * last mask tried, so callers restore the format they need.
     */
    public int findValidFormat(String data, Column column, String[] formats)
    {
        int i = 0;
        for (String format: formats)
        {
            column.setFormat(format);
        	if (_dateValidator.validateData(column, data))
            {
                return i;
            }
            i++;
        }
        return -1;
    }
    /**
     * Same search starting at index i, letting a caller resume after a mask that fit one value but
     * failed the column.
     */
    public int findValidFormat(String data, Column column, String[] formats, int i)
    {
        for (; i < formats.length; i++)
        {
            column.setFormat(formats[i]);
        	if (_dateValidator.validateData(column, data))
            {
                return i;
            }
        }
        return -1;
    }
    
	/**
	 * Rounds a length up to a size bucket: VARCHAR2 of 50 falls in 17 to 100 and gives 128, and
	 * anything above 1500, or negative, gives 4000; NUMBER adds 2 up to 38, so 10 becomes 12 and
	 * 36 becomes 38.
	 */
	public static int getRoundedPrecision(int precision, String type)
	{
		if (type.equals(DataType.VARCHAR2.toString()) || type.equals(DataType.NVARCHAR2.toString()))
		{
			if (isBetween(precision, 0, 16)) 
			{
				return 16 + 10;
			}
			else if (isBetween(precision, 17, 100)) 
			{
				return 100 + 28;
			}
			else if (isBetween(precision, 101, 200))
			{
				return 200 + 56;
			}
			else if (isBetween(precision, 201, 1000))
			{
				return 1000 + 24;
			}
			else if (isBetween(precision, 1001, 1500))
			{
				return 1500 + 548;
			}
			else
			{
				return 4000;
			}
		}
		else if (type.equals(DataType.CHAR.toString()) || type.equals(DataType.NCHAR.toString()))
		{
			// CHAR and NCHAR share the VARCHAR2 buckets up to 1000, then stop at 2000.
			if (isBetween(precision, 0, 16)) 
			{
				return 16 + 10;
			}
			else if (isBetween(precision, 17, 100)) 
			{
				return 100 + 28;
			}
			else if (isBetween(precision, 101, 200))
			{
				return 200 + 56;
			}
			else if (isBetween(precision, 201, 1000))
			{
				return 1000 + 24;
			}
			else
			{
				return 2000;
			}
		}
		else if (type.equals(DataType.NUMBER.toString()))
		{
        	return precision < 36 ? precision + 2 : 38;
		}
		else if (type.equals(DataType.FLOAT.toString()))
		{
        	return precision < 124 ? precision + 2 : 126;
		}
		else
		{
			return precision;
		}
	}
	public static boolean isBetween(int x, int lower, int upper)
	{
    	return lower <= x && x <= upper; 
	}
	public static int getDefaultPrecision(int precision, String type)
	{
		// Only character types with precision 0 are replaced, by 4000 or 2000; NUMBER and FLOAT
		// get 38 and 126 whatever precision is passed, and other types keep theirs.
		if (precision == 0 ) {
			 if (type.equals(DataType.VARCHAR2.toString()) || type.equals(DataType.NVARCHAR2.toString()))
			 {
				 return 4000;
			 }
			 else if (type.equals(DataType.CHAR.toString()) || type.equals(DataType.NCHAR.toString()))
			 {
				 return 2000;
			 }
		}
		if (type.equals(DataType.NUMBER.toString()))
			return 38;
		else if (type.equals(DataType.FLOAT.toString()))
			return 126;
		return precision;
	}
	public static int getMaxPrecision(int precision, String type)
	{
		// NCHAR is grouped with the 4000 limit here, while CHAR alone gets 2000.
		if (type.equals(DataType.VARCHAR2.toString()) || type.equals(DataType.NCHAR.toString())
				 || type.equals(DataType.NVARCHAR2.toString()))
		{
			 return 4000;
		}
		else if (type.equals(DataType.NUMBER.toString()))
			return 38;
		else if (type.equals(DataType.FLOAT.toString()))
			return 126;
		else if (type.equals(DataType.CHAR.toString()))
			return 2000;
		return precision;
		
	}
}
