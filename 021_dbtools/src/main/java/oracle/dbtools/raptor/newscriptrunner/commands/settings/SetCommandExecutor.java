package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingReplaySupport;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * Executes all write-path semantics for {@code SET}.
 *
 * <ul>
 *   <li>structured scalar assignments are applied through {@link SetCapability}-owned
 *       handlers</li>
 *   <li>namespace custom syntax can contribute one or more assignments</li>
 *   <li>application of a new value is validated through handler replay</li>
 *   <li>failed applications roll back to the previous value</li>
 * </ul>
 */
final class SetCommandExecutor {
    private final SetCommandParserSupport parserSupport;
    private final SetCommandResolver resolver;

    SetCommandExecutor(SetCommandParserSupport parserSupport, SetCommandResolver resolver) {
        this.parserSupport = parserSupport;
        this.resolver = resolver;
    }

    /**
     * Applies a parsed {@code SET} command to the resolved namespace.
     *
     * @param settings runtime settings service
     * @param settingsContext transient context for the current statement
     * @param cmd source command
     * @param parsedCommand parser output
     * @param namespace namespace owning the command
     * @return {@code true} when the command applied an accepted value change
     */
    boolean handle(
        Settings settings,
        SettingsContext settingsContext,
        ISQLCommand cmd,
        ParsedCommand parsedCommand,
        Namespace namespace) {
        String firstToken = (String) parsedCommand.getParameterValue(SetCommandParserSupport.FIRST_TOKEN);
        String secondToken = (String) parsedCommand.getParameterValue(SetCommandParserSupport.SECOND_TOKEN);
        String tail = (String) parsedCommand.getGrammarValue();
        // The structured path is used only when the namespace has no custom syntax and the grammar
        // left no tail; anything else goes to the literal token walker.
        if (namespace.getCustomSetSyntax().isEmpty() && (tail == null || tail.isBlank())) {
            // Structured writes accept a single scalar assignment.
            List<Token> tokens = parserSupport.tokenizeTail(settingsContext, cmd);
            if (tokens.isEmpty()) {
                reportNotEnoughArguments(settingsContext);
                return false;
            }
            // A global namespace with a first token that names no namespace means the form is SET
            // name value; for example "set pagesize 50" reads the value at index 1, and "set ns
            // name value" reads it at index 2.
            boolean implicitGlobal = "global".equalsIgnoreCase(namespace.getName())
                && firstToken != null
                && settings.getNamespace(firstToken).isEmpty();
            String resolvedSettingName = implicitGlobal ? firstToken : secondToken;
            if (resolvedSettingName == null) {
                reportNotEnoughArguments(settingsContext);
                return false;
            }
            // An unknown setting name still goes to handleStructuredSet so the SETTING_NOT_FOUND
            // message is printed.
            if (namespace.getSetting(resolvedSettingName) == null) {
                return handleStructuredSet(settings, settingsContext, namespace, resolvedSettingName, null);
            }
            int resolvedValueIndex = implicitGlobal ? 1 : 2;
            // A name with no value token reports the missing option, using the canonical
            // lower-case setting name.
            if (tokens.size() <= resolvedValueIndex) {
                reportMissingSetOption(settingsContext, namespace, resolvedSettingName);
                return false;
            }
            boolean isHandled = handleStructuredSet(
                settings,
                settingsContext,
                namespace,
                resolvedSettingName,
                resolveStructuredValue(tokens, resolvedValueIndex));
            // Only the first token after the value span is looked at; a known setting there is
            // applied as a bare flag and any other word is reported as unknown.
            findTrailingToken(tokens, resolvedValueIndex).ifPresent(token -> {
                if (namespace.getSetting(token.getValue()) != null) {
                    handleStructuredSet(settings, settingsContext, namespace, token.getValue(), token.getValue());
                } else {
                    settingsContext.getScriptRunnerContext().writeln(
                        ScriptRunnerDbArb.format("SQLPLUS_UNKNOWN_SET_COMMAND",
                            token.getValue()));
                }
            });
            // The result reflects only the main assignment, not the trailing token.
            return isHandled;
        }

        List<Token> tokens = parserSupport.tokenizeTail(settingsContext, cmd);
        if (tokens.isEmpty()) {
            return false;
        }
        // The literal walker can apply several assignments; it returns true if any of them were
        // applied before it stopped.
        return handleLiteralTailSet(settings, settingsContext, tokens);
    }

    /**
     * Applies one structured scalar assignment.
     *
     * @param settings runtime settings service
     * @param settingsContext transient context for the current statement
     * @param namespace namespace resolved for the command
     * @param settingName requested setting name
     * @param settingValue optional raw value
     * @return {@code true} when the setting accepted the value change
     */
    private boolean handleStructuredSet(
        Settings settings,
        SettingsContext settingsContext,
        Namespace namespace,
        String settingName,
        Object settingValue) {
        Option<?> setting = namespace.getSetting(settingName);
        if (setting == null) {
            settingsContext.getScriptRunnerContext()
                .writeln(SettingMessages.format("SETTING_NOT_FOUND", settingName));
            return false;
        }

        // The restriction check comes before the capability check, so restricted settings are
        // reported and not thrown.
        if (settingsContext.getScriptRunnerContext().getRestrictedLevel().isRestricted(setting.getRestrictionLevel())) {
            SettingsRestrictionSupport.reportRestricted(settingsContext.getScriptRunnerContext(), settingsContext.getCommand());
            return false;
        }

        // A setting without SetCapability is a configuration error and throws, which the caller
        // prints as a single line.
        if (!setting.hasCapability(SetCapability.class)) {
            throw new IllegalStateException(oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages.format(
                "SETTING_NOT_SETTABLE",
                SettingPath.of(namespace.getName(), setting.getName())));
        }

        SettingPath path = SettingPath.of(namespace.getName(), setting.getName());
        // Rollback keeps replay failures from leaving partial scalar updates.
        return applySettingWithRollback(settings, settingsContext, path, settingValue, setting);
    }

    /**
     * Reassembles the structured value from one or more contiguous tokens.
     *
     * <p>Adjacent tokens such as in {@code set m"xyz"} are joined back from the
     * raw line so the original input is preserved.</p>
     */
    private Object resolveStructuredValue(List<Token> tokens, int valueIndex) {
        // Tokens that touch with no gap are joined from the raw line, so "m\"xyz\"" stays one
        // value; a lone token goes through null mapping instead.
        Token valueToken = tokens.get(valueIndex);
        int valueEnd = valueToken.getEnd();
        for (int i = valueIndex + 1; i < tokens.size(); i++) {
            Token nextToken = tokens.get(i);
            if (nextToken.getStart() != valueEnd) {
                break;
            }
            valueEnd = nextToken.getEnd();
        }
        return valueEnd == valueToken.getEnd()
            ? resolveTokenValue(valueToken)
            : valueToken.getLine().substring(valueToken.getStart(), valueEnd);
    }

    /**
     * Converts a tokenizer token into the executor's raw SET value.
     *
     * <p>The bare symbol {@code null} maps to a {@code null} value; any other
     * token keeps its text.</p>
     */
    private Object resolveTokenValue(Token token) {
        // Only an unquoted null symbol clears the value; a quoted 'null' keeps its text.
        return token.getType() == Token.Type.SYMBOL && "null".equalsIgnoreCase(token.getValue())
            ? null
            : token.getValue();
    }

    /**
     * Applies a literal {@code SET} tail made up of ordered assignment tokens.
     *
     * <p>Namespace custom syntax handlers run before the scalar token walker so
     * namespace-specific grammar is consumed before default scalar assignment.</p>
     */
    private boolean handleLiteralTailSet(
        Settings settings,
        SettingsContext settingsContext,
        List<Token> tokens) {
        // The active namespace carries over between pairs, so "ns a 1 b 2" applies both a and b
        // inside ns until another namespace word appears.
        int index = 0;
        Optional<Namespace> activeNamespace = Optional.empty();
        boolean anyApplied = false;

        while (index < tokens.size()) {
            String tokenValue = tokens.get(index).getValue();
            Optional<Namespace> namespace = settings.getNamespace(tokenValue);
            if (namespace.isPresent()) {
                Namespace currentNamespace = namespace.get();
                activeNamespace = Optional.of(currentNamespace);
                index++;
                if (currentNamespace.getCustomSetSyntax().isPresent()) {
                    if (index >= tokens.size()) {
                        reportMissingSetOption(settingsContext, currentNamespace, currentNamespace.getName());
                        return anyApplied;
                    }
                    NamespaceCustomSetSyntax.ParseOutcome syntaxOutcome = resolver.tryParseWithNamespaceSyntax(
                        settings,
                        currentNamespace,
                        tokens,
                        index,
                        settingsContext);
                    // An invalid parse prints the outcome message or the generic syntax text, and
                    // keeps the assignments that were already applied.
                    if (syntaxOutcome.isInvalid()) {
                        settingsContext.getScriptRunnerContext().writeln(
                            syntaxOutcome.getMessage().orElse(SettingMessages.getString("INVALID_SET_SYNTAX")));
                        return anyApplied;
                    }
                    if (!syntaxOutcome.isMatched()) {
                        continue;
                    }
                    try {
                        boolean ok = applyAssignments(
                            settings,
                            settingsContext,
                            syntaxOutcome.getMatch().orElseThrow().getAssignments());
                        if (!ok) {
                            return anyApplied;
                        }
                    } catch (RuntimeException ex) {
                        // Exceptions from custom assignments are swallowed here after rollback;
                        // earlier successes stand.
                        return anyApplied;
                    }
                    anyApplied = true;
                    // Consumed tokens are skipped and the namespace is cleared, so the next token
                    // must name a namespace or a global setting again.
                    index += syntaxOutcome.getMatch().orElseThrow().getConsumed();
                    activeNamespace = Optional.empty();
                }
                continue;
            }

            if (activeNamespace.isEmpty()) {
                Optional<Namespace> global = settings.getNamespace("global");
                // With no namespace set, only names found in global are accepted; the first
                // unknown name stops the walk.
                if (global.isPresent() && global.get().getSetting(tokenValue) != null) {
                    activeNamespace = global;
                } else {
                    settingsContext.getScriptRunnerContext().writeln(
                        ScriptRunnerDbArb.format("SQLPLUS_UNKNOWN_SET_COMMAND",
                            tokenValue));
                    return anyApplied;
                }
            }

            Namespace currentNamespace = activeNamespace.get();
            int valueIndex = index + 1;
            if (valueIndex < tokens.size()) {
                boolean ok = handleStructuredSet(
                    settings,
                    settingsContext,
                    currentNamespace,
                    tokenValue,
                    resolveTokenValue(tokens.get(valueIndex)));
                if (!ok) {
                    return anyApplied;
                }
                // Assignments are taken as name and value pairs, so a value is never read as a
                // setting name.
                index += 2;
                anyApplied = true;
                continue;
            }

            if (currentNamespace.getSetting(tokenValue) == null) {
                settingsContext.getScriptRunnerContext().writeln(
                    ScriptRunnerDbArb.format("SQLPLUS_UNKNOWN_SET_COMMAND",
                        tokenValue));
            } else {
                // A bare setting token is passed with its own name as the value.
                handleStructuredSet(settings, settingsContext, currentNamespace, tokenValue, tokenValue);
            }
            // A bare final token always ends the walk; its own result does not change the returned
            // flag.
            return anyApplied;
        }

        return anyApplied;
    }

    private Optional<Token> findTrailingToken(List<Token> tokens, int valueIndex) {
        // Skip the contiguous value span and return the first token after it,
        // so it can be processed as a bare setting or an unknown SET command token.
        Token valueToken = tokens.get(valueIndex);
        int valueEnd = valueToken.getEnd();
        for (int tokenIndex = valueIndex + 1; tokenIndex < tokens.size(); tokenIndex++) {
            Token token = tokens.get(tokenIndex);
            // Tokens that touch with no gap belong to the value, so this returns the first token
            // after a gap.
            if (token.getStart() != valueEnd) {
                return Optional.of(token);
            }
            valueEnd = token.getEnd();
        }
        return Optional.empty();
    }

    /**
     * Applies a list of assignments in order.
     *
     * <p>Every assignment is validated and replayed independently; the first
     * failing one stops processing and the overall operation reports failure.</p>
     */
    private boolean applyAssignments(
        Settings settings,
        SettingsContext settingsContext,
        List<NamespaceCustomSetSyntax.SettingAssignment> assignments) {
        for (NamespaceCustomSetSyntax.SettingAssignment assignment : assignments) {
            // Assignments are applied one at a time in order; a failure stops the loop but does
            // not undo earlier assignments.
            Optional<Option<?>> settingOpt = settings.getSetting(assignment.getPath());
            if (settingOpt.isEmpty()) {
                settingsContext.getScriptRunnerContext()
                    .writeln(SettingMessages.format("SETTING_NOT_FOUND", assignment.getPath().last()));
                return false;
            }
            if (settingsContext.getScriptRunnerContext().getRestrictedLevel()
                .isRestricted(settingOpt.get().getRestrictionLevel())) {
                SettingsRestrictionSupport.reportRestricted(settingsContext.getScriptRunnerContext(), settingsContext.getCommand());
                return false;
            }
            if (!settingOpt.get().hasCapability(SetCapability.class)) {
                throw new IllegalStateException(oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages.format(
                    "SETTING_NOT_SETTABLE",
                    assignment.getPath()));
            }
            boolean ok = applySettingWithRollback(
                settings,
                settingsContext,
                assignment.getPath(),
                assignment.getValue(),
                settingOpt.get());
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies a scalar assignment and rolls back the stored value when handler
     * replay or direct {@code HANDLE_EVENT} handling rejects the change.
     */
    private boolean applySettingWithRollback(
        Settings settings,
        SettingsContext settingsContext,
        SettingPath path,
        Object value,
        Option<?> setting) {
        // The previous value is captured before writing, because replay handlers read the new
        // value from Settings.
        Object oldValue = settings.getSettingValue(path);
        try {
            settings.setValue(path, value);
            boolean handlersAcceptedChange = SettingReplaySupport.applyCurrentValue(settings, settingsContext, path);
            if (handlersAcceptedChange) {
                // The direct HANDLE_EVENT handler runs only after replay has accepted the value;
                // if either rejects it, the old value is restored.
                handlersAcceptedChange = invokeDirectSetHandler(settings, settingsContext, path, setting);
            }
            if (!handlersAcceptedChange) {
                settings.setValue(path, oldValue);
            }
            // With showmode BOTH the requested value is echoed as new, even when the change was
            // rolled back.
            if ("BOTH".equalsIgnoreCase((String) settings.getSettingValue(SettingPath.of("showmode")))) {
                settingsContext.getScriptRunnerContext().write("old: " + setting.getName().toLowerCase() + " " + oldValue + "\n");
                settingsContext.getScriptRunnerContext().write("new: " + setting.getName().toLowerCase() + " " + value + "\n");
            }
            return handlersAcceptedChange;
        } catch (RuntimeException ex) {
            // Any runtime failure restores the previous value before rethrowing, so a half-applied
            // value never stays in place.
            settings.setValue(path, oldValue);
            throw ex;
        }
    }

    /**
     * Invokes the optional {@code HANDLE_EVENT} handler of the setting;
     * accepts the change when none is configured.
     */
    private boolean invokeDirectSetHandler(
        Settings settings,
        SettingsContext settingsContext,
        SettingPath path,
        Option<?> setting) {
        // The handler receives the value as stored, which may differ from the raw input after
        // setValue processing.
        Object storedValue = settings.getSettingValue(path);
        return setting.getCapability(SetCapability.class)
            .flatMap(SetCapability::handler)
            .flatMap(handler -> handler.getHandler(EventsHandler.EventType.HANDLE_EVENT))
            .map(handler -> handler.handle(settingsContext, path, storedValue))
            .orElse(true);
    }

    private void reportNotEnoughArguments(SettingsContext settingsContext) {
        settingsContext.getScriptRunnerContext().writeln(
            ScriptRunnerDbArb.getString("SQLPLUS_COMMAND_USAGE"));
    }

    private void reportMissingSetOption(SettingsContext settingsContext, Namespace namespace, String settingName) {
        Option<?> setting = namespace.getSetting(settingName);
        String canonicalName = (setting == null ? settingName : setting.getName()).toLowerCase(Locale.ROOT);
        settingsContext.getScriptRunnerContext().writeln(
            SettingMessages.format("MISSING_SET_OPTION", canonicalName));
    }
}
