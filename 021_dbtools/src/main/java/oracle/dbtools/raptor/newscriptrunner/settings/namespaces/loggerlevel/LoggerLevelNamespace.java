/*
 * Defines the "loggerlevel" settings namespace, which sets java.util.logging levels per logger
 * name. A custom SET syntax takes an optional logger name followed by a level. The grammar's
 * transformer turns this into an assignment, and the set syntax merges it into the current
 * name-to-level map, so the whole map is stored under one path. A plain option value is parsed
 * instead as a level for the root logger. The option's set handler, apply, pushes every entry of
 * the map onto its logger and attaches the log pane handler. The show capability prints the map as
 * a table sorted by logger name.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.loggerlevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.logging.LogPaneHandler;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceSyntaxCodec;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Grammar;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.util.print.FormattedTable;
import oracle.dbtools.util.print.PrintTheme;
import oracle.dbtools.util.print.TerminalTableFormatter;

public final class LoggerLevelNamespace implements Settings.Feature {

    private static final String NAMESPACE = "loggerlevel";
    /**
     * The single path for the whole map: onMatch and the show capability read it, and the
     * namespace writes it.
     */
    static final SettingPath LEVEL_PATH = SettingPath.of(NAMESPACE, "level");
    /**
     * The empty name denotes the root logger; the show table labels it "<root>".
     */
    private static final String ROOT_LOGGER_NAME = "";
    /**
     * Holds the configured loggers so their level and handler stay in effect, since the logging
     * manager only keeps loggers weakly.
     */
    private static final Map<String, Logger> CONFIGURED_LOGGERS = new ConcurrentHashMap<>();

    private enum LoggerLevelId implements Id {
        LOGGERLEVEL,
        LEVEL
    }

    /**
     * The two-word form (logger, level) is tried as one choice and the one-word form (level only)
     * as the other. Both share one transformer, which tells them apart by node count.
     */
    private static final Grammar<List<NamespaceCustomSetSyntax.SettingAssignment>> CUSTOM_SET_SYNTAX_GRAMMAR =
        Factory.<List<NamespaceCustomSetSyntax.SettingAssignment>>grammar().dataType(List.class).required()
            .add(
                Factory.rule(LoggerLevelId.LOGGERLEVEL)
                    .eq(Factory.choice(
                        Factory.seq(
                            new LoggerLevelAssignmentTransformer(),
                            Factory.var("logger", String.class),
                            Factory.var("level", String.class)
                        ),
                        Factory.seq(
                            new LoggerLevelAssignmentTransformer(),
                            Factory.var("level", String.class)
                        )
                    ))
            )
            .build();

    /**
     * Holds the complete logger-name-to-Level map, starting empty. The option is marked with
     * restriction level R4, and apply runs whenever it is set.
     */
    private static final Option<Map<String, Level>> LEVEL_OPTION =
        Factory.<Map<String, Level>>option(LoggerLevelId.LEVEL)
            .dataType(Map.class)
            .defaultValue(Map.of())
            .transformer(new LoggerLevelMapTransformer())
            .restrictionLevel(Restricted.Level.R4)
            .capability(SetCapability.builder().handler(LoggerLevelNamespace::apply).build())
            .build();

    private static final Type LOGGER_LEVEL_TYPE = Factory.type(LoggerLevelId.LOGGERLEVEL)
        .add(LEVEL_OPTION)
        .build();

    @Override
    public void configure(Settings.Builder builder) {
        // Registers the custom SET parsing and SHOW rendering alongside the option type.
        builder.addNamespace(
            Namespace.builder(LOGGER_LEVEL_TYPE)
                .customSetSyntax(new LoggerLevelSetSyntax(CUSTOM_SET_SYNTAX_GRAMMAR))
                .customShowCapability(new LoggerLevelShowCapability())
                .helpContainerFor(this)
                .build()
        );
    }

    @SuppressWarnings("unchecked")
    private static boolean apply(SettingsContext settingsContext,
                                 SettingPath settingPath,
                                 Object value) {
        // The value is the whole map, so every earlier entry is applied again on each set. A
        // logger that is absent from the map keeps whatever level it last had.
        Map<String, Level> loggerLevels = (Map<String, Level>) value;
        for (Map.Entry<String, Level> entry : loggerLevels.entrySet()) {
            Logger logger = Logger.getLogger(entry.getKey());
            CONFIGURED_LOGGERS.put(entry.getKey(), logger);
            logger.setLevel(entry.getValue());
            // Checks only this logger's own handlers, so repeated sets do not attach the pane
            // handler twice to the same logger.
            if (Arrays.stream(logger.getHandlers()).noneMatch(LogPaneHandler.class::isInstance)) {
                logger.addHandler(LogPaneHandler.getInstance());
            }
        }
        return true;
    }

    static final class LoggerLevelSetSyntax extends NamespaceSyntaxCodec {

        LoggerLevelSetSyntax(
            Grammar<List<NamespaceCustomSetSyntax.SettingAssignment>> grammar
        ) {
            super(grammar);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected NamespaceCustomSetSyntax.ParseOutcome onMatch(
            List<NamespaceCustomSetSyntax.SettingAssignment> value,
            int consumed,
            ScriptRunnerContext ctx,
            Settings settings,
            Namespace namespace
        ) {
            // Starts from the stored map, so a new assignment adds to it or replaces one name. For
            // example, with {""=INFO} stored, setting oracle.dbtools to FINE gives {""=INFO,
            // "oracle.dbtools"=FINE}.
            Map<String, Level> loggerLevels = new LinkedHashMap<>();
            Map<String, Level> currentValue =
                (Map<String, Level>) settings.getSettingValue(LEVEL_PATH);
            if (currentValue != null) {
                loggerLevels.putAll(currentValue);
            }
            // Only the first assignment is used; its value is the LoggerLevelAssignment built by
            // the grammar's transformer, not a map.
            LoggerLevelAssignment assignment = (LoggerLevelAssignment) value.get(0).getValue();
            loggerLevels.put(assignment.loggerName(), assignment.level());
            // Map.copyOf stores an immutable snapshot of the merged map.
            return NamespaceCustomSetSyntax.ParseOutcome.matched(
                consumed,
                java.util.List.of(
                    new NamespaceCustomSetSyntax.SettingAssignment(
                        LEVEL_PATH,
                        Map.copyOf(loggerLevels)
                    )
                )
            );
        }
    }

    private static final class LoggerLevelShowCapability implements NamespaceCustomShowCapability {

        private static final SettingPath PRINT_THEME_PATH = SettingPath.of("printtheme");
        private static final String ROOT_LOGGER_LABEL = "<root>";

        @SuppressWarnings("unchecked")
        @Override
        public Optional<String> render(
            Settings settings,
            ScriptRunnerContext ctx,
            Namespace namespace
        ) {
            Map<String, Level> loggerLevels =
                (Map<String, Level>) settings.getSettingValue(LEVEL_PATH);
            // An unset or empty map renders nothing.
            if (loggerLevels == null || loggerLevels.isEmpty()) {
                return Optional.empty();
            }

            List<List<String>> rows = new ArrayList<>();
            // The first row is the localised header.
            rows.add(List.of(
                Messages.getString("LOGGERLEVEL_SHOW_LOGGER"),
                Messages.getString("LOGGERLEVEL_SHOW_LEVEL")
            ));
            // Sorting by key puts the root logger's empty name first.
            loggerLevels.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> rows.add(List.of(
                    entry.getKey().isEmpty() ? ROOT_LOGGER_LABEL : entry.getKey(),
                    entry.getValue().getName()
                )));

            // The table style follows the "printtheme" setting.
            PrintTheme theme = PrintTheme.getTheme(
                String.valueOf(settings.getSettingValue(PRINT_THEME_PATH))
            );
            TerminalTableFormatter formatter = new TerminalTableFormatter(
                rows,
                theme,
                ctx.isCommandLine(),
                terminalWidth(ctx)
            );
            FormattedTable formattedTable = formatter.format();
            return Optional.of(formatter.renderToString(formattedTable));
        }

        private int terminalWidth(ScriptRunnerContext ctx) {
            if (ctx.getSQLPlusConsoleReader() != null) {
                return ctx.getSQLPlusConsoleReader().getWidth();
            }
            // 120 columns is used when there is no console reader to report a width.
            return 120;
        }
    }

    /**
     * Carries one parsed name and level from the grammar's transformer to onMatch, inside a
     * SettingAssignment.
     */
    private static final class LoggerLevelAssignment {

        private final String loggerName;
        private final Level level;

        private LoggerLevelAssignment(String loggerName, Level level) {
            this.loggerName = loggerName;
            this.level = level;
        }

        private String loggerName() {
            return loggerName;
        }

        private Level level() {
            return level;
        }
    }

    private static final class LoggerLevelAssignmentTransformer
        implements Transformer<java.util.List<Node>, java.util.List<NamespaceCustomSetSyntax.SettingAssignment>> {

        private static final int ROOT_ARGUMENT_COUNT = 1;
        private static final int NAMED_LOGGER_ARGUMENT_COUNT = 2;

        @Override
        public java.util.List<NamespaceCustomSetSyntax.SettingAssignment> transform(
            java.util.List<Node> nodes,
            TransformContext context,
            Environment environment
        ) {
            // Any other node count yields no assignment and records no error.
            if (nodes.size() != ROOT_ARGUMENT_COUNT && nodes.size() != NAMED_LOGGER_ARGUMENT_COUNT) {
                return java.util.List.of();
            }

            // With one node the level applies to the root logger; with two, the first node is the
            // logger name.
            String loggerName = nodes.size() == ROOT_ARGUMENT_COUNT ? ROOT_LOGGER_NAME : (String) nodes.get(0).getValue();
            String levelToken = (String) nodes.get(nodes.size() - 1).getValue();
            Level level;
            try {
                // Level.parse accepts a level name such as "FINE" or an integer such as "500";
                // other text throws IllegalArgumentException.
                level = Level.parse(levelToken);
            } catch (IllegalArgumentException exception) {
                context.addError(Messages.format("LOGGERLEVEL_INVALID_LEVEL", levelToken));
                return java.util.List.of();
            }

            return java.util.List.of(
                new NamespaceCustomSetSyntax.SettingAssignment(
                    LEVEL_PATH,
                    new LoggerLevelAssignment(loggerName, level)
                )
            );
        }
    }

    /**
     * Parses a plain option value into a one-entry map for the root logger; for example, "WARNING"
     * gives {""=WARNING}.
     */
    private static final class LoggerLevelMapTransformer
        implements Transformer<String, Map<String, Level>> {

        @Override
        public Map<String, Level> transform(
            String rawValue,
            TransformContext context,
            Environment environment
        ) {
            try {
                return Map.of(ROOT_LOGGER_NAME, Level.parse(rawValue));
            } catch (IllegalArgumentException exception) {
                context.addError(Messages.format("LOGGERLEVEL_INVALID_LEVEL", rawValue));
                return null;
            }
        }
    }
}
