/*
 * Handles the SHOW command for settings. It parses the command against a grammar built from the
 * registered namespaces and their options, then writes the current value of each named setting, a
 * table for each named namespace, or one table across all namespaces for ALL or ALL+. A value that
 * has a refresher is re-read through it and stored back into Settings before it is shown.
 * Namespaces supply rows through their own settings-show capability, render themselves through a
 * custom capability, or fall back to their unrestricted options that have a show capability; the
 * rows go to SettingsShowFormatter. The return value tells the caller whether any setting or
 * namespace was handled here.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;
import oracle.dbtools.raptor.newscriptrunner.settings.DefaultSettingsSupport;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.Formatter;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SettingsShowRow;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.ShowCapability;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ExpressionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.GrammarBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.QMarkBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.VarBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Implements the SHOW command for settings.
 */
public class ShowCommand extends ParsedCommandListener {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

        // Returns false for commands this listener does not match, before any parsing.
        if (!matches(cmd)) {
            return false;
        }

        // A request for defaults is answered by DefaultSettingsSupport and counts as handled
        // without the grammar being parsed.
        if (DefaultSettingsSupport.isShowDefaults(cmd)) {
            DefaultSettingsSupport.renderDefaults(ctx);
            return true;
        }

        List<String> errors = new ArrayList<>();
        // Parse errors are collected into errors; when parsing yields no command the method
        // returns false without writing them.
        Optional<ParsedCommand> optParsedCommand = parseCommand(conn, ctx, cmd, errors::add);
        if (optParsedCommand.isEmpty()) {
            return false;
        }

        ParsedCommand parsedCommand = optParsedCommand.get();

        // Parameters are loaded from the parsed command before the overload below reads its
        // grammar value.
        loadParams(ctx, parsedCommand);

        return handleEvent(conn, ctx, cmd, parsedCommand);
    }

    /**
     * Shows each requested setting or namespace; returns whether any of them was handled here.
     */
    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        // The grammar's data type is List, so the value is a list of sequences, each holding a
        // first element and a second element that may be null.
        List<List<?>> sequences = (List) parsedCommand.getGrammarValue();

        if (sequences == null || sequences.isEmpty()) {
            return false;
        }

        Settings settings = ctx.getService(Settings.class);
        SettingsContext settingsContext = SettingsContext.of(conn, ctx, cmd);

        boolean isMigrated = false;
        try {
            for (List<?> seq : sequences) {

                // The first element is a namespace or setting name, compared case-insensitively
                // against ALL and ALL+.
                String firstElement = String.valueOf(seq.get(0));
                if (firstElement.equalsIgnoreCase("ALL") || firstElement.equalsIgnoreCase("ALL+")) {
                    // Renders the settings, then reports the command as unhandled
                    renderAllSettings(ctx, settingsContext);
                    isMigrated = false;
                    // The break leaves any later sequences unprocessed, and the false overrides
                    // whatever earlier sequences had set.
                    break;
                }

                Object secondElement = seq.get(1);
                // With a second element the two form a namespace-qualified path; a path that
                // Settings does not know is skipped without output.
                if (secondElement != null) {
                    SettingPath path = SettingPath.of(firstElement, String.valueOf(secondElement));
                    Optional<Option<?>> settingOpt = settings.getSetting(path);
                    if (settingOpt.isPresent()) {
                        isMigrated = true;
                        handleShowSetting(settingsContext, path, settingOpt.get());
                    }
                } else {
                    // With one element the name is tried first as a setting path and then as a
                    // namespace name, so a setting wins over a namespace of the same name.
                    SettingPath path = SettingPath.of(firstElement);
                    Optional<Option<?>> settingOpt = settings.getSetting(path);
                    if (settingOpt.isPresent()) {
                        isMigrated = true;
                        handleShowSetting(settingsContext, path, settingOpt.get());
                    } else {
                        Optional<Namespace> namespaceOpt = settings.getNamespace(firstElement);
                        if (namespaceOpt.isPresent()) {
                            isMigrated = true;
                            renderNamespace(ctx, settingsContext, namespaceOpt.get());
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure stops the remaining sequences and prints its message, while
            // isMigrated keeps the value it had reached before the failure.
            ctx.writeln(e.getMessage());
        }

        return isMigrated;
    }

    /**
     * Writes one table of all namespaces' rows, followed by the custom outputs of namespaces without rows.
     */
    private void renderAllSettings(ScriptRunnerContext ctx, SettingsContext settingsContext) {
        Settings settings = ctx.getService(Settings.class);
        List<SettingsShowFormatter.NamespacedRow> rows = new ArrayList<>();
        List<String> customOutputs = new ArrayList<>();

        // Namespaces with rows feed one shared table, and the rest may add a custom rendering;
        // those are written after the table, in the same sorted order.
        settings.getNamespaces().stream()
                .sorted(this::compareNamespacesForShowAll)
                .forEach(namespace -> {
                    Optional<List<SettingsShowRow>> namespaceRows = settingsRows(settings, settingsContext, namespace);
                    if (namespaceRows.isPresent()) {
                        namespaceRows.get().stream()
                                .map(row -> new SettingsShowFormatter.NamespacedRow(namespace.getName(), row))
                                .forEach(rows::add);
                    } else {
                        namespace.getCustomShowCapability()
                                .flatMap(capability -> capability.render(settings, ctx, namespace))
                                .ifPresent(customOutputs::add);
                    }
                });

        String formattedRows = SettingsShowFormatter.formatAllRows(rows);
        // An empty row list formats to an empty string, which is not written.
        if (!formattedRows.isBlank()) {
            ctx.writeln(formattedRows);
        }
        customOutputs.forEach(ctx::writeln);
    }

    /**
     * Orders the global namespace first, then the rest by name ignoring case.
     */
    private int compareNamespacesForShowAll(Namespace left, Namespace right) {
        boolean leftGlobal = isGlobalNamespace(left);
        boolean rightGlobal = isGlobalNamespace(right);
        if (leftGlobal && !rightGlobal) {
            return -1;
        }
        if (!leftGlobal && rightGlobal) {
            return 1;
        }
        // Names equal when case is ignored fall back to case-sensitive order, keeping the sort
        // deterministic; e.g. "SQL" sorts before "Sql" because 'Q' precedes 'q'.
        int result = String.CASE_INSENSITIVE_ORDER.compare(left.getName(), right.getName());
        if (result != 0) {
            return result;
        }
        return left.getName().compareTo(right.getName());
    }

    private boolean isGlobalNamespace(Namespace namespace) {
        return "global".equalsIgnoreCase(namespace.getName());
    }

    private void renderNamespace(ScriptRunnerContext ctx, SettingsContext settingsContext, Namespace namespace) {
        Settings settings = ctx.getService(Settings.class);
        // A namespace with rows prints its table and stops; only a namespace without rows reaches
        // its custom renderer, whose output is written when present.
        Optional<List<SettingsShowRow>> rows = settingsRows(settings, settingsContext, namespace);
        if (rows.isPresent()) {
            String formattedRows = SettingsShowFormatter.formatNamespaceRows(rows.get());
            if (!formattedRows.isBlank()) {
                ctx.writeln(formattedRows);
            }
            return;
        }

        namespace.getCustomShowCapability()
                .flatMap(capability -> capability.render(settings, ctx, namespace))
                .ifPresent(ctx::writeln);
    }

    /**
     * Returns the namespace's show rows, or empty when the namespace renders itself.
     */
    private Optional<List<SettingsShowRow>> settingsRows(Settings settings,
            SettingsContext settingsContext,
            Namespace namespace) {
        // A namespace's own settings-show capability takes precedence over its custom one and over
        // the generic option scan.
        if (namespace.getSettingsShowCapability().isPresent()) {
            return namespace.getSettingsShowCapability()
                    .map(capability -> capability.rows(settings, settingsContext, namespace));
        }
        if (namespace.getCustomShowCapability().isPresent()) {
            return Optional.empty();
        }

        // Generic rows come from options that have a ShowCapability and are not restricted at the
        // current level; options with no current value map to null and are dropped, and the rest
        // are sorted by setting name, ignoring case.
        List<SettingsShowRow> rows = namespace.getSettings().values().stream()
                .filter(option -> option.hasCapability(ShowCapability.class))
                .filter(option -> !settingsContext.getScriptRunnerContext().getRestrictedLevel()
                                .isRestricted(option.getRestrictionLevel()))
                .map(option -> settingsShowRow(settings, settingsContext, namespace, option))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(SettingsShowRow::setting, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        return Optional.of(rows);
    }

    /**
     * Builds the show row for an option, or null when it has no value.
     */
    private SettingsShowRow settingsShowRow(Settings settings, SettingsContext settingsContext,
            Namespace namespace, Option<?> option) {
        SettingPath path = SettingPath.of(namespace.getName(), option.getName());
        // orElseThrow relies on the caller having already filtered options by ShowCapability.
        ShowCapability showCapability = option.getCapability(ShowCapability.class).orElseThrow();
        // Refreshing here may write the refreshed value back into Settings.
        Optional<Object> currentValue = refreshShowValue(settings, settingsContext, path, showCapability);
        if (currentValue.isEmpty()) {
            return null;
        }
        return SettingsShowRow.of(
                SettingPath.of(option.getName()).last(),
                formattedValue(option, currentValue.get()));
    }

    private String formattedValue(Option<?> option, Object currentValue) {
        String formattedValue;
        // A transformer, when set, turns the value into its display string; otherwise
        // String.valueOf is used.
        if (currentValue != null && option.getTransformer() != null) {
            @SuppressWarnings("unchecked")
            Transformer<String, Object> transformer = (Transformer<String, Object>) option.getTransformer();
            formattedValue = String.valueOf(transformer.toString(currentValue));
        } else {
            formattedValue = String.valueOf(currentValue);
        }
        // Quoting is chosen by the raw value's type, not the formatted text, so only String values
        // pass through quoteIfNeeded.
        return currentValue instanceof String
                ? SQLPLUSTokenizer.quoteIfNeeded(formattedValue)
                : formattedValue;
    }

    private void handleShowSetting(SettingsContext settingsContext, SettingPath path, Option<?> setting) {
        ScriptRunnerContext context = settingsContext.getScriptRunnerContext();
        Settings settings = context.getService(Settings.class);
        Optional<ShowCapability> showCapabilityOpt = setting.getCapability(ShowCapability.class);
        // The restriction check comes first, so a restricted setting reports the restriction even
        // when it has no show capability.
        if (context.getRestrictedLevel().isRestricted(setting.getRestrictionLevel())) {
            SettingsRestrictionSupport.reportRestricted(context, settingsContext.getCommand());
            return;
        }
        if (showCapabilityOpt.isEmpty()) {
            return;
        }

        ShowCapability showCapability = showCapabilityOpt.get();
        // The stored value is read first and replaced only when a refresher exists; an empty
        // refresh prints nothing.
        Object currentValue = settings.getSettingValue(path);
        if (showCapability.valueRefresher().isPresent()) {
            Optional<Object> refreshedValue = refreshShowValue(settings, settingsContext, path, showCapability);
            if (refreshedValue.isEmpty()) {
                return;
            }
            currentValue = refreshedValue.get();
        }
        Formatter formatter = showCapability.formatter();
        String formatted = formatter.format(settingsContext, path, currentValue);
        context.writeln(formatted);
    }

    /**
     * Refreshes the stored value through the capability's refresher, if any, and returns the current value.
     */
    private Optional<Object> refreshShowValue(Settings settings, SettingsContext settingsContext,
            SettingPath path, ShowCapability showCapability) {
        Optional<ShowCapability.ValueRefresher> valueRefresher = showCapability.valueRefresher();
        if (valueRefresher.isEmpty()) {
            // Without a refresher the stored value is returned as is, and a null stored value
            // yields empty.
            return Optional.ofNullable(settings.getSettingValue(path));
        }

        Optional<Object> refreshedValue = valueRefresher.get().refresh(settingsContext, path);
        if (refreshedValue.isEmpty()) {
            // An empty refresh sets the stored value to null, so later reads see null rather than
            // the earlier value.
            settings.setValue(path, null);
            return Optional.empty();
        }

        settings.setValue(path, refreshedValue.get());
        // The value is read back after storing, so the result is what Settings holds after
        // setValue, not the refresher's own object.
        return Optional.ofNullable(settings.getSettingValue(path));
    }

    @Override
    protected Type createType() {
        // The grammar reflects the namespaces registered in the current context when it is built;
        // each choice is a namespace name followed by a qmark-wrapped option name, and START_RULE
        // accepts one or more choices.
        ScriptRunnerContext context = ScriptRunnerContext.getCurrentContext();
        Settings service = context.getService(Settings.class);
        List<ExpressionBuilder> choices = new LinkedList<>();
        for (Namespace ns : service.getNamespaces()) {
            VarBuilder namespaceVar = Factory.var(ns.getName()).helpId();

            ns.getSettings().values().forEach(opt -> {
                QMarkBuilder optVar = Factory.qmark(Factory.var(opt.getName()).helpId());
                choices.add(Factory.seq(namespaceVar, optVar));
            });
        }

        GrammarBuilder grammarBuilder = Factory.grammar().dataType(List.class)
            .add(Factory.rule(SettingOptions.of("START_RULE")).eq(Factory.plus(Factory.choice(choices.toArray(ExpressionBuilder[]::new)))));

        // The command keyword is show, with sh as its abbreviation.
        TypeBuilder showCommand = Factory.type(SettingOptions.of("show")).abbrevs("sh");

        return showCommand
            .set(grammarBuilder.build())
            .build();
    }

    @Override
    protected HelpPages createHelpPages(ScriptRunnerContext ctx, Type t) {

        // The linesize property must hold an integer string, or parseInt throws
        // NumberFormatException.
        int lineSize = Integer.parseInt(ctx.getProperty("linesize").toString());

        HelpPagesBuilder helpPages = new HelpPagesBuilder(ctx.getEnvironment())
            .lineSize(lineSize)
            .enableColorCode(ctx.isCommandLine())
            .addHelpContainerFor(this)
            .addPages(new SettingHelpPageAssembler(t, ShowCapability.class, ctx));

        return helpPages.build();
    }

    @Override
    public String getDescription() {
        return HelpMessages.getString("SHOW_DESC");
    }
}
