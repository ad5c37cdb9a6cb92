/*
 * Writes a query result as a standalone HTML page with a searchable, zebra-striped table. start()
 * emits the page head, substituting the output encoding. For each column it also emits a CSS rule
 * that labels cells on narrow screens, then closes the head and writes the table header.
 * startRow(), printColumn() and endRow() then emit one table row per result row. end() closes the
 * document, embeds the query text in an HTML comment, and hands the column names and the last
 * row's cell values to handleColumnNewVal. m_colnames is filled by start() and m_currRow is
 * rebuilt by each startRow(), so start() must run before any row.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.utils.DataTypesUtil;

public class HTMLFormatter extends ResultsFormatter
{
    public static final String TYPE = "HTML";
    public static final String EXT  = "htm";
    public static final String KEY_REC_TERM  = "EXPORT_HTM_REC_TERM";

    /**
     * Column names collected in start(), in column order, for the handoff in end().
     */
    private ArrayList<String> m_colnames;
    /**
     * Text value of each cell in the current row. It is replaced on every startRow(), so at end()
     * it holds only the last row.
     */
    private ArrayList<String> m_currRow;

    public HTMLFormatter()
    {
        super(TYPE, "HTML File", EXT);
        m_colnames = null;
        m_currRow = null;
    }

    private static final String MIME = "text/html";
    @Override
    public String getMimeType()
    {return MIME;}

    @Override
    public boolean isTextEditorReadable()
    {
        return false;
    }

    /**
     * The first half of the page head stops inside the small-screen media block. start() inserts
     * one td:before labelling rule per column at that point, and HEADER_PART2 then closes the
     * block.
     */
    private static final String HEADER =
        "<!DOCTYPE html>\n" +
        "<html>\n" + 
        "\n" + 
        "<head>\n" + 
        "  <meta charset='@@ENCODING@@'>\n" + 
        "  \n" + 
        "  <title>Result Data</title>\n" + 
        "  \n" + 
        "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" + 
        "\n" + 
        "  \n" + 
        "  <style>\n" + 
        "  * { \n" + 
        "    margin: 0; \n" + 
        "    padding: 0; \n" + 
        "  }\n" + 
        "  body { \n" + 
        "    font: 14px/1.4 Palatino, Serif; \n" + 
        "  }\n" + 
        "  \n" + 
        "  /* \n" + 
        "  Generic Styling, for Desktops/Laptops \n" + 
        "  */\n" + 
        "  table { \n" + 
        "    width: 100%; \n" + 
        "    border-collapse: collapse; \n" + 
        "  }\n" + 
        "  /* Zebra striping */\n" + 
        "  tr:nth-of-type(odd) { \n" + 
        "    background: #eee; \n" + 
        "  }\n" + 
        "  th { \n" + 
        "    background: #333; \n" + 
        "    color: white; \n" + 
        "    font-weight: bold; \n" + 
        "  }\n" + 
        "  td, th { \n" + 
        "    padding: 6px; \n" + 
        "    border: 1px solid #9B9B9B; \n" + 
        "    text-align: left; \n" + 
        "  }\n" + 
        "  @media \n" + 
        "  only screen and (max-width: 760px),\n" + 
        "  (min-device-width: 768px) and (max-device-width: 1024px)  {\n" + 
        "    table, thead, tbody, th, td, tr { display: block; }\n" + 
        "    thead tr { position: absolute;top: -9999px;left: -9999px;}\n" + 
        "    tr { border: 1px solid #9B9B9B; }\n" + 
        "    td { border: none;border-bottom: 1px solid #9B9B9B; position: relative;padding-left: 50%; }\n" + 
        "    \n" + 
        "    td:before { position: absolute;top: 6px;left: 6px;width: 45%; padding-right: 10px; white-space: nowrap;}\n" + 
        "    \n" + 
        "    /*\n" + 
        "    Label the data\n" +
        "    */";
    private static final String HEADER_PART2 =
        "  }\n" + 
        "  \n" + 
        "  /* Smartphones (portrait and landscape) ----------- */\n" + 
        "  @media only screen\n" + 
        "  and (min-device-width : 320px)\n" + 
        "  and (max-device-width : 480px) {\n" + 
        "    body { \n" + 
        "      padding: 0; \n" + 
        "      margin: 0; \n" + 
        "      width: 320px; }\n" + 
        "    }\n" + 
        "  \n" + 
        "  /* iPads (portrait and landscape) ----------- */\n" + 
        "  @media only screen and (min-device-width: 768px) and (max-device-width: 1024px) {\n" + 
        "    body { \n" + 
        "      width: 495px; \n" + 
        "    }\n" + 
        "  }\n" + 
        "  \n" + 
        "  </style>\n" + 
        "  <!--<![endif]-->\n" +
        "<script type=\"text/javascript\">\n" + 
        "\n" + 
        "function search(){\n" + 
        "  \n" + 
        "  var s = document.getElementById('search').value;\n" + 
        "\n" + 
        "  rows = document.getElementById('data').getElementsByTagName('TR');\n" + 
        "  for(var i=0;i<rows.length;i++){\n" + 
        "    if ( rows[i].textContent.indexOf(s)>0  || s.length==0 ) {\n" + 
        "	  rows[i].style.display ='';\n" + 
        "    } else {\n" + 
        "      rows[i].style.display ='none';\n" + 
        "    }\n" + 
        "  }\n" + 
        "}\n" + 
        "\n" + 
        "\n" + 
        "var timer;\n" + 
        "function delayedSearch() {\n" + 
        "	clearTimeout(timer);\n" + 
        "	console.log('delay-ing')\n" + 
        "    timer = setTimeout(function () {\n" + 
        "		console.log('delay-running')\n" + 
        "		search();\n" + 
        "    }, 500);\n" + 
        "  }" + 
        "</script>\n" + 
        "</head>\n" + 
        "\n" + 
        "<body>\n" + 
        "<div><input type=\"text\" size=\"30\" maxlength=\"1000\" value=\"\" id=\"search\" onkeyup=\"delayedSearch();\" /><input type=\"button\" value=\"Go\" onclick=\"lsearch();\"/> </div>";
    @Override
    public void start() throws IOException
    {
        // The charset placeholder is replaced with the formatter's encoding so that the browser
        // decodes the file the way it was written.
        write(HEADER.replace("@@ENCODING@@", getEncode()) + getLineTerminator());
        
        int size = getColumnCount();
        m_colnames = new ArrayList<String>();

        for(int i = 0; i < size; i++) {
            String name = getColumnName(i);
            m_colnames.add(name);
            // With the table displayed as blocks on small screens, the header row is moved
            // off-screen. This rule prints the column name before each cell of column i+1 instead.
            // The name is CSS-escaped because it sits inside a quoted content string.
            write("td:nth-of-type(" + Integer.toString(i + 1) + "):before { content: \"" + cssEscape(name) + "\"; }" + getLineTerminator());
        }
        
        write(HEADER_PART2 + getLineTerminator());

        write("<table><thead><tr>");
        for(int i = 0; i < size; i++) {
            String name = getColumnName(i);
            write("\t<th>" + escape(name) + "</th>" + getLineTerminator());
        }
        // The tbody id "data" is what the page's search script looks up to filter rows.
        write("</tr></thead>\n" + "<tbody id=\"data\">\n" + getLineTerminator());
    }

    @Override
    public void startRow() throws IOException
    {
        m_currRow = new ArrayList<String>();
        write("\t<tr>" + getLineTerminator());
    }

    @Override
    public void printColumn(Object col, int viewIndex, int modelIndex) throws IOException
    {
        // NUMERIC columns are right-aligned so that digits line up.
        if ( super.getDataType(viewIndex) == Types.NUMERIC ) {
            write("<td align=\"right\">");
        }
        else {
            write("<td>");
        }

        String lastVal = "";
        // A List value is drawn as a nested table. Element 0 is its header row and each later
        // element is a list of field values for one data row. For example, [[A,B],[1,2]] gives a
        // table with header cells A, B and data cells 1, 2.
        if ( col instanceof List<?> )
        {
            String str =  "<table><tr>";
            List<?> l = ( List<?>) col;
            List<?> zeroThRow = (List<?>) l.get( 0 );
            int c = 0;
            
            for ( Object fld : zeroThRow) {
            	// Each header value goes through String.valueOf, so a null header label renders as
            	// "null" rather than failing.
            	str += "<th>" + escape(String.valueOf(zeroThRow.get(c))) + "</th>";
            	c++;
            }
            
            str += "</tr>";
            
            int i = 0;
            for ( Object row : l )
            {
            	// Index 0 was already written as the header row, so it is skipped here.
            	if ( i > 0 ) {
    	            str += "<tr>";
    	            int j = 0;
    	            
    	            for ( Object fld : ( List<?> ) row  ) { 
                        // After the loop, lastVal holds the last field of the last row. That
                        // single value is what gets recorded for this cell in m_currRow.
                        lastVal = getValue( fld ).toString();
                        str += "<td>" + escape( lastVal ) + "</td>";
            		
            		j++;
            	}
            	
	            	str += "</tr>";
            	}
            	
            	i++;
            }
        
            str += "</table>";
            
            write( str );

        }
        else 
        {
            lastVal = getValue( col );
            write( escape( lastVal ) );
        }
        
        write("</td>" + getLineTerminator());
        // A null cell is stored as an empty string, so m_currRow never contains null.
        if ( lastVal == null ) {
        	m_currRow.add( "" );
        }
        else {
        	m_currRow.add( lastVal );
        }
    }

    /**
     * HTML-escapes a value for cell content. The ampersand is replaced first so that the entities
     * produced by the later replacements are not escaped a second time. A null value becomes a
     * non-breaking space, so the cell still renders.
     */
    private String escape(String string) {
        if ( string != null ) {
            return string.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
                         .replace( "\"", "&quot;" ).replace( "'", "&#39;" );
        }

        return "&nbsp;";
    }

    /**
     * Escapes a string for use inside a double-quoted CSS content value. Quotes, backslash, angle
     * brackets, ampersand and control characters become a CSS hex escape followed by a space that
     * ends the escape. For example, a double quote becomes "\22 ". A null name becomes the text
     * "null".
     */
    private static String cssEscape(String string) {
        String s = String.valueOf(string);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' || ch == '"' || ch == '\'' || ch == '<' || ch == '>' || ch == '&' || ch < 0x20 || ch == 0x7f) {
                sb.append('\\').append(Integer.toHexString(ch)).append(' ');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public void endRow() throws IOException
    {
        write("\t</tr>" + getLineTerminator());
    }

    @Override
    public void end() throws IOException
    {
        // The SQL text is placed inside an HTML comment so it travels with the file without being
        // displayed.
        write("</tbody></table><!-- SQL:\n" + getWrapper().getSQL() + "-->" + "</body></html>\n");
        
        // This must run after the rows, because it relies on m_colnames from start() and on
        // m_currRow holding the final row.
        handleColumnNewVal( getScriptContext(), m_colnames, m_currRow );
    }

    private boolean _result = true;
    public void setResult(boolean result) {
        _result = result;
    }

    @Override
    public void setTableName( String tName )
    {
        // no action
    }

    @Override
    public boolean allowsLobs()
    { return true; }

    @Override
    public boolean isLineTerminatorSupported() {
        return true;
    }
    
    public String getLineTerminatorConfigKey() {
        return KEY_REC_TERM;
    }

    /**
     * CLOBs are read as text, limited by the script context's "long" property when one is set;
     * other values use the superclass conversion. Any exception is logged and the result is null,
     * which escape() renders as a non-breaking space.
     */
    @Override
    protected String getValue( Object col )
    {
    	Object val = null;
    	try {
    	    
	    	if(col instanceof Clob){
		    	Integer size = null;
		    	if(getScriptContext() != null){
	                size = (Integer)getScriptContext().getProperty("long");
	           	}
	            
	            if(size!=null){
	                val = DataTypesUtil.stringValue(col, getConnection(), size);
	            }else{
	                val = DataTypesUtil.stringValue(col, getConnection());
	            }
	    	}else{
	    		val = super.getValue(col);
	    	}
    	} catch (Exception e) {
    		Logger.getLogger(DataTypesUtil.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
    	}
        return val!=null ? val.toString() : null;
        
        
    }
    
    public Boolean isCandidateForSpoolMax(){
        return true;
    }
}
