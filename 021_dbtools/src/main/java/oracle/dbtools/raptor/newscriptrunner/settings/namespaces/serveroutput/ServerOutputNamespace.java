/*
 * Defines the serveroutput settings namespace: five typed options (enabled, optimized, size,
 * unlimited, format), a custom SET grammar, and renderers that store and show the current state. A
 * SET command is parsed by CUSTOM_SET_SYNTAX_GRAMMAR, whose clause lambdas turn matched words and
 * transformed values into a list of SettingAssignment entries keyed by the SettingPath constants.
 * SizeTransformer and FormatTransformer check raw size and format tokens, record errors and offer
 * completions through the TransformContext. configure registers the type, the grammar and both
 * capabilities as one namespace, and the capabilities read the stored values back through
 * ServerOutputRuntimeSupport to build SET lines or a show line.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.serveroutput;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomStoreCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceSyntaxCodec;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.completer.OnOffCompleter;
import oracle.dbtools.raptor.newscriptrunner.settings.transformer.OnOffTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ExpressionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Grammar;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public final class ServerOutputNamespace implements Settings.Feature {

    /**
     * Setting keys; the upper-case ones are also the words written by the store and show
     * renderers, and the FORMAT_* values are the four accepted format names.
     */
    static final String NAMESPACE = "serveroutput";
    static final String ENABLED = "enabled";
    static final String OPTIMIZED = "OPTIMIZED";
    static final String SIZE = "SIZE";
    static final String UNLIMITED = "UNLIMITED";
    static final String FORMAT = "FORMAT";
    static final String FORMAT_WRAPPED = "WRAPPED";
    static final String FORMAT_WORD_WRAPPED = "WORD_WRAPPED";
    static final String FORMAT_TRUNCATED = "TRUNCATED";
    static final String FORMAT_VERBATIM = "VERBATIM";
    /**
     * Equal to MAX_SIZE; when the feature is on and size equals this value, both renderers print
     * UNLIMITED in place of the number.
     */
    static final int DEFAULT_SIZE = 1_000_000;

    /**
     * Inclusive bounds checked by SizeTransformer: 2000 and 1000000 pass, while 1999 and 1000001
     * are rejected with an error.
     */
    private static final int MIN_SIZE = 2_000;
    private static final int MAX_SIZE = 1_000_000;
    /**
     * Targets of the grammar's assignments, each under the serveroutput namespace.
     */
    static final SettingPath ENABLED_PATH =
            SettingPath.of(NAMESPACE, ENABLED);
    static final SettingPath OPTIMIZED_PATH =
            SettingPath.of(NAMESPACE, OPTIMIZED);
    static final SettingPath SIZE_PATH =
            SettingPath.of(NAMESPACE, SIZE);
    static final SettingPath UNLIMITED_PATH =
            SettingPath.of(NAMESPACE, UNLIMITED);
    static final SettingPath FORMAT_PATH =
            SettingPath.of(NAMESPACE, FORMAT);

    /**
     * One instance of each transformer and of the completer is reused by the options and by the
     * grammar variables, so option values and SET clauses are checked the same way.
     */
    private static final OnOffCompleter ON_OFF_COMPLETER = new OnOffCompleter();
    private static final SizeTransformer SIZE_TRANSFORMER = new SizeTransformer();
    private static final FormatTransformer FORMAT_TRANSFORMER = new FormatTransformer();

    /**
     * Off by default; registers handleEnabled, an END_WATCHER handler and a watcher predicate, all
     * from ServerOutputRuntimeSupport.
     */
    private static final Option<Boolean> ENABLED_OPTION =
            Factory.<Boolean>option(ServerOutputId.ENABLED)
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.FALSE)
                    .transformer(new OnOffTransformer())
                    .completer(ON_OFF_COMPLETER)
                    .capability(SetCapability.builder()
                            .handler(ServerOutputRuntimeSupport::handleEnabled)
                            .handler(EventsHandler.EventType.END_WATCHER, ServerOutputRuntimeSupport::handleWatcher)
                            .watcherPredicate(ServerOutputRuntimeSupport::isWatcherEnabled)
                            .build())
                    .build();
    private static final Option<Boolean> OPTIMIZED_OPTION =
            Factory.<Boolean>option(ServerOutputId.OPTIMIZED)
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.FALSE)
                    .transformer(new OnOffTransformer())
                    .completer(ON_OFF_COMPLETER)
                    .capability(SetCapability.getDefault())
                    .build();
    /**
     * Values pass through SizeTransformer, so a number is accepted only within MIN_SIZE..MAX_SIZE;
     * a set also calls handleSize.
     */
    private static final Option<Integer> SIZE_OPTION =
            Factory.<Integer>option(ServerOutputId.SIZE)
                    .dataType(Integer.class)
                    .defaultValue(DEFAULT_SIZE)
                    .transformer(SIZE_TRANSFORMER)
                    .capability(SetCapability.builder()
                            .handler(ServerOutputRuntimeSupport::handleSize)
                            .build())
                    .build();
    private static final Option<Boolean> UNLIMITED_OPTION =
            Factory.<Boolean>option(ServerOutputId.UNLIMITED)
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.FALSE)
                    .transformer(new OnOffTransformer())
                    .completer(ON_OFF_COMPLETER)
                    .capability(SetCapability.builder()
                                    .handler(ServerOutputRuntimeSupport::handleUnlimited)
                                    .build()
                    )
                    .build();
    /**
     * Defaults to VERBATIM and accepts any unique prefix of the four format names through
     * FormatTransformer.
     */
    private static final Option<String> FORMAT_OPTION =
            Factory.<String>option(ServerOutputId.FORMAT)
                    .dataType(String.class)
                    .defaultValue(FORMAT_VERBATIM)
                    .transformer(FORMAT_TRANSFORMER)
                    .capability(SetCapability.getDefault())
                    .build();
    /**
     * Size operand, either the UNLIMITED word (or UNL) or a numeric value. Either way it yields
     * two assignments, so SIZE and UNLIMITED are always set together: UNLIMITED gives SIZE=1000000
     * and UNLIMITED=true, while a number such as 5000 gives SIZE=5000 and UNLIMITED=false.
     */
    private static final ExpressionBuilder SIZE_VALUE =
            Factory.choice((node, context, environment) ->
                            UNLIMITED.equals(node.getValue())
                                    ? List.of(
                                    new NamespaceCustomSetSyntax.SettingAssignment(SIZE_PATH, DEFAULT_SIZE),
                                    new NamespaceCustomSetSyntax.SettingAssignment(UNLIMITED_PATH, Boolean.TRUE))
                                    : List.of(
                                    new NamespaceCustomSetSyntax.SettingAssignment(SIZE_PATH, node.getValue()),
                                    new NamespaceCustomSetSyntax.SettingAssignment(UNLIMITED_PATH, Boolean.FALSE)),
                    Factory.word(UNLIMITED).abbrevs("UNL"),
                    Factory.var("SIZE_VALUE", SIZE_TRANSFORMER));
    /**
     * SIZE (or SIZ) followed by an operand; node 0 is the keyword, so the result is the list that
     * SIZE_VALUE already built at node 1.
     */
    private static final ExpressionBuilder SIZE_CLAUSE =
            Factory.seq(
                    (nodes, context, environment) ->
                            (List<NamespaceCustomSetSyntax.SettingAssignment>) nodes.get(1).getValue(),
                    Factory.word(SIZE).abbrevs("SIZ"),
                    SIZE_VALUE
            );
    /**
     * FORMAT (or FOR) followed by a format name; the transformed name at node 1 becomes a single
     * FORMAT assignment.
     */
    private static final ExpressionBuilder FORMAT_CLAUSE =
            Factory.seq(
                    (nodes, context, environment) ->
                            List.of(new NamespaceCustomSetSyntax.SettingAssignment(FORMAT_PATH, nodes.get(1).getValue())),
                    Factory.word(FORMAT).abbrevs("FOR"),
                    Factory.var("FORMAT_VALUE", FORMAT_TRANSFORMER)
            );
    /**
     * SIZE clause with an optional FORMAT clause after it; the instanceof List check skips the
     * optional slot when it is absent or holds no list, so size assignments come first and format
     * last.
     */
    private static final ExpressionBuilder SIZE_THEN_OPTIONAL_FORMAT =
            Factory.seq(
                    (nodes, context, environment) -> {
                        List<NamespaceCustomSetSyntax.SettingAssignment> assignments = new ArrayList<>();
                        assignments.addAll((List<NamespaceCustomSetSyntax.SettingAssignment>) nodes.get(0).getValue());
                        if (nodes.size() > 1 && nodes.get(1).getValue() instanceof List) {
                            assignments.addAll((List<NamespaceCustomSetSyntax.SettingAssignment>) nodes.get(1).getValue());
                        }
                        return assignments;
                    },
                    SIZE_CLAUSE,
                    Factory.qmark(FORMAT_CLAUSE)
            );
    /**
     * Mirror of SIZE_THEN_OPTIONAL_FORMAT for the other order, so FORMAT ... SIZE ... is also
     * accepted, with the format assignment first.
     */
    private static final ExpressionBuilder FORMAT_THEN_OPTIONAL_SIZE =
            Factory.seq(
                    (nodes, context, environment) -> {
                        List<NamespaceCustomSetSyntax.SettingAssignment> assignments = new ArrayList<>();
                        assignments.addAll((List<NamespaceCustomSetSyntax.SettingAssignment>) nodes.get(0).getValue());
                        if (nodes.size() > 1 && nodes.get(1).getValue() instanceof List) {
                            assignments.addAll((List<NamespaceCustomSetSyntax.SettingAssignment>) nodes.get(1).getValue());
                        }
                        return assignments;
                    },
                    FORMAT_CLAUSE,
                    Factory.qmark(SIZE_CLAUSE)
            );
    /**
     * Either order of the SIZE and FORMAT clauses; each clause can appear at most once, since
     * neither sequence repeats its leading clause.
     */
    private static final ExpressionBuilder OPTIONAL_CLAUSES =
            Factory.choice(SIZE_THEN_OPTIONAL_FORMAT, FORMAT_THEN_OPTIONAL_SIZE);
    /**
     * ON with optional clauses; ENABLED=true is appended after the clause assignments. Example: ON
     * SIZE UNLIMITED FORMAT WRAPPED yields SIZE=1000000, UNLIMITED=true, FORMAT=WRAPPED,
     * ENABLED=true.
     */
    private static final ExpressionBuilder ON_BRANCH =
            Factory.seq((nodes, context, environment) -> {
                        List<NamespaceCustomSetSyntax.SettingAssignment> assignments = new ArrayList<>();
                        if (nodes.size() > 1 && nodes.get(1).getValue() instanceof List) {
                            assignments.addAll((List<NamespaceCustomSetSyntax.SettingAssignment>) nodes.get(1).getValue());
                        }
                        assignments.add(new NamespaceCustomSetSyntax.SettingAssignment(ENABLED_PATH, Boolean.TRUE));
                        return assignments;
                    },
                    Factory.word("ON"),
                    Factory.qmark(OPTIONAL_CLAUSES)
            );
    /**
     * OFF with optional clauses; here ENABLED=false is placed before the clause assignments, so
     * OFF SIZE 5000 yields ENABLED=false, SIZE=5000, UNLIMITED=false.
     */
    private static final ExpressionBuilder OFF_BRANCH =
            Factory.seq((nodes, context, environment) -> {
                        List<NamespaceCustomSetSyntax.SettingAssignment> assignments = new ArrayList<>();
                        assignments.add(new NamespaceCustomSetSyntax.SettingAssignment(ENABLED_PATH, Boolean.FALSE));
                        if (nodes.size() > 1 && nodes.get(1).getValue() instanceof List) {
                            assignments.addAll((List<NamespaceCustomSetSyntax.SettingAssignment>) nodes.get(1).getValue());
                        }
                        return assignments;
                    },
                    Factory.word("OFF"),
                    Factory.qmark(OPTIONAL_CLAUSES)
            );
    /**
     * OPTIMIZED (or OPT) with optional clauses; OPTIMIZED=true is appended after the clause
     * assignments, and no ENABLED value is assigned.
     */
    private static final ExpressionBuilder OPTIMIZED_BRANCH =
            Factory.seq((nodes, context, environment) -> {
                        List<NamespaceCustomSetSyntax.SettingAssignment> assignments = new ArrayList<>();
                        if (nodes.size() > 1 && nodes.get(1).getValue() instanceof List) {
                            assignments.addAll((List<NamespaceCustomSetSyntax.SettingAssignment>) nodes.get(1).getValue());
                        }
                        assignments.add(new NamespaceCustomSetSyntax.SettingAssignment(OPTIMIZED_PATH, Boolean.TRUE));
                        return assignments;
                    },
                    Factory.word("OPTIMIZED").abbrevs("OPT"),
                    Factory.qmark(OPTIONAL_CLAUSES)
            );
    /**
     * Same shape as OPTIMIZED_BRANCH for UNOPTIMIZED (or UNO), ending with OPTIMIZED=false.
     */
    private static final ExpressionBuilder UNOPTIMIZED_BRANCH =
            Factory.seq((nodes, context, environment) -> {
                        List<NamespaceCustomSetSyntax.SettingAssignment> assignments = new ArrayList<>();
                        if (nodes.size() > 1 && nodes.get(1).getValue() instanceof List) {
                            assignments.addAll((List<NamespaceCustomSetSyntax.SettingAssignment>) nodes.get(1).getValue());
                        }
                        assignments.add(new NamespaceCustomSetSyntax.SettingAssignment(OPTIMIZED_PATH, Boolean.FALSE));
                        return assignments;
                    },
                    Factory.word("UNOPTIMIZED").abbrevs("UNO"),
                    Factory.qmark(OPTIONAL_CLAUSES)
            );
    /**
     * Whole SET syntax: one required SERVEROUTPUT rule whose value is the assignment list from
     * whichever of the four leading-word branches matches.
     */
    private static final Grammar<List<NamespaceCustomSetSyntax.SettingAssignment>> CUSTOM_SET_SYNTAX_GRAMMAR =
            Factory.<List<NamespaceCustomSetSyntax.SettingAssignment>>grammar()
                    .dataType(List.class)
                    .required()
                    .add(Factory.rule(ServerOutputId.SERVEROUTPUT).eq(
                            Factory.choice(
                                    ON_BRANCH,
                                    OFF_BRANCH,
                                    OPTIMIZED_BRANCH,
                                    UNOPTIMIZED_BRANCH
                            )
                    ))
                    .build();
    /**
     * Groups the five options under the SERVEROUTPUT id; configure builds the namespace from it.
     */
    private static final Type SERVEROUTPUT_TYPE =
            Factory.type(ServerOutputId.SERVEROUTPUT)
                    .name("serverout'put")
                    .add(ENABLED_OPTION)
                    .add(OPTIMIZED_OPTION)
                    .add(SIZE_OPTION)
                    .add(UNLIMITED_OPTION)
                    .add(FORMAT_OPTION)
                    .build();

    /**
     * Registers the namespace with the custom grammar wrapped in an anonymous NamespaceSyntaxCodec
     * subclass, along with the store and show renderers, and makes this feature the help
     * container.
     */
    @Override
    public void configure(Settings.Builder builder) {
        builder
                .addNamespace(Namespace.builder(SERVEROUTPUT_TYPE)
                        .customSetSyntax(new NamespaceSyntaxCodec(
                                CUSTOM_SET_SYNTAX_GRAMMAR) {})
                        .customStoreCapability(new ServerOutputCustomStoreCapability())
                        .customShowCapability(new ServerOutputCustomShowCapability())
                        .helpContainerFor(this)
                        .build())
        ;
    }

    /**
     * Identifiers that key the type, the grammar rule and each option.
     */
    private enum ServerOutputId implements Id {
        SERVEROUTPUT,
        ENABLED,
        OPTIMIZED,
        SIZE,
        UNLIMITED,
        FORMAT
    }

    /**
     * Converts a raw size token to an Integer, returning null and recording an error in the
     * context for any rejected input.
     */
    private static final class SizeTransformer implements Transformer<String, Integer> {

        @Override
        public Integer transform(String rawValue, TransformContext context, Environment environment) {
            // Trimming and upper-casing with Locale.ROOT make the numeric parse and the UNLIMITED
            // prefix check ignore surrounding space and case.
            String token = rawValue == null
                    ? null
                    : rawValue.trim().toUpperCase(Locale.ROOT);

            // Empty input offers the unlimited completion when completions are requested, and it
            // always records the on/off usage message when a context exists; without a context
            // only null is returned.
            if (token == null || token.isEmpty()) {
                if (context != null) {
                    if (context.requiresCompletions()) {
                        context.addCompletion(UNLIMITED.toLowerCase());
                    }
                    context.addError(Messages.getString(Messages.SETSERVEROUTPUTONOROFF));
                }
                return null;
            }

            try {
                int parsedValue = Integer.parseInt(token);

                // Example: 5000 returns 5000; 500 records SERVEROUTPUT_ERROR with the untrimmed
                // raw text as its argument and returns null.
                if (parsedValue >= MIN_SIZE && parsedValue <= MAX_SIZE) {
                    return parsedValue;
                }

                if (context != null) {
                    context.addError(MessageFormat.format(Messages.getString(Messages.SERVEROUTPUT_ERROR), rawValue));
                }
                return null;
            } catch (NumberFormatException ex) {
                if (UNLIMITED.startsWith(token) && context != null) {
                    if (context.requiresCompletions()) {
                        context.addCompletion(UNLIMITED.toLowerCase());
                    }
                }
                if (context != null) {
                    context.addError(Messages.getString(Messages.SETSERVEROUTPUTONOROFF));
                }
                return null;
            }
        }

        @Override
        public String toString(Integer transformedValue) {
            // Renders the stored size as decimal text; null stays null.
            return transformedValue == null
                    ? null
                    : String.valueOf(transformedValue);
        }
    }

    /**
     * Resolves a format token to one of the four names by case-insensitive prefix.
     */
    private static final class FormatTransformer implements Transformer<String, String> {

        /**
         * No name is a prefix of another, so each full name is a unique match; any added value
         * must keep this, or its exact spelling would become ambiguous.
         */
        private static final List<String> VALUES = List.of(
                FORMAT_WRAPPED,
                FORMAT_WORD_WRAPPED,
                FORMAT_TRUNCATED,
                FORMAT_VERBATIM
        );

        @Override
        public String transform(String rawValue, TransformContext context, Environment environment) {
            String token = rawValue == null ? "" : rawValue.trim().toUpperCase(Locale.ROOT);
            boolean completionRequested = context != null && context.requiresCompletions();

            // An empty token during completion lists all four names without an error; otherwise it
            // counts as an invalid format.
            if (token.isEmpty()) {
                if (completionRequested) {
                    for (String value : VALUES) {
                        context.addCompletion(value.toLowerCase(Locale.ROOT));
                    }
                    return null;
                }
                if (context != null) {
                    context.addError(Messages.getString(Messages.SERVEROUTPUT_INVALID_FORMAT));
                }
                return null;
            }

            // Collects every name that starts with the token and offers each as a completion; only
            // a single match is accepted. Example: W matches WRAPPED and WORD_WRAPPED and is an
            // error, WR returns WRAPPED, and t returns TRUNCATED.
            List<String> matches = new ArrayList<>();
            for (String value : VALUES) {
                if (value.startsWith(token)) {
                    matches.add(value);
                    if (completionRequested) {
                        context.addCompletion(value.toLowerCase(Locale.ROOT));
                    }
                }
            }

            if (matches.size() == 1) {
                return matches.get(0);
            }

            // With no match or several matches, the invalid-format message is recorded when a
            // context exists.
            if (context != null) {
                context.addError(Messages.getString(Messages.SERVEROUTPUT_INVALID_FORMAT));
            }
            return null;
        }

        @Override
        public String toString(String transformedValue) {
            return transformedValue;
        }
    }

    /**
     * Produces the SET lines that recreate the current state: one serveroutput line, plus set
     * serveroutput optimized when optimized is on.
     */
    private static final class ServerOutputCustomStoreCapability implements NamespaceCustomStoreCapability {

        @Override
        public List<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace) {
            boolean enabled = ServerOutputRuntimeSupport.currentEnabled(settings);
            boolean unlimited = ServerOutputRuntimeSupport.currentUnlimited(settings);
            int size = ServerOutputRuntimeSupport.currentSize(settings);
            String format = ServerOutputRuntimeSupport.currentFormat(settings);

            StringBuilder line = new StringBuilder("set serveroutput ")
                    .append(enabled ? "ON" : "OFF");
            // When enabled, SIZE is always written, as UNLIMITED when unlimited or at the default
            // size. When disabled, it is written only if it differs from the defaults; for
            // example, OFF with size 5000 gives OFF SIZE 5000.
            if (enabled) {
                line.append(" ").append(SIZE).append(" ");
                line.append(unlimited || size == DEFAULT_SIZE ? UNLIMITED : Integer.toString(size));
            } else if (unlimited || size != DEFAULT_SIZE) {
                line.append(" ").append(SIZE).append(" ");
                line.append(unlimited ? UNLIMITED : Integer.toString(size));
            }
            // FORMAT is added whenever the line already carries SIZE or the format is not
            // VERBATIM, so disabled defaults render just set serveroutput OFF, and SIZE always
            // comes before FORMAT, as SIZE_THEN_OPTIONAL_FORMAT expects.
            if (enabled || unlimited || size != DEFAULT_SIZE || !FORMAT_VERBATIM.equals(format)) {
                line.append(" ").append(FORMAT).append(" ");
                line.append(format);
            }
            // OPTIMIZED is its own branch in the grammar, so it is emitted as a separate command.
            if (ServerOutputRuntimeSupport.currentOptimized(settings)) {
                return List.of(line.toString(), "set serveroutput optimized");
            }
            return List.of(line.toString());
        }
    }

    /**
     * Builds the single show line: ON adds SIZE and FORMAT, OFF shows neither, and OPTIMIZED is
     * appended when set. Example: enabled, size 1000000, VERBATIM and optimized give serveroutput
     * ON SIZE UNLIMITED FORMAT VERBATIM OPTIMIZED.
     */
    private static final class ServerOutputCustomShowCapability implements NamespaceCustomShowCapability {

        @Override
        public Optional<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace) {
            boolean enabled = ServerOutputRuntimeSupport.currentEnabled(settings);
            boolean unlimited = ServerOutputRuntimeSupport.currentUnlimited(settings);
            int size = ServerOutputRuntimeSupport.currentSize(settings);
            String format = ServerOutputRuntimeSupport.currentFormat(settings);
            boolean optimized = ServerOutputRuntimeSupport.currentOptimized(settings);

            StringBuilder line = new StringBuilder("serveroutput ")
                    .append(enabled ? "ON" : "OFF");
            if (enabled) {
                line.append(" ").append(SIZE).append(" ");
                line.append(unlimited || size == DEFAULT_SIZE ? UNLIMITED : Integer.toString(size));
                line.append(" ").append(FORMAT).append(" ");
                line.append(format);
            }
            if (optimized) {
                line.append(" ").append(OPTIMIZED);
            }
            return Optional.of(line.toString());
        }
    }
}
