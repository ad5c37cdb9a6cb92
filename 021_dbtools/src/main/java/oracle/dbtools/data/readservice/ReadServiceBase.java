package oracle.dbtools.data.readservice;

import java.util.Locale;
import java.util.logging.Logger;

import oracle.dbtools.data.loadservice.LoadResources;

/**
 * Common part of the readers: logger, the locales for messages, and generated column names.
 */
public abstract class ReadServiceBase implements ReadService {
    /**
     * Never null: setLogger ignores a null logger.
     */
    private Logger _logger = Logger.getLogger(ReadServiceBase.class.getName());
    /**
     * Null until setResponseLocales is called.
     */
    private Iterable<Locale> _responseLocales;

    protected void setLogger(Logger logger) {
        if (logger != null) {
            _logger = logger;
        }
    }

    protected Logger getLogger() {
        return _logger;
    }

    public void setResponseLocales(Iterable<Locale> responseLocales) {
        _responseLocales = responseLocales;
    }

    public Iterable<Locale> getResponseLocales() {
        return _responseLocales;
    }

    /** The message for the key (from the load service's messages). */
    protected String translate(String key) {
        return LoadResources.getString(key);
    }

    protected String translate(String key, Object... args) {
        return LoadResources.format(key, args);
    }

    /** Names for data without a header row: COLUMN1, COLUMN2, ... */
    public String[] getDefaultColumnNames(int columnCount) {
        // A negative count gives an empty array; 3 gives COLUMN1, COLUMN2, COLUMN3 (numbered from
        // 1).
        String[] names = new String[Math.max(columnCount, 0)];
        for (int i = 0; i < names.length; i++) {
            names[i] = "COLUMN" + (i + 1); //$NON-NLS-1$
        }
        return names;
    }

    @Override
    public void open() {
    }
}
