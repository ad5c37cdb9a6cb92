/*
 * Finds which setting paths a SET command names, without applying any values. The command is first
 * parsed through SetCommandParserSupport, and a namespace is resolved from the first token,
 * falling back to the global namespace when that token is a global setting name. A command with no
 * custom syntax and no tail yields at most one path. Otherwise the raw tail is tokenized and
 * walked group by group, and custom grammars report their own assignments. Paths are kept in the
 * order found, without duplicates.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * Resolves the prefix namespace of a normalized {@code SET} command and
 * delegates namespace-specific syntax to Settings to extract affected paths.
 */
final class SetCommandResolver {

    /**
     * Supplies both the structured parse and the raw token stream that
     * resolveReferencedSettingPaths walks.
     */
    private final SetCommandParserSupport parserSupport;

    SetCommandResolver(SetCommandParserSupport parserSupport) {
        this.parserSupport = parserSupport;
    }

    /**
     * A first token that names a namespace wins; otherwise the global namespace is returned only
     * if it defines a setting with that name, else empty.
     */
    Optional<Namespace> resolveNamespace(Settings settings, String firstToken, String secondToken) {
        if (firstToken != null) {
            Optional<Namespace> namespace = settings.getNamespace(firstToken);
            if (namespace.isPresent()) {
                return namespace;
            }
        }

        // For example, in "SET echo on" the word echo is not a namespace, so global is chosen if
        // it defines echo.
        Optional<Namespace> global = settings.getNamespace("global");
        if (global.isPresent() && global.get().getSetting(firstToken) != null) {
            return global;
        }
        return Optional.empty();
    }

    // Collects the setting paths a SET command refers to, without applying any values.
    Set<SettingPath> resolveReferencedSettingPaths(Settings settings, SettingsContext settingsContext, ISQLCommand cmd) {
        Set<SettingPath> referencedPaths = new LinkedHashSet<>();
        // A command that fails to parse gives an empty set rather than an error.
        Optional<ParsedCommand> parsedCommandOpt = parserSupport.parse(settingsContext, cmd);
        if (parsedCommandOpt.isEmpty()) {
            return referencedPaths;
        }

        ParsedCommand parsedCommand = parsedCommandOpt.get();
        String firstToken = (String) parsedCommand.getParameterValue(SetCommandParserSupport.FIRST_TOKEN);
        String secondToken = (String) parsedCommand.getParameterValue(SetCommandParserSupport.SECOND_TOKEN);
        String tail = (String) parsedCommand.getGrammarValue();

        Optional<Namespace> resolvedNamespaceOpt = resolveNamespace(settings, firstToken, secondToken);
        if (resolvedNamespaceOpt.isEmpty()) {
            return referencedPaths;
        }

        Namespace namespace = resolvedNamespaceOpt.get();
        // Fast path: with no custom grammar and nothing after the positional tokens, the setting
        // name is one of the first two tokens.
        if (namespace.getCustomSetSyntax().isEmpty() && (tail == null || tail.isBlank())) {
            // True when global was reached through the fallback, so the first token is the setting
            // itself; for example, "SET echo on" takes echo, while "SET global echo on" takes the
            // second token, echo.
            boolean implicitGlobal = "global".equalsIgnoreCase(namespace.getName())
                    && firstToken != null
                    && settings.getNamespace(firstToken).isEmpty();
            addStructuredSettingPath(referencedPaths, namespace, implicitGlobal ? firstToken : secondToken);
            return referencedPaths;
        }

        // The tail is re-read from the raw text; an empty list here means tokenizing failed or
        // nothing followed SET.
        List<Token> tokens = parserSupport.tokenizeTail(settingsContext, cmd);
        if (tokens.isEmpty()) {
            return referencedPaths;
        }

        // Walks the tail as a run of namespace groups; an unknown token stops the walk, keeping any
        // paths found so far, and an unmatched custom syntax leaves the namespace's plain settings.
        int index = 0;
        // The namespace whose plain settings the following tokens are read against; while empty, a
        // bare token must be a global setting or the walk stops.
        Optional<Namespace> activeNamespace = Optional.empty();
        while (index < tokens.size()) {
            String tokenValue = tokens.get(index).getValue();
            Optional<Namespace> resolvedNamespace = settings.getNamespace(tokenValue);
            if (resolvedNamespace.isPresent()) {
                Namespace currentNamespace = resolvedNamespace.get();
                activeNamespace = Optional.of(currentNamespace);
                index++;
                // A plain namespace only becomes active; the next token is then read as one of its
                // settings.
                if (currentNamespace.getCustomSetSyntax().isEmpty()) {
                    continue;
                }

                // index now points just past the namespace token, where the custom grammar's body
                // begins.
                NamespaceCustomSetSyntax.ParseOutcome syntaxOutcome = parserSupport.tryParseWithNamespaceSyntax(
                        currentNamespace,
                        tokens,
                        index,
                        settingsContext.getScriptRunnerContext(),
                        settings);
                // On no match the namespace stays active, so the next tokens are tried as its
                // plain settings.
                if (!syntaxOutcome.isMatched()) {
                    continue;
                }
                for (NamespaceCustomSetSyntax.SettingAssignment assignment
                        : syntaxOutcome.getMatch().orElseThrow().getAssignments()) {
                    referencedPaths.add(assignment.getPath());
                }
                // Skip the tokens the grammar consumed, and clear the active namespace so the next
                // token must again name a namespace or a global setting.
                index += syntaxOutcome.getMatch().orElseThrow().getConsumed();
                activeNamespace = Optional.empty();
                continue;
            }

            // Bare global setting shorthand such as SET echo ON.
            if (activeNamespace.isEmpty()) {
                Optional<Namespace> global = settings.getNamespace("global");
                if (global.isPresent() && global.get().getSetting(tokenValue) != null) {
                    activeNamespace = global;
                }
                else {
                    break;
                }
            }

            Namespace currentNamespace = activeNamespace.get();
            // An unknown setting name adds nothing but still advances the walk; once global is
            // active, it stays active for the later tokens.
            addStructuredSettingPath(referencedPaths, currentNamespace, tokenValue);
            // Skips the setting name and exactly one value token; for example, [echo, on,
            // feedback, off] adds global echo at index 0 and global feedback at index 2, and ends
            // at index 4.
            index += 2;
        }
        return referencedPaths;
    }

    /**
     * Overload that takes the ScriptRunnerContext from settingsContext and reorders the arguments
     * for parserSupport.
     */
    NamespaceCustomSetSyntax.ParseOutcome tryParseWithNamespaceSyntax(
            Settings settings, Namespace namespace, List<Token> tokens, int fromIndex,
            SettingsContext settingsContext) {
        return parserSupport.tryParseWithNamespaceSyntax(
                namespace,
                tokens,
                fromIndex,
                settingsContext.getScriptRunnerContext(),
                settings);
    }

    /**
     * A null name or an unknown setting adds nothing; the path uses the setting's own name rather
     * than the token as typed.
     */
    private void addStructuredSettingPath(Set<SettingPath> referencedPaths, Namespace namespace, String settingName) {
        if (settingName == null) {
            return;
        }

        Option<?> setting = namespace.getSetting(settingName);
        if (setting == null) {
            return;
        }

        referencedPaths.add(SettingPath.of(namespace.getName(), setting.getName()));
    }
}
