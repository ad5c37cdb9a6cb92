/*
 * Declares the configuration keys used by data export formats and registers their default values
 * in the shared ICommonConfig.Defaults map. Keys are grouped by format: delimited, CSV, fixed,
 * HTML, insert, loader, text, Excel, XML and PDF. The Excel keys reuse constants from the
 * formatter classes. Defaults appear in the map only once DefaultInitializer.init has run; it
 * fills them a single time per class load.
 */
package oracle.dbtools.export;

import oracle.dbtools.common.config.ICommonConfig;
import oracle.dbtools.datatools.BaseDataFormat;
import oracle.dbtools.extract.models.ExtractDataFormat;
import oracle.dbtools.util.Logger;

public interface ExportDataFormatConfig extends ICommonConfig {
	/**
	 * Top-level switch and the selected output format; init sets them to true and the lowercase
	 * insert format.
	 */
	String EXPORT_DATA_ENABLED = "EXPORT_DATA_ENABLED";
	String EXPORT_DATA_FORMAT = "EXPORT_DATA_FORMAT";
	
	/**
	 * Delimited-format keys; the same header, enclosure and terminator pattern repeats below for
	 * CSV, text and loader.
	 */
	String EXPORT_DLM_HEADER = "EXPORT_DLM_HEADER";
  	String EXPORT_DLM_DELIMITER = "EXPORT_DLM_DELIMITER";
    String EXPORT_DLM_ENCLOSURES = "EXPORT_DLM_ENCLOSURES";
    String EXPORT_DLM_ENCL_LEFT = "EXPORT_DLM_ENCL_LEFT";
    String EXPORT_DLM_ENCL_RIGHT = "EXPORT_DLM_ENCL_RIGHT";
    String EXPORT_DLM_ENCL_RIGHT_DOUBLE = "EXPORT_DLM_ENCL_RIGHT_DOUBLE";
    String EXPORT_DLM_REC_TERM = "EXPORT_DLM_REC_TERM";
 
    String EXPORT_CSV_HEADER = "EXPORT_CSV_HEADER";
    String EXPORT_CSV_ENCLOSURES = "EXPORT_CSV_ENCLOSURES";
    String EXPORT_CSV_ENCL_LEFT = "EXPORT_CSV_ENCL_LEFT";
    String EXPORT_CSV_ENCL_RIGHT = "EXPORT_CSV_ENCL_RIGHT";
    String EXPORT_CSV_ENCL_RIGHT_DOUBLE = "EXPORT_CSV_ENCL_RIGHT_DOUBLE";
    String EXPORT_CSV_REC_TERM = "EXPORT_CSV_REC_TERM";
 
    String EXPORT_FIX_REC_TERM = "EXPORT_FIX_REC_TERM";
    String EXPORT_HTM_REC_TERM = "EXPORT_HTM_REC_TERM";
    
    String EXPORT_INS_REC_TERM = "EXPORT_INS_REC_TERM";
    /**
     * These values carry no EXPORT_ prefix, so lookups use the plain strings, not the constant
     * names.
     */
    String EXPORT_INS_COMMIT = "COMMIT";
    String EXPORT_INS_COMMIT_ROWS = "COMMIT_ROWS";
 
    String EXPORT_TXT_HEADER = "EXPORT_TXT_HEADER";
    String EXPORT_TXT_ENCLOSURES = "EXPORT_TXT_ENCLOSURES";
    String EXPORT_TXT_ENCL_LEFT = "EXPORT_TXT_ENCL_LEFT";
    String EXPORT_TXT_ENCL_RIGHT = "EXPORT_TXT_ENCL_RIGHT";
    String EXPORT_TXT_ENCL_RIGHT_DOUBLE = "EXPORT_TXT_ENCL_RIGHT_DOUBLE";
    String EXPORT_TXT_REC_TERM = "EXPORT_TXT_REC_TERM";
    
    
    /**
     * Taken from XLSFormatter so the config key and the formatter's key are the same string.
     */
    String EXPORT_XLS_HEADER = oracle.dbtools.formatter.XLSFormatter.XLS_HEADER;
    String EXPORT_XLS_SAVE_QUERY = oracle.dbtools.formatter.XLSFormatter.XLS_SAVE_QUERY;
    String EXPORT_XLS_QUERY_WS_NAME = oracle.dbtools.formatter.XLSFormatter.XLS_QUERY_WS_NAME;
    String EXPORT_XLS_WS_NAME = oracle.dbtools.formatter.XLSFormatter.XLS_WS_NAME;
        
    /**
     * Taken from XLSXFormatter for the same reason as the XLS keys.
     */
    String EXPORT_XLSX_HEADER = oracle.dbtools.formatter.XLSXFormatter.XLSX_HEADER;
    String EXPORT_XLSX_SAVE_QUERY = oracle.dbtools.formatter.XLSXFormatter.XLSX_SAVE_QUERY;
    String EXPORT_XLSX_QUERY_WS_NAME = oracle.dbtools.formatter.XLSXFormatter.XLSX_QUERY_WS_NAME;
    String EXPORT_XLSX_WS_NAME = oracle.dbtools.formatter.XLSXFormatter.XLSX_WS_NAME;
    
    String EXPORT_XML_REC_TERM = "EXPORT_XML_REC_TERM";
    
    /**
     * This value also lacks the EXPORT_ prefix in the stored key.
     */
    String EXPORT_LDR_SEPARATE_DATA_FILE = "SEPARATE_DATA_FILE";
    String EXPORT_LDR_DELIMITER = "EXPORT_LDR_DELIMITER";
    String EXPORT_LDR_ENCLOSURES = "EXPORT_LDR_ENCLOSURES";
    String EXPORT_LDR_ENCL_LEFT = "EXPORT_LDR_ENCL_LEFT";
    String EXPORT_LDR_ENCL_RIGHT = "EXPORT_LDR_ENCL_RIGHT";
    String EXPORT_LDR_ENCL_RIGHT_DOUBLE = "EXPORT_LDR_ENCL_RIGHT_DOUBLE";
    String EXPORT_LDR_REC_TERM = "EXPORT_LDR_REC_TERM";   
    String EXPORT_LDR_LOG_FILE="EXPORT_LDR_LOG_FILE";  
    String EXPORT_LDR_LOG_DIR="EXPORT_LDR_LOG_DIR"; 
    String EXPORT_LDR_BAD_FILE="EXPORT_LDR_BAD_FILE";  
    String EXPORT_LDR_BAD_DIR="EXPORT_LDR_BAD_DIR"; 
    String EXPORT_LDR_DISC_FILE="EXPORT_LDR_DISC_FILE";  
    String EXPORT_LDR_DISC_DIR="EXPORT_LDR_DISC_DIR"; 
    
    String EXPORT_FIX_HEADER = "EXPORT_FIX_HEADER";
    /**
     * PDF metadata keys, also without the EXPORT_ prefix.
     */
    String PDF_KEYWORDS = "PDF_KEYWORDS";
    String PDF_SUBJECT = "PDF_SUBJECT";
    String PDF_TITLE = "PDF_TITLE";

    /**
     * Holds the once-only registration of the defaults listed above.
     */
    static class DefaultInitializer {  	
        /**
         * Static flag for this class, so the defaults are written at most once while it stays
         * loaded.
         */
        private static boolean defaultsInitialized = false;
        
        /**
         * Returns true on every call: either the flag was already set, or it is set before any
         * default is written.
         */
        public static boolean init(){
            if ( defaultsInitialized == false ){
                try {
                    // Set before any put, so a throw partway through still leaves the flag true
                    // and the remaining defaults are never retried.
                    defaultsInitialized = true;
                    // Logged only on the first call, since later calls skip this block.
                    Logger.info(ExportDataFormatConfig.class,"ExportDataFormatConfig.init");
                
                    ICommonConfig.Defaults.put(EXPORT_DATA_ENABLED, true);
                    ICommonConfig.Defaults.put(EXPORT_DATA_FORMAT, "INSERT".toLowerCase());
                    
                    // Defaults for Delimited
                    ICommonConfig.Defaults.put(EXPORT_DLM_HEADER, true);
                    // Delimited defaults are drawn from BaseDataFormat constants, shared with CSV,
                    // text and loader enclosures.
                    ICommonConfig.Defaults.put(EXPORT_DLM_DELIMITER, BaseDataFormat.DELIMITER);
                    ICommonConfig.Defaults.put(EXPORT_DLM_ENCLOSURES, true);
                    ICommonConfig.Defaults.put(EXPORT_DLM_ENCL_LEFT, BaseDataFormat.ENCLOSURE_LEFT);
                    ICommonConfig.Defaults.put(EXPORT_DLM_ENCL_RIGHT, BaseDataFormat.ENCLOSURE_RIGHT);
                    ICommonConfig.Defaults.put(EXPORT_DLM_ENCL_RIGHT_DOUBLE, true);
                    ICommonConfig.Defaults.put(EXPORT_DLM_REC_TERM, BaseDataFormat.LINE_TERMINATOR);

                    // Defaults for CSV
                    ICommonConfig.Defaults.put(EXPORT_CSV_HEADER, true);
                    ICommonConfig.Defaults.put(EXPORT_CSV_ENCLOSURES, true);
                    ICommonConfig.Defaults.put(EXPORT_CSV_ENCL_LEFT, BaseDataFormat.ENCLOSURE_LEFT);
                    ICommonConfig.Defaults.put(EXPORT_CSV_ENCL_RIGHT, BaseDataFormat.ENCLOSURE_RIGHT);
                    ICommonConfig.Defaults.put(EXPORT_CSV_ENCL_RIGHT_DOUBLE, true);
                    ICommonConfig.Defaults.put(EXPORT_CSV_REC_TERM, BaseDataFormat.LINE_TERMINATOR);

                    // Defaults for Fixed
                    ICommonConfig.Defaults.put(EXPORT_FIX_HEADER,true);
                    ICommonConfig.Defaults.put(EXPORT_FIX_REC_TERM, BaseDataFormat.LINE_TERMINATOR);

                    // Defaults for HTML
                    ICommonConfig.Defaults.put(EXPORT_HTM_REC_TERM, BaseDataFormat.LINE_TERMINATOR);

                    // Defaults for Insert
                    ICommonConfig.Defaults.put(EXPORT_INS_REC_TERM, BaseDataFormat.LINE_TERMINATOR);
                    ICommonConfig.Defaults.put(EXPORT_INS_COMMIT, false);
                    // Stored as a boxed Integer alongside a false default for COMMIT.
                    ICommonConfig.Defaults.put(EXPORT_INS_COMMIT_ROWS, 100);

                    // Defaults for Loader
                    ICommonConfig.Defaults.put(EXPORT_LDR_SEPARATE_DATA_FILE, true); 
                    // The loader delimiter comes from ExtractDataFormat rather than the
                    // BaseDataFormat delimiter used for delimited output.
                    ICommonConfig.Defaults.put(EXPORT_LDR_DELIMITER, ExtractDataFormat.LDR_DEFAULT_DELIMITER);
                    ICommonConfig.Defaults.put(EXPORT_LDR_ENCLOSURES, true);
                    ICommonConfig.Defaults.put(EXPORT_LDR_ENCL_LEFT, BaseDataFormat.ENCLOSURE_LEFT);
                    ICommonConfig.Defaults.put(EXPORT_LDR_ENCL_RIGHT, BaseDataFormat.ENCLOSURE_RIGHT);
                    ICommonConfig.Defaults.put(EXPORT_LDR_ENCL_RIGHT_DOUBLE, true);
                    // The loader terminator default is the literal text TERM_OTHER, the same
                    // string as DataToolsResources.TERM_OTHER. Other formats use
                    // BaseDataFormat.LINE_TERMINATOR instead.
                    ICommonConfig.Defaults.put(EXPORT_LDR_REC_TERM, "TERM_OTHER");
                    ICommonConfig.Defaults.put(EXPORT_LDR_LOG_FILE, true);
                    // Log, bad and discard directory keys default to null, while their matching
                    // file flags default to true.
                    ICommonConfig.Defaults.put(EXPORT_LDR_LOG_DIR, null); 
                    ICommonConfig.Defaults.put(EXPORT_LDR_BAD_FILE, true);
                    ICommonConfig.Defaults.put(EXPORT_LDR_BAD_DIR, null);
                    ICommonConfig.Defaults.put(EXPORT_LDR_DISC_FILE, true);
                    ICommonConfig.Defaults.put(EXPORT_LDR_DISC_DIR, null);

                    // Defaults for Text
                    ICommonConfig.Defaults.put(EXPORT_TXT_HEADER, true);
                    ICommonConfig.Defaults.put(EXPORT_TXT_ENCLOSURES, true);
                    ICommonConfig.Defaults.put(EXPORT_TXT_ENCL_LEFT, BaseDataFormat.ENCLOSURE_LEFT);
                    ICommonConfig.Defaults.put(EXPORT_TXT_ENCL_RIGHT, BaseDataFormat.ENCLOSURE_RIGHT);
                    ICommonConfig.Defaults.put(EXPORT_TXT_ENCL_RIGHT_DOUBLE, true);
                    ICommonConfig.Defaults.put(EXPORT_TXT_REC_TERM, BaseDataFormat.LINE_TERMINATOR);

                    // Defaults for Excel
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.EXPORT_XLS_HEADER, true);
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.EXPORT_XLS_SAVE_QUERY, true);
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.EXPORT_XLS_QUERY_WS_NAME, null);
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.EXPORT_XLS_WS_NAME, null);
                    
                    // Defaults for XML
                    ICommonConfig.Defaults.put(EXPORT_XML_REC_TERM, BaseDataFormat.LINE_TERMINATOR);

                    // Defaults for Excel
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.EXPORT_XLSX_HEADER, true);
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.EXPORT_XLSX_SAVE_QUERY, true);
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.EXPORT_XLSX_QUERY_WS_NAME, null);
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.EXPORT_XLSX_WS_NAME, null);

                 // Defaults for Pdf
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.PDF_KEYWORDS, null);
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.PDF_SUBJECT, null);
                    ICommonConfig.Defaults.put(ExportDataFormatConfig.PDF_TITLE, null);
                    
              	} catch (Throwable t) {
                    // Any Throwable, Errors included, is logged and printed but not rethrown, so
                    // init still returns normally with the flag set.
                    Logger.severe(ExportDataFormatConfig.class,t);
                    t.printStackTrace();
                }
            }

            // After the first call this is always true.
            return defaultsInitialized;
        }
    }
}
