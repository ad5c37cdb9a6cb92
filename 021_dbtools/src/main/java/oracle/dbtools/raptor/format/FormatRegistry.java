package oracle.dbtools.raptor.format;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The formatters known by type name (the built-in ones and those extensions offer as
 * {@link FormatterService}s) and the default line terminator of formatted output.
 */
public final class FormatRegistry {
    private static final Logger LOGGER = Logger.getLogger(FormatRegistry.class.getName());
    private static final Map<String, Supplier<? extends IResultFormatter>> FORMATTERS = new LinkedHashMap<>();
    private static volatile String lineTerminator = System.lineSeparator();
    /**
     * Read and written only inside the synchronized getFormatter and getTypes, so the class lock
     * guards it.
     */
    private static boolean servicesLoaded;

    static {
        register(TxtFormatter.TYPE, TxtFormatter::new);
        register(DelimitedFormatter.TYPE, DelimitedFormatter::new);
        // An alias: "CSV" and the delimited type both give a new DelimitedFormatter.
        register("CSV", DelimitedFormatter::new); //$NON-NLS-1$
        register(HTMLFormatter.TYPE, HTMLFormatter::new);
        register(InsertFormatter.TYPE, InsertFormatter::new);
        register(JSONFormatter.TYPE, JSONFormatter::new);
        register(JSONPrettyFormatter.TYPE, JSONPrettyFormatter::new);
    }

    private FormatRegistry() {
    }

    /** The line terminator formatters use unless they are given one. */
    public static String getLineTerminator() {
        return lineTerminator;
    }

    public static void setLineTerminator(String terminator) {
        // A null restores the platform separator, so getLineTerminator never returns null.
        lineTerminator = terminator == null ? System.lineSeparator() : terminator;
    }

    /** Makes a formatter type available; a later registration of the same type wins. */
    public static synchronized void register(String type, Supplier<? extends IResultFormatter> factory) {
        // Keys are upper-cased with Locale.US so lookups ignore case the same way under any
        // default locale. A null type throws NullPointerException.
        FORMATTERS.put(type.toUpperCase(Locale.US), factory);
    }

    /** A new formatter of the type (ignoring case), or null when the type is unknown. */
    public static synchronized IResultFormatter getFormatter(String type) {
        if (type == null) {
            return null;
        }
        loadServices();
        Supplier<? extends IResultFormatter> f = FORMATTERS.get(type.toUpperCase(Locale.US));
        return f == null ? null : f.get();
    }

    /** The registered type names. */
    public static synchronized String[] getTypes() {
        loadServices();
        return FORMATTERS.keySet().toArray(new String[0]);
    }

    private static void loadServices() {
        if (servicesLoaded) {
            return;
        }
        // Set before loading, so a load that fails is not tried again on later calls.
        servicesLoaded = true;
        try {
            // Every provider is listed before the loop starts. A failure while listing them skips
            // all of them and is caught below.
            for (ServiceLoader.Provider<FormatterService> p : ServiceLoader.load(FormatterService.class).stream()
                    .toArray(ServiceLoader.Provider[]::new)) {
                try {
                    Class<? extends FormatterService> c = p.type();
                    FormatterService sample = p.get();
                    // putIfAbsent keeps a built-in type from being replaced by a service. A later
                    // register() call still replaces it. The sample instance is only used to read
                    // the type; each getFormatter builds a new one through the no-argument
                    // constructor. If that fails, the IllegalStateException comes out of
                    // getFormatter.
                    FORMATTERS.putIfAbsent(sample.getType().toUpperCase(Locale.US), () -> {
                        try {
                            return c.getDeclaredConstructor().newInstance();
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                } catch (RuntimeException | Error e) {
                    // One bad provider is logged and skipped; the others still register.
                    LOGGER.log(Level.WARNING, Messages.format("UNABLE_TO_REGISTER_FORMATTER", p.type().getName()), e); //$NON-NLS-1$
                }
            }
        } catch (RuntimeException | Error e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
    }
}
