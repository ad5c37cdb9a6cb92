package oracle.dbtools.raptor.format;

/**
 * A formatter offered by an extension through {@link java.util.ServiceLoader}; see
 * {@link FormatRegistry#getFormatter(String)}.
 */
public interface FormatterService extends IResultFormatter {
}
