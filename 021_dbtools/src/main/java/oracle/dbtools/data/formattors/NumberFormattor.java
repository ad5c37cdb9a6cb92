/*
 * Writes DDL clauses for numeric columns and normalizes numeric cell text with number formats
 * built from _l when it is set, else the default locale. formatData produces a plain decimal
 * string, formatDataForJava swaps its '.' for the connection's NLS decimal separator, and
 * formatDataSave reduces a value to a double or long string chosen by precision and scale. Text
 * the parser cannot read in full comes back unchanged.
 */
package oracle.dbtools.data.formattors;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;

import oracle.dbtools.data.model.Column;
import oracle.dbtools.raptor.nls.NLSProvider;
import oracle.dbtools.raptor.nls.OracleNLSProvider;

public class NumberFormattor extends BaseFormattor
{
	/**
	 * When set, replaces the decimal separator of the format used by formatData; formatDataForJava
	 * sets it from the connection on each call.
	 */
	Character _nlsDecimalSeparator;
	
	public void setNlsDecimalSeparator(Character nlsDecimalSeparator)
	{
		_nlsDecimalSeparator = nlsDecimalSeparator;
	}
	
    @Override
    public String formatColumn(Column col)
    {
        String result = null;
        
        result = addDoubleQuote(col.getName()) + ' ' + col.getType();
        
        // Precision 10 with scale 2 gives "(10, 2)", scale 0 gives "(10)", and precision 0 adds
        // nothing.
        if (col.getName() != null && isPrecisionAllowed())
        {
            if (col.getPrecision() > 0)
            {
                if (col.getScale() > 0)
                {
                    result += "(" + col.getPrecision() + ", " + col.getScale() + ")";
                }
                else
                {
                    result += "(" + col.getPrecision() + ")";
                }
            }
        }
        if (col.getDefault() != null && col.getDefault().trim().length() > 0)
        {
            result += " DEFAULT " + col.getDefault();
        }
        
        if (!col.isNullable())
        {
            result += " NOT NULL";
        }
        
        return result;
    }

    @Override
    public String formatData(Object data, Column c)
    {
        String result = "NULL";
    	// Null data is returned as NULL.
    	String dataStr = data == null ? null : data.toString();
        if (dataStr == null || dataStr.isEmpty())
    		return result;
        
        DecimalFormat fmt = null;
        ParsePosition pp = new ParsePosition(0);

        if (_l != null)
        {
            fmt = (DecimalFormat) DecimalFormat.getInstance(_l);
        }
        else
        {
            fmt = (DecimalFormat) DecimalFormat.getInstance();
        }
        
        if (_nlsDecimalSeparator != null && fmt instanceof DecimalFormat) {
	        DecimalFormatSymbols symbols = fmt.getDecimalFormatSymbols();
	        symbols.setDecimalSeparator(_nlsDecimalSeparator);
	        fmt.setDecimalFormatSymbols(symbols);
        }
    	try {
    		// BigDecimal parsing with toPlainString keeps the digits exact and never writes an
    		// exponent; a null parse result throws here and the raw text is returned.
    		fmt.setParseBigDecimal(true);
    		result = ""+ ((BigDecimal)fmt.parse(dataStr, pp)).toPlainString();
    	} catch (Exception e) {
			return dataStr;
		}
    	// A partial parse, such as "12abc" stopping after "12", returns the original text instead
    	// of a number.
    	if (pp.getIndex() < dataStr.length())
    		return dataStr;
        if (result.length() == 0) {
        	return "NULL";
        }
        return result;
    }
    public String formatDataSave(Object data, Column c)
    {
        String result = "NULL";
        if (data != null)
        {
        	String dataStr = data.toString();
            NumberFormat fmt = null;
            ParsePosition pp = new ParsePosition(0);

            if (_l != null)
            {
                fmt = NumberFormat.getInstance(_l);
            }
            else
            {
                fmt = NumberFormat.getInstance();
            }
        	try {
                // Both precision and scale set, neither set, or an imported scale gives a double
                // string; otherwise the fraction is dropped, e.g. precision 5, scale 0 turns
                // "12.7" into "12".
                if ((c.getPrecision() > 0 && c.getScale() > 0) ||
                    (c.getPrecision() == 0 && c.getScale() == 0) || isScaleImported())
                {
                	result = "" + fmt.parse(dataStr, pp).doubleValue();
                }
                else
                {
                	result = ""+fmt.parse(dataStr, pp).longValue();
                }
			} catch (Exception e) {
				// Empty text ends here: parse yields null, the call throws, result becomes "", and
				// with nothing left unparsed the method returns "NULL".
				result = dataStr;
			}
	        if (pp.getIndex() < dataStr.length())
	        	return dataStr;
        }
        if (result.length() == 0) {
        	return "NULL";
        }
        return result;
    }

    @Override
    public Object formatDataForJava(Object data, Column c) throws Exception{
    	setNlsDecimalSeparator(((OracleNLSProvider) NLSProvider.getProvider(m_connection)).getDecimalSeparator());
    	String num = formatData(data, c);
		if (m_connection != null && num != null) {
			String decChar= ""+((OracleNLSProvider) NLSProvider.getProvider(m_connection)).getDecimalSeparator();
			// formatData prints '.', so a connection using ',' turns "12.5" into "12,5"; the
			// string "NULL" has no dot and passes through unchanged.
			num = num.replace(".", decChar);
		}
		return num;
    }

	@Override
	public int getSqlType(String type)
	{
		if (type.equals("NUMBER"))
			return 2;
		else if (type.equals("INTEGER"))
			return 4;
		else if (type.equals("LONG"))
			return 8;
		else if (type.equals("FLOAT"))
			return 6;
		return 2;
	}
}
