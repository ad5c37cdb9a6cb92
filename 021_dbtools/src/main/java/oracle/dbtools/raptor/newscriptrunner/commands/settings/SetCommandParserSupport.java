/*
 * Sets up how a SET command is parsed and exposes three ways to read it. parse runs the generic
 * Parser over the cleaned command text against COMMAND_TYPE. tokenizeTail re-tokenizes the raw
 * command text after SET, so braced and quoted namespace syntax keeps its own tokens.
 * tryParseWithNamespaceSyntax gives such a token list to a namespace's custom grammar. All parser
 * state is static and shared by every instance.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parameter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * Owns the baseline {@code SET} parser shape and raw-tail tokenization
 * preservation for braced and quoted namespace syntax.
 */
final class SetCommandParserSupport {

    /**
     * These keys declare the parameters and are also used to read values back from a
     * ParsedCommand, as the resolver does with FIRST_TOKEN and SECOND_TOKEN.
     */
    static final SettingOptions FIRST_TOKEN = SettingOptions.of("FIRST_TOKEN");
    static final SettingOptions SECOND_TOKEN = SettingOptions.of("SECOND_TOKEN");
    static final SettingOptions THIRD_TOKEN = SettingOptions.of("THIRD_TOKEN");
    static final SettingOptions TAIL = SettingOptions.of("TAIL");

    /**
     * Its tokenizeBody skips the first four characters of the command, the SET keyword and the
     * character after it, before tokenizing.
     */
    private static final SetNamespaceSyntaxSupport SYNTAX_SUPPORT = new SetNamespaceSyntaxSupport();
    /**
     * Only the first token is required, so the second and third values may come back null and
     * readers must allow for that.
     */
    private static final Parameter<String> FIRST_TOKEN_P = Factory.parameter(FIRST_TOKEN).dataType(String.class).required().build();
    private static final Parameter<String> SECOND_TOKEN_P = Factory.parameter(SECOND_TOKEN).dataType(String.class).build();
    private static final Parameter<String> THIRD_TOKEN_P = Factory.parameter(THIRD_TOKEN).dataType(String.class).build();
    /**
     * Up to three positional tokens are matched, and any text left after them is kept as the
     * literal grammar value that the resolver reads as the tail.
     */
    static final Type COMMAND_TYPE =
            Factory.type(SettingOptions.of("SET"))
                    .add(FIRST_TOKEN_P)
                    .add(SECOND_TOKEN_P)
                    .add(THIRD_TOKEN_P)
                    .setLiteralGrammar(TAIL)
                    .build();

    Optional<ParsedCommand> parse(SettingsContext settingsContext, ISQLCommand cmd) {
        // Errors are gathered only to satisfy the callback and are never read; the caller learns
        // of a failed parse only through the returned Optional.
        List<String> errors = new ArrayList<>();
        Parser parser = new Parser(
                COMMAND_TYPE,
                settingsContext.getScriptRunnerContext().getEnvironment());
        // This works on the cleaned command, while tokenizeTail reads cmd.getSql() directly, so
        // positions from one view should not be applied to the other.
        return parser.parse(
                SQLPLUSUtil.cleanCommand(cmd).getSql(),
                errors::add);
    }

    List<Token> tokenizeTail(SettingsContext settingsContext, ISQLCommand cmd) {
        // Gives an empty list when the command is shorter than four characters, the context is
        // null, or the tokenizer reports any error.
        return SYNTAX_SUPPORT.tokenizeBody(cmd.getSql(), settingsContext.getScriptRunnerContext());
    }

    NamespaceCustomSetSyntax.ParseOutcome tryParseWithNamespaceSyntax(
            Namespace namespace, List<Token> tokens, int fromIndex, ScriptRunnerContext ctx, Settings settings) {
        // The list is wrapped read-only so a custom grammar cannot change the caller's tokens; the
        // outcome is notApplicable when the namespace has no custom syntax or fromIndex is past
        // the end.
        return SYNTAX_SUPPORT.parseNamespace(namespace, Collections.unmodifiableList(tokens), fromIndex, ctx, settings);
    }
}
