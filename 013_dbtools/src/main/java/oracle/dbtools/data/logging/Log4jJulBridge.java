/*
 * Routes log4j2 API calls into java.util.logging. JulProvider returns a factory whose getContext
 * overloads all return one shared JulLoggerContext. That context caches one JulExtendedLogger per
 * name and message factory in a LoggerRegistry. Each such logger wraps the JUL Logger of the same
 * name, answers level checks through LevelMapper, and in logMessage formats the message into a
 * LogRecord that it publishes on that JUL logger. Thread context is not carried over, because the
 * provider hands out the no-op thread context map.
 */
package oracle.dbtools.data.logging;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory;
import org.apache.logging.log4j.message.ParameterizedMessageFactory;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.LoggerContext;
import org.apache.logging.log4j.spi.LoggerContextFactory;
import org.apache.logging.log4j.spi.LoggerRegistry;
import org.apache.logging.log4j.spi.NoOpThreadContextMap;
import org.apache.logging.log4j.spi.Provider;
import org.apache.logging.log4j.spi.ThreadContextMap;

/**
 * Forwards all log4j2 messages to JUL (Java Util Logging).
 */
public final class Log4jJulBridge {

    /**
     * Private and empty, so the outer class is never instantiated and only groups the nested
     * types.
     */
    private Log4jJulBridge() {
    }

    public static final class JulProvider extends Provider {
        /**
         * Priority handed to the Provider base class, which log4j uses to rank providers when more
         * than one is found.
         */
        private static final Integer PRIORITY = Integer.valueOf(10);

        public JulProvider() {
            // The second argument is the log4j API version string this provider declares.
            super(PRIORITY, "2.6.0");
        }

        @Override
        public LoggerContextFactory getLoggerContextFactory() {
            // Every request gets the same factory singleton, so all log4j loggers end up in one
            // context.
            return JulLoggerContextFactory.INSTANCE;
        }

        @Override
        public ThreadContextMap getThreadContextMapInstance() {
            // ThreadContext values put by callers are dropped here and never reach a JUL record.
            return NoOpThreadContextMap.INSTANCE;
        }
    }

    private static final class LevelMapper {

        /**
         * Maps a log4j level to the JUL level used for both threshold checks and records. ERROR
         * and FATAL both become SEVERE, so JUL cannot tell them apart. TRACE becomes FINEST, so
         * FINER is never produced. For example WARN becomes WARNING.
         */
        private static java.util.logging.Level toJul(final Level level) {
            // A null level is treated as INFO instead of throwing.
            if (level == null) {
                return java.util.logging.Level.INFO;
            }

            // Switching on the standard level lets a custom log4j level map through the standard
            // level it reports.
            switch (level.getStandardLevel()) {
                case ALL:
                    return java.util.logging.Level.ALL;
                case TRACE:
                    return java.util.logging.Level.FINEST;
                case DEBUG:
                    return java.util.logging.Level.FINE;
                case INFO:
                    return java.util.logging.Level.INFO;
                case WARN:
                    return java.util.logging.Level.WARNING;
                case ERROR:
                case FATAL:
                    return java.util.logging.Level.SEVERE;
                case OFF:
                    return java.util.logging.Level.OFF;
                default:
                    return java.util.logging.Level.INFO;
            }
        }
    }

    /**
     * Log4j LoggerContextFactory that always responds with the same JUL-based
     * LoggerContext.
     */
    public static final class JulLoggerContextFactory implements LoggerContextFactory {

        /**
         * Eagerly created singleton returned by JulProvider.
         */
        private static final JulLoggerContextFactory INSTANCE = new JulLoggerContextFactory();

        @Override
        public LoggerContext getContext(final String fqcn, final ClassLoader loader, final Object externalContext, final boolean currentContext) {
            // Caller class, loader and external context are ignored; the one shared context is
            // returned.
            return JulLoggerContext.INSTANCE;
        }

        @Override
        public LoggerContext getContext(final String fqcn, final ClassLoader loader, final Object externalContext, final boolean currentContext, final URI configLocation, final String name) {
            // Config location and name are ignored as well, so no per-config context is ever
            // built.
            return JulLoggerContext.INSTANCE;
        }

        /**
         * Nothing is released; the static context stays in place for later lookups.
         */
        @Override
        public void removeContext(final LoggerContext removeContext) {
            // NO-OP
        }

        @Override
        public boolean isClassLoaderDependent() {
            // False because the result never depends on the class loader passed in.
            return false;
        }
    }

    /**
     * Log4j JUL-based LoggerContext.
     */
    public static final class JulLoggerContext implements LoggerContext {

        /**
         * Used whenever a caller gives no factory or a null one, and by the single-argument
         * hasLogger.
         */
        private static final MessageFactory DEFAULT_MESSAGE_FACTORY = ParameterizedMessageFactory.INSTANCE;
        private static final JulLoggerContext INSTANCE = new JulLoggerContext();
        /**
         * Keyed by logger name together with message factory, so one name can hold several
         * loggers.
         */
        private final LoggerRegistry<ExtendedLogger> loggerRegistry;

        private JulLoggerContext() {
            this.loggerRegistry = new LoggerRegistry<>();
        }

        @Override
        public Object getExternalContext() {
            // This context wraps no external object.
            return null;
        }

        @Override
        public ExtendedLogger getLogger(final String name) {
            return getLogger(name, DEFAULT_MESSAGE_FACTORY);
        }

        @Override
        public ExtendedLogger getLogger(final String name, final MessageFactory messageFactory) {
            // A null factory falls back to the default, so it shares the default-factory entry.
            final MessageFactory effectiveMessageFactory = null != messageFactory ? messageFactory : DEFAULT_MESSAGE_FACTORY;
            // Fast path: reuse a logger already registered under this name and factory.
            final ExtendedLogger logger = loggerRegistry.getLogger(name, effectiveMessageFactory);
            if (null != logger) {
                return logger;
            }

            // Two threads can both reach here. putIfAbsent keeps whichever logger was stored
            // first, and re-reading the registry hands both callers that same instance. The losing
            // instance is simply dropped.
            final JulExtendedLogger newLogger = new JulExtendedLogger(name, effectiveMessageFactory);
            loggerRegistry.putIfAbsent(name, effectiveMessageFactory, newLogger);
            return loggerRegistry.getLogger(name, effectiveMessageFactory);
        }

        @Override
        public LoggerRegistry<ExtendedLogger> getLoggerRegistry() {
            return loggerRegistry;
        }

        @Override
        public boolean hasLogger(final String name) {
            // Only finds loggers created with the default factory; one made with another factory
            // reports false here.
            return loggerRegistry.hasLogger(name, DEFAULT_MESSAGE_FACTORY);
        }

        @Override
        public boolean hasLogger(final String name, final Class<? extends MessageFactory> messageFactoryClass) {
            // Matches by the factory's class rather than a specific factory instance.
            return loggerRegistry.hasLogger(name, messageFactoryClass);
        }

        @Override
        public boolean hasLogger(final String name, final MessageFactory messageFactory) {
            final MessageFactory effectiveMessageFactory = null != messageFactory ? messageFactory : DEFAULT_MESSAGE_FACTORY;
            return loggerRegistry.hasLogger(name, effectiveMessageFactory);
        }

    }

    /**
     * Log4j JUL-based AbstractLogger.
     */
    public static final class JulExtendedLogger extends AbstractLogger {

        private static final long serialVersionUID = 1L;

        /**
         * Shared by all bridge loggers and keyed by name only, so loggers with the same name but
         * different message factories wrap the same JUL Logger. The map also keeps strong
         * references to those JUL loggers.
         */
        private static final ConcurrentMap<String, Logger> JUL_LOGGERS = new ConcurrentHashMap<>();
        private final Logger julLogger;

        private JulExtendedLogger(final String name, final MessageFactory messageFactory) {
            super(name, messageFactory);
            // Looks up the JUL logger once per name and reuses the cached one afterwards.
            julLogger = JUL_LOGGERS.computeIfAbsent(name, Logger::getLogger);
        }

        /**
         * Probes JUL from finest to most severe and returns the first level that is loggable. For
         * example, a JUL logger set to CONFIG fails FINEST and FINE, passes INFO, and so reports
         * INFO. FATAL and ALL are never returned.
         */
        @Override
        public Level getLevel() {
            if (julLogger.isLoggable(java.util.logging.Level.FINEST)) {
                return Level.TRACE;
            }

            if (julLogger.isLoggable(java.util.logging.Level.FINE)) {
                return Level.DEBUG;
            }

            if (julLogger.isLoggable(java.util.logging.Level.INFO)) {
                return Level.INFO;
            }

            if (julLogger.isLoggable(java.util.logging.Level.WARNING)) {
                return Level.WARN;
            }

            if (julLogger.isLoggable(java.util.logging.Level.SEVERE)) {
                return Level.ERROR;
            }

            // Reached only when even SEVERE is not loggable.
            return Level.OFF;
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, Message msg, Throwable throwable) {
            // Every isEnabled overload decides on the mapped level alone. Marker, message,
            // parameters and throwable are ignored.
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, CharSequence msg, Throwable throwable) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, Object msg, Throwable throwable) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Throwable throwable) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        /**
         * The varargs form follows the same level-only rule as the fixed-arity forms.
         */
        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object... p1) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0, Object p1) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0, Object p1, Object p2) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        @Override
        public boolean isEnabled(Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) {
            return julLogger.isLoggable(LevelMapper.toJul(level));
        }

        /**
         * Turns one log4j event into one JUL LogRecord and publishes it on the wrapped logger.
         */
        @Override
        public void logMessage(String fqcn, Level level, Marker marker, Message message, Throwable t) {
            final java.util.logging.Level julLevel = LevelMapper.toJul(level);
            // Rechecks the threshold, so a call that skips isEnabled still respects the JUL level
            // and no message gets formatted needlessly.
            if (!julLogger.isLoggable(julLevel)) {
                return;
            }

            final Message effectiveMessage;
            if (null != message) {
                effectiveMessage = message;
            } else {
                // A null message is replaced by an empty one from this logger's factory, so the
                // calls below have an object to work on.
                effectiveMessage = getMessageFactory().newMessage("");
            }

            // The text is formatted here, so JUL receives final text with no parameters.
            final LogRecord record = new LogRecord(julLevel, effectiveMessage.getFormattedMessage());
            record.setLoggerName(this.getName());
            // Setting a source class stops JUL from inferring the caller itself. The source method
            // name stays unset.
            record.setSourceClassName(fqcn);
            // An explicit throwable wins; otherwise any throwable the message carries is attached.
            record.setThrown(null != t ? t : effectiveMessage.getThrowable());
            julLogger.log(record);
        }

    }

}
