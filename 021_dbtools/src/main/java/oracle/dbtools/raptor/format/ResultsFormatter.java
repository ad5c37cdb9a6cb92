/*
 * Base class for result-set exporters: subclasses write the formatted text, and the wrapper passed
 * to setDataProvider supplies column metadata, values and the connection and drives the export
 * when print() runs. Output goes either to a Writer or to a ZipOutputHandler; setting one clears
 * the other, and write() prefers the zipper. Formatting options such as delimiter, enclosures and
 * line terminator live in shared fields that subclasses read while writing. Most option methods
 * are defaults that report the feature as unsupported, and subclasses override the ones they
 * support.
 */
package oracle.dbtools.raptor.format;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.nls.DefaultNLSProvider;
import oracle.dbtools.raptor.nls.NLSProvider;
import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.dbtools.util.ZipOutputHandler;

public abstract class ResultsFormatter implements IResultFormatter {
       
	private static final Logger LOGGER = Logger.getLogger(ResultsFormatter.class.getName());
	/**
	 * write() calls checkAndFlush after every non-null write, and it flushes once the counter has
	 * passed this limit, so the writer is flushed on every 21st write.
	 */
	protected final int FLUSH_EVERY_N_WRITE = 20;

	/**
	 * 64 KiB buffer used when setOutputStream wraps a raw stream in a writer.
	 */
	private static final int OUTPUT_WRITER_BUFFER_SIZE = 1024 * 64;
	
	/**
	 * Status codes returned by validateOptions and print(); the base validateOptions always
	 * returns CONTINUE.
	 */
	public static final int CONTINUE = 0;
	public static final int CANCEL_WITH_MSG = 1;
	public static final int CANCEL = 2;

	protected int _writeTracker = 0;
	protected ResultsFormatterWrapper m_wrapper;
	private transient DefaultNLSProvider _nlsProvider; // get from wrapper.getConnection
	protected int _format;
	protected Writer _out;
	protected ZipOutputHandler _zipper;
	private ArrayList<String> m_addToControllingFile = new ArrayList<String>(); // NB this needs to be instanced per call submitted request
	protected String _type;
	protected String _filter;
	protected String _ext;
	protected Boolean _prompt = false;
	protected Object _dbObject;
	protected String _EOLChars;
	protected String _EOLCharsString;
	protected String _delimiter;
	protected boolean _isEnclosed = true;
	protected String _enclosureLeft = "\"";
	protected String _enclosureRight = "\"";
	protected boolean _isEnclosureRightDoubled = true;

	protected String _nullValue = "";
	protected String _validationMessage; // used with option validation... non null => error

	private OutputStream _outStream;
	private String _enc;
	private String _fileName;// internal use
	private boolean _isDeployCloud;
	private IRaptorTaskProgressUpdater _updater;

	@Override
	public Object getDbObject() {
		return this._dbObject;
	}

	@Override
	public void setDbObject(Object dbobject) {
		this._dbObject = dbobject;
	}

	public ResultsFormatter(String type, String filter, String ext) {
		this._type = type;
		this._ext = ext;
		this._filter = filter;
	}

	@Override
	public String getMimeType() {
		return "text/plain";
	}

	@Override
	public void startExport() {
	}

	@Override
	public void finishExport() {
	}

	@Override
	public boolean isColumnListFilterable() {
		return true;
	}

	@Override
	public boolean isTextEditorReadable() {
		return true;
	}

	@Override
	public boolean isStandardEncodings() {
		return true;
	}

	@Override
	public String[] getEncodings() {
		return null;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	@Override
	public String getEncode() {
		return _enc;
	}

	@Override
	public void setEncode(String enc) {
		_enc = enc;
	}

	@Override
	public boolean isDeployCloud() {
		return _isDeployCloud;
	}

	@Override
	public void isDeployCloud(boolean isDeployCloud) {
		this._isDeployCloud = isDeployCloud;
	}

	@Override
	public Boolean getPromptForTable() {
		return _prompt;
	}

	@Override
	public void setPromptForTable(Boolean prompt) {
		this._prompt = prompt;
	}

	@Override
	  public String getType() {
	    return _type;
	  }

	@Override
	 public String getExt() {
	    return _ext;
	  }

	@Override
	  public String getFilter() {
	    return _filter;
	  }

	@Override
	public void setDataProvider( IResultsFormatterWrapper wrapper ) {
		// The cast means only ResultsFormatterWrapper implementations are accepted. The cached NLS
		// provider is cleared so that getNLSProvider fetches it again from the new wrapper's
		// connection.
		m_wrapper = (ResultsFormatterWrapper) wrapper;
		m_wrapper.setParent( this );
		_nlsProvider = null;
	}
	
	protected ResultsFormatterWrapper getWrapper() {
		return m_wrapper;
	}
	
	protected String getColumnName(int col) {
	    return m_wrapper.getColumnName( col);
	  }

	  protected int getColumnSize(int col) {    
		return m_wrapper.getColumnSize(col);
	  }

	  protected int getPrecision(int col) {
	    return m_wrapper.getPrecision(col);
	  }

	  protected int getScale(int col) {
	    return m_wrapper.getScale(col);
	  }
	  
	  protected int getColumnCount() {
	    return m_wrapper.getColumnCount();
	  }

	public void print(Writer out) {
	    print(out, null);
	}
	/**
	 * Outputs the formatted data to the given writer.
	 * 
	 * @param out
	 * @param taskUpdater
	 */
	public void print(Writer out, IRaptorTaskProgressUpdater taskUpdater) {
		// Only _out is replaced and _zipper is left as it is, so if a zipper is already set,
		// write() still sends text to it rather than to this writer.
		this._out = out;
		this._updater = taskUpdater;
		print();
	}

	@Override
	public boolean isStreamHandler() {
		return false;
	}

	@Override
	public void flushStream() {
	}

	@Override
	public void closeStream() {
	}
	
	@Override
	public int validateOptions()
	{
		return CONTINUE;
	}
	
	@Override
	public String getValidationMessage()
	{
		return _validationMessage;
	}

	@Override
	public void setValidationMessage(String value)
	{
		_validationMessage = value;
	}
	
	@Override
	public boolean allowsLobs()
	{
		return false;
	}
	
	@Override
	public boolean allowsVirtual()
	{
		return true;
	}
    
    @Override
    public boolean isHeaderOptionSupported()
    {
    	return false;
    }
    
    @Override
    public void isHeader(boolean isHeader)
    {
    }
    
    @Override
    public boolean isHeader()
    {
    	return false;
    }
    
    @Override
    public String getHeaderConfigKey()
    {
    	return "";
    }
    
    @Override
    public boolean isSeparateDataFileSupported()
    {
    	return false;
    }
    
    @Override
    public boolean isSeparateDataFile()
    {
    	return false;
    }
    
    @Override
    public void isSeparateDataFile(boolean value)
    {
    }
    
    @Override
    public String getSeparateDataFileConfigKey()
    {
    	return "";
    }
    
    @Override
    public boolean isCommitSupported()
    {
    	return false;
    }
    
    @Override
    public boolean isCommit()
    {
    	return false;
    }
    
    public int getCommitRows()
    {
    	return 0;
    }
    
    public void setCommitRows(int value)
    {
    }
    
    @Override
    public void isCommit(boolean value)
    {
    }
    
    @Override
    public String getCommitConfigKey()
    {
    	return "";
    }
    
    @Override
    public String getCommitRowsConfigKey()
    {
    	return "";
    }
    
    @Override
    public boolean isLineTerminatorSupported()
    {
    	return false;
    }
    
    @Override
    public void setLineTerminator(String terminator)
    {
    	_EOLChars = terminator;
    }
    
    public void setLineTerminatorString(String terminator)
    {
    	_EOLCharsString = terminator;
    }
    
    public String getLineTerminatorString()
    {
    	return _EOLCharsString;
    }
    
    @Override
    public String getLineTerminatorConfigKey()
    {
    	return "";
    }
    
    @Override
    public boolean isDelimiterSupported()
    {
    	return false;
    }
    
    @Override
    public boolean isDelimiterConfigurable()
    {
    	return false;
    }
    
    @Override
    public String getDefaultDelimiter()
    {
    	return "";
    }
    
    @Override
    public String getDelimiter()
    {
    	return _delimiter;
    }
    
    @Override
    public void setDelimiter(String value)
    {
    	_delimiter = value;
    }
    
    @Override
    public String getDelimiterConfigKey()
    {
    	return "";
    }
    
    @Override
    public boolean isEnclosuresSupported()
    {
    	return false;
    }
    
    public void setEnclosures(boolean isEnclosed, String left, String right, boolean isDoubled)
    {
    	_isEnclosed = isEnclosed;
    	_enclosureLeft = left;
    	_enclosureRight = right;
    	_isEnclosureRightDoubled = isDoubled;
    }
    
    @Override
    public void isEnclosed(boolean isEnclosed)
    {
    	_isEnclosed = isEnclosed;
    }
    
    @Override
    public boolean isEnclosed()
    {
    	return _isEnclosed;
    }
    
    @Override
    public String getEnclosureLeft()
    {
    	return _enclosureLeft;
    }
    
    @Override
    public void setEnclosureLeft(String value)
    {
    	_enclosureLeft = value;
    }
    
    @Override
    public String getEnclosureRight()
    {
    	return _enclosureRight;
    }
    
    @Override
    public void setEnclosureRight(String value)
    {
    	_enclosureRight = value;
    }
    
    @Override
    public String getEnclosuresConfigKey()
    {
    	return "";
    }
    
    @Override
    public String getEnclosureLeftConfigKey()
    {
    	return "";
    }
    
    @Override
    public String getEnclosureRightConfigKey()
    {
    	return "";
    }
    
    @Override
    public String getEnclosureRightDoubleConfigKey()
    {
    	return "";
    }
    
    @Override
    public boolean isEnclosureRightDoubleConfigurable()
    {
    	return true;
    }
    
    @Override
    public boolean isTableNameSupported()
    {
    	return false;
    }

    @Override
    public boolean isDataNameSupported()
    {
    	return false;
    }
    
    @Override
    public String getDataName()
    {
    	return "";
    }
    
    @Override
    public void setDataName(String name)
    {
    }
    
    @Override
    public String getDataNameConfigKey()
    {
    	return "";
    }
    
    @Override
    public boolean isQuerySupported()
    {
    	return false;
    }
    
    @Override
    public boolean isQuerySaved()
    {
    	return false;
    }
    
    @Override
    public void isQuerySaved(boolean value)
    {
    }
    
    @Override
    public String getQueryName()
    {
    	return "";
    }
    
    @Override
    public void setQueryName(String name)
    {
    }
    
    @Override
    public String getQueryConfigKey()
    {
    	return "";
    }
    
    @Override
    public String getQueryNameConfigKey()
    {
    	return "";
    }
    
    public boolean isTruncateSupported()
    {
    	return false;
    }
    
    public boolean isTruncate()
    {
    	return false;
    }
    
    public void isTruncate(boolean value)
    {
    }
    
	@Override
	public int print() {
		int ret = CONTINUE;
	    try {
	    	// A script context's progress updater is used only when no updater was given through
	    	// print(Writer, updater), setUpdater or doPrint.
	    	if (getScriptContext()!=null && getScriptContext().getTaskProgressUpdater()!=null && this._updater==null) {
	    		this._updater = getScriptContext().getTaskProgressUpdater();
	    	}
	    	if(this._updater!=null) {
	    		// The wrapper drives the export and calls back into this formatter to write. If it
	    		// throws, ret stays CONTINUE, because the exception is only logged.
	    		ret = m_wrapper.print(this._updater);
	    	}else {
	    		ret = m_wrapper.print();
	    	}
	      
	    } catch( ExecutionException e1 ) {
	      // just log; proper msg on UI
	      if( e1.getCause() instanceof CancellationException ) {
		LOGGER.log( Level.INFO, Messages.getString( "ResultsFormatter.15" ) ); //$NON-NLS-1$
	      }
	      else {
		LOGGER.log( Level.WARNING, e1.getStackTrace()[0].toString(), e1 );
	      }
	    } catch( Exception e ) {
	      LOGGER.log( Level.WARNING, e.getMessage(), e );
	    }
	    finally {
	      // The flush runs on success and on failure, so buffered text is pushed out even after an
	      // error; a failed flush is swallowed.
	      if( _out!=null ) {
		try {
		  _out.flush();
		} catch( IOException e ) {
		  // do nothing
		}
	      }
	    }
	    return ret;
	}
	
    protected void write( String s ) throws IOException {
        if(s!=null) {
			// Null strings are skipped and not counted toward the flush interval.
			if( _zipper != null ) {
				_zipper.writeEntryText( s );
			} else if( _out != null ) {
				_out.write( s );
			}
			checkAndFlush();
		}
    }
    
    protected void checkAndFlush() throws IOException{
  	  // For example, starting from 0, calls 1 to 20 only raise the counter to 20. Call 21 flushes
  	  // and resets it to 0. With a zipper set, _out is null, so the counter resets without
  	  // flushing.
  	  if(_writeTracker<FLUSH_EVERY_N_WRITE) {
  		  _writeTracker++;
  	  }//flush
  	  else {
  		  if( _out!=null ) {
  			  _out.flush();
  		  }
  		  _writeTracker = 0;
  	  }
    }
    
    protected void addToControllingFile( String fileName ) {
      m_addToControllingFile.add( fileName );
    }
    
    public ArrayList<String> getAddToControllingFile() {
      // Hands the current list to the caller and starts a new one, so each call returns only the
      // names added since the previous call.
      ArrayList<String> rtn = m_addToControllingFile;
      m_addToControllingFile = new ArrayList<String>();
      return rtn;
    }

	@Override
	public void log(String s) {
		if (_updater!=null) {
			// Does nothing when no updater is set; otherwise the text becomes the updater's
			// current progress message.
			_updater.getDescriptor().setMessage(s);
		}
		
	}

	@Override
	public Writer getOutWriter() {
		return this._out;
	}

	@Override
	public void setOutWriter(Writer out) {
		// Clearing the zipper makes write() send text to this writer.
		this._zipper = null;
		this._out = out;
	}

	@Override
	public OutputStream getOutputStream() {
		return _outStream;
	}

	@Override
	public void setOutputStream(OutputStream out) {
		_outStream = out;
		// An existing writer is kept, and only the stream reference is recorded. If _enc names an
		// unsupported charset, the writer falls back to the platform default charset, which is
		// also used when _enc is null.
		if(_out==null) {
			if( _enc != null ) {
				try {
					_out = new BufferedWriter( new OutputStreamWriter( out, _enc ), OUTPUT_WRITER_BUFFER_SIZE );
				} catch( UnsupportedEncodingException e ) {
					_out = new BufferedWriter( new OutputStreamWriter( out ), OUTPUT_WRITER_BUFFER_SIZE );
				}
			}
			else {
				_out = new BufferedWriter( new OutputStreamWriter( out ), OUTPUT_WRITER_BUFFER_SIZE );
			}
		}
	}
	
	@Override
	public void setZipper(ZipOutputHandler zipper) {
		_zipper = zipper;
		// Clearing the writer makes write() send text to the zipper, and it makes checkAndFlush
		// and print() skip flushing.
		_out = null;
	}
	@Override
	public ZipOutputHandler getZipper() {
		return _zipper;
	}

	public void setUpdater( IRaptorTaskProgressUpdater updater ) {
		this._updater = updater;
	}

	public void interrupt() {
	};

	public ResultsFormatterWrapper getResultsFormatterWrapper() {
		return m_wrapper;
	}

	protected Object getValue(Object obj) {
		return m_wrapper.getValue(obj);
	}

	public int getDataType( int colIdx ) {
		// Returns -1 when the wrapper throws SQLException, so callers comparing against
		// java.sql.Types codes simply find no match.
		int ret = -1;
		try {
			ret = m_wrapper.getDataType( colIdx );
		} catch( SQLException e ) {
			// ignored; the default is returned
		}
		return ret;
	}

	public String getDataTypeName( int colIdx ) {
		// Returns an empty string when the wrapper throws SQLException.
		String ret = "";
		try {
			ret = m_wrapper.getDataTypeName( colIdx );
		} catch( SQLException e ) {
			// ignored; the default is returned
		}
		return ret;
	}

	public String getTimeStampFormat() {
		return NLSUtils.getTimeStampFormat( m_wrapper.getConnection() );
  	}
	
	public String getTimeStampTZFormat() {
		return NLSUtils.getTimeStampWithTimeZoneFormat( m_wrapper.getConnection() );
	}
	
	public String getDateFormat() {
		return NLSUtils.getDateFormat( m_wrapper.getConnection() );
	}

	public String getFormattedDATE(Object obj) {
		return NLSUtils.format(m_wrapper.getConnection(), obj );
	}

	protected final DefaultNLSProvider getNLSProvider() {
		// Looked up once per data provider and cached; setDataProvider resets it.
		if( _nlsProvider == null ) {
			_nlsProvider = NLSProvider.getProvider( m_wrapper.getConnection() );
		}
		return _nlsProvider;
	}

	/**
	 * Doubles every occurrence of the right enclosure, e.g. `"` turns a"b into a""b and ")" turns
	 * a)b into a))b.
	 */
	public String enclosureRightDouble(String value) {
		// Throws NullPointerException for a null value.
		return value.replace(_enclosureRight, _enclosureRight + _enclosureRight);
	}
	
	public Connection getConnection() {
		return m_wrapper.getConnection();
	}

	/**
	 * Return the line terminator, falling back to the registry default when none is set.
	 * 
	 * @return String representing the line terminator.
	 */
	@Override
	public String getLineTerminator() {
		// The registry default is stored in _EOLChars, so later calls reuse it until
		// setLineTerminator replaces it.
		if( _EOLChars==null )
		{
			_EOLChars = FormatRegistry.getLineTerminator();
		}
		return _EOLChars;
	}
	
	public boolean doPrint(IRaptorTaskProgressUpdater taskProgressUpdater)
	{
		// success becomes true whenever print() returns, whatever status code print() produced. An
		// ExecutionException here comes from setUpdater or checkCanProceed, since print() catches
		// its own.
		boolean success = false;
		ResultsFormatter finalFormatter = this;
		try {
			finalFormatter.setUpdater( taskProgressUpdater );
			if( taskProgressUpdater!=null ) {
				// Checked before printing, so a task that is already cancelled never starts the
				// export.
				taskProgressUpdater.checkCanProceed();
			}
			finalFormatter.print();
			success = true;
		} catch( ExecutionException e1 ) {
			// just log; proper msg on UI
			if( e1.getCause() instanceof CancellationException ) {
				LOGGER.log( Level.INFO, Messages.getString( "ResultsFormatter.15" ) ); //$NON-NLS-1$
			}
			else {
				LOGGER.log( Level.WARNING, e1.getStackTrace()[0].toString(), e1 );
			}
		}
		return success;
	}
	
	/**
	 * Always doubles the double-quote character, whatever the configured enclosures are. For
	 * example, a"b becomes a""b. A null str throws NullPointerException.
	 */
	public String cleanString(String str){
		StringBuilder newStr = new StringBuilder("");
		Character  qt = '"';
		for(int i=0; i< str.length(); i++){	
			Character ch = str.charAt(i);
			if(ch.equals(qt)){
				newStr = newStr.append("\"\"");
			}else{
				newStr = newStr.append(ch);
			}
		}
		return newStr.toString();
	}

	public void close() {
		if(m_wrapper!=null)m_wrapper.close();		
	}

	private ScriptRunnerContext _scriptCtx;

	@Override
	public void setScriptContext(ScriptRunnerContext scriptRunnerContext) {
		this._scriptCtx = scriptRunnerContext;		
	}

	@Override
	public ScriptRunnerContext getScriptContext() {
		return this._scriptCtx;
	}

	private static final String MIME = "text/plain";
	@Override
	public boolean isInternalOnly() {
		// public formatters are in ResultsFormatters
		// internal only formatters are passed as values (same param flows that way between subsystems
		// internal only is trues for display only formatters like Text. In the future we can add other internal only formatters, e.g. Display only, but on future column
		return false;
	}

    @Override
    public Boolean isCandidateForSpoolMax() {
    	//must be turned off if it is not compatible
    	// this extension point could be wide if the result formatter was more capable
    	//e.g. if it could flush at end.
    	//or if values were known in advance. Currently cannot
    	//e.g. json needs to close off list.
    	return false;
    }

    /**
     * Utility routine to set ctx column_map (column new_val) for formatters which don't single step.
     * for formatters which do single process this behavior in single step. 
     */
	public static void handleColumnNewVal(ScriptRunnerContext ctx, ArrayList<String> colnames, ArrayList<String> currRow) {
		// Both lists get an empty element at index 0, so the name at position i lines up with the
		// value at position i. For example, names [A,B] and row [1,2] become ["",A,B] and
		// ["",1,2].
		ArrayList<String> lastData = null;
		if(currRow!=null && !currRow.isEmpty()) {
			lastData = new ArrayList<String>();
			// add an element for -1
			lastData.add("");
			for(int i=0; i<currRow.size(); i++) {
				lastData.add(currRow.get(i));
			}
		}
		// Nothing is updated when the context has no column map entries, when the row is null or
		// empty, or when the names are null.
		if(ctx!=null && ctx.getColumnMap()!=null && !ctx.getColumnMap().isEmpty() && colnames!=null && lastData!=null) {
			ArrayList<String> columns = new ArrayList<String>();
			// add an element for -1
			columns.add("");
			for(int i=0; i<colnames.size(); i++) {
				columns.add(colnames.get(i));
			}
			if(lastData!=null) {
				// The column map is updated only when there are as many names as values; a
				// mismatched row is silently skipped.
				if(lastData!=null && ctx!=null && columns.size()==lastData.size()) {
					ctx.updateColumn(columns.toArray(new String[columns.size()]), lastData.toArray(new String[lastData.size()]) , null);
				}
			}
		}
		
	}

}
