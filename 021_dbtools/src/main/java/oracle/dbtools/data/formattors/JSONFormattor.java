/*
 * Turns column metadata into a DDL column clause and converts cell values for JSON columns,
 * parsing text into a JSON value when it is not one already.
 */
package oracle.dbtools.data.formattors;

import java.io.BufferedReader;
import java.io.StringReader;

import oracle.dbtools.data.model.Column;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;

public class JSONFormattor extends BaseFormattor
{
    @Override
    public String formatColumn(Column col)
    {
        String result = null;
        
        result = addDoubleQuote(col.getName()) + ' ' + col.getType();
        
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
        return data != null ? data.toString() : "NULL";
    }

	@Override
	public Object formatDataForJava(Object data, Column c) throws Exception{
		// A null cell yields the string "NULL", not a JSON null, and a value that is already an
		// OracleJsonValue is passed through unparsed.
		if (data == null) return "NULL";
		if (data instanceof OracleJsonValue) return data;
		try (StringReader sr = new StringReader(data.toString());
			BufferedReader reader = new BufferedReader(sr);
	        OracleJsonParser parser = new OracleJsonFactory().createJsonTextParser(reader);) {
	        // next() moves to the first event and getValue() then returns the whole value there,
	        // so "[1,2]" comes back as one array; the try block closes the parser and both
	        // readers.
	        parser.next();
	        return parser.getValue();
		}
	}
	
	@Override
	public int getSqlType(String type)
	{
		if (type.equals("JSON"))
			return 2016;
		return 0;
	}
}
