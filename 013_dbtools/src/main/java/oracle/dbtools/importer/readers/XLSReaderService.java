/*
 * Wraps a data reader looked up by format name and passes the read-service calls on to it. The
 * private constructor, reached only through Builder.build(), sets the reader's file name and, when
 * XLS parameters are given, its page and an import format holding skip rows, header flag, header
 * location and load limit. A caller builds, calls start() to open the file, loops on
 * hasMoreRows()/readline(), then calls close().
 */
package oracle.dbtools.importer.readers;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.cmdline.Messages;
import oracle.dbtools.data.readservice.DataFormatException;
import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.data.readservice.ReadService;
import oracle.dbtools.data.readservice.ReadServiceBase;
import oracle.dbtools.datatools.BaseDataFormat;
import oracle.dbtools.importer.core.ImportDataFormat;

public class XLSReaderService extends ReadServiceBase {
  final private Logger LOGGER = Logger.getLogger(getClass().getName());

  protected IDataReadable reader;
  final private ReadParmsXLSAPI readParms;


  /**
   * An unknown format throws here. The page is selected before the import format is attached, and
   * both are skipped when no parameters were passed.
   */
  private XLSReaderService(final Builder builder) throws DataReaderException {
    reader = DataReaderRegistry.getReader(builder.format);
    
    if (reader == null)
      throw new DataReaderException(Messages.format("UNSUPPORTED_FORMAT", builder.format));
    reader.setFileName(builder.fileName);
    this.readParms = builder.readParmsXLSAPI;
    if(readParms!=null){
      reader.setPage(readParms.pageNumber());
      ImportDataFormat importFormat = new ImportDataFormat(BaseDataFormat.IMPORT_WIZARD, reader.getFormat());
      importFormat.setSkipRows(readParms.getSkipRows());
      importFormat.isHeader(readParms.isHeader());
      // Header location 1 means the header row comes before the skip rows; 0 means the skip rows
      // come first. Example: header-before-skip true gives 1.
      importFormat.setHeaderLocation(readParms.isHeaderBeforeSkip() ? 1 : 0);
      importFormat.setUseLoadLimit(readParms.isLimitRows());
      importFormat.setLoadLimit(readParms.getLimitRows());
      reader.setDataFormat(importFormat);
      reader.setHeaderLocation(importFormat.getHeaderLocation());
    }  
  }

  public String getType() {
    return reader.getType();
  }

  public String getFormat() {
    return reader.getFormat();
  }

  public String[] getColumnNames() {
    return reader.getColumnNames(); 
  }
  
  /**
   * The columnCount argument is not used; the reader builds its own default names.
   */
  public String[] getDefaultColumnNames(final int columnCount) {
    return reader.getDefaultColumnNames();
  }

  public int getColumnCount() {
    return reader.getColumnCount();
  }

  public void open() {
    // The file is opened by start()
  }

  public void start() {
    try {
      // A DataReaderException is logged at WARNING and not rethrown, so the caller carries on
      // without an exception.
      reader.start();
    } catch (DataReaderException e) {
      LOGGER.log(Level.WARNING, e
          .getStackTrace()[0].toString(), e);
    }
  }


  public boolean hasMoreRows() {
    return reader.hasMoreRows();
  }

  /**
   * The limit argument is not used; the result matches hasMoreRows().
   */
  public boolean hasMoreRows(final int limit) {
    return reader.hasMoreRows();
  }

  public Object[] readline() throws DataFormatException {
    return reader.readline();
  }

  public void close() {
    reader.closeFile();
  }

  public List<String> pageNames() {
    // List.of returns an unmodifiable list and throws NullPointerException if the array or any
    // name in it is null.
    return List.of(reader.getPageNames());
  }

  /**
   * Creates a builder for the given file and format.
   */
  public static ReadService.Builder builder(final String fileName, final String format) throws DataReaderException {
    return new Builder(fileName, format);
  }

  public static class Builder implements ReadService.Builder {

    private InputStream inputStream;
    private ReadParmsXLSAPI readParmsXLSAPI;
    private String fileName;
    private final String format;
    final private Logger LOGGER = Logger.getLogger(getClass().getName());

    public Builder(final String fileName, final String format) {
      super();
      this.fileName = fileName;
      this.format = format;
    }

    /**
     * Returns null when the constructor throws, after logging at SEVERE, so callers must check for
     * null.
     */
    public ReadService build() {
      XLSReaderService service = null;
      try {
        service = new XLSReaderService(this);
      } catch (DataReaderException e) {
        LOGGER.log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
      }
      return service;
    }

    public ReadService.Builder inputStream(final InputStream inputStream) {
      this.inputStream = inputStream;
      return this;
    }

    public ReadService.Builder parms(final ReadParmsAPI parms) {
      // Any parms object that is not a ReadParmsXLSAPI throws ClassCastException here.
      this.readParmsXLSAPI = (ReadParmsXLSAPI) parms;
      return this;
    }

    public ReadService.Builder fileName(final String fileName) throws DataReaderException {
      this.fileName = fileName;
      return this;
    }

    public ReadService.Builder responseLocales(final Iterable<Locale> responseLocales) {
      return this;
    }
  }

}
