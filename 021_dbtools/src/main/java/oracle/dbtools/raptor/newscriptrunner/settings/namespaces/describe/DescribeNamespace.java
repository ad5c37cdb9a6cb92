/*
 * Defines the DESCRIBE settings namespace with four options (depth, linenum, indent, annotation),
 * each with a default, a value transformer and set and store capabilities. A custom SET grammar
 * accepts one or more KEYWORD value pairs after the namespace word and turns them into setting
 * assignments. Depth accepts 1 to 50 or ALL, and the other three accept ON or OFF. Setting any
 * option, and every SHOW or STORE rendering, rebuilds a four-entry map on the script runner
 * context from the current settings, so that property follows the stored values.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.describe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomStoreCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceSyntaxCodec;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.StoreCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ExpressionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Grammar;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * DESCRIBE namespace.
 */
public class DescribeNamespace implements Settings.Feature {
    static final int DEFAULT_DEPTH = 1;
    /**
     * Upper bound for depth; ALL is turned into this number, so after setting ALL the stored line
     * reads DEPTH 50, not ALL.
     */
    static final int MAX_DEPTH = 50;
    static final boolean DEFAULT_LINENUM = false;
    static final boolean DEFAULT_INDENT = true;
    static final boolean DEFAULT_ANNOTATION = false;

    /**
     * Used both as the first part of every setting path and as the word written into the stored
     * "set describe ..." line.
     */
    private static final String NAMESPACE = "describe";
    private static final String DEPTH = "depth";
    private static final String LINENUM = "linenum";
    private static final String INDENT = "indent";
    private static final String ANNOTATION = "annotation";
    /**
     * The tokens are upper case because transformers upper-case and trim input before comparing.
     * They also serve as the keys of the context map built in syncContext.
     */
    private static final String TOKEN_DEPTH = "DEPTH";
    private static final String TOKEN_LINENUM = "LINENUM";
    private static final String TOKEN_INDENT = "INDENT";
    private static final String TOKEN_ANNOTATION = "ANNOTATION";
    private static final String TOKEN_ON = "ON";
    private static final String TOKEN_OFF = "OFF";
    private static final String TOKEN_ALL = "ALL";
    private static final SettingPath DEPTH_PATH = SettingPath.of(NAMESPACE, DEPTH);
    private static final SettingPath LINENUM_PATH = SettingPath.of(NAMESPACE, LINENUM);
    private static final SettingPath INDENT_PATH = SettingPath.of(NAMESPACE, INDENT);
    private static final SettingPath ANNOTATION_PATH = SettingPath.of(NAMESPACE, ANNOTATION);
    private static final DescribeDepthTransformer DEPTH_TRANSFORMER = new DescribeDepthTransformer();
    private static final OnOffBooleanTransformer ON_OFF_TRANSFORMER = new OnOffBooleanTransformer();
    /**
     * The DESCRIBE rule matches one or more alternatives, each a keyword followed by a value.
     * Every alternative's builder yields a one-element assignment list, and flattenAssignments
     * joins them in input order. For example, "DEPTH 3 LINENUM ON" yields two assignments, and
     * "DEPTH 2 DEPTH 3" keeps both because nothing removes repeats. Each assignment carries the
     * raw token text rather than the transformed value.
     */
    private static final Grammar<List<NamespaceCustomSetSyntax.SettingAssignment>> CUSTOM_SET_SYNTAX_GRAMMAR =
            Factory.grammar().dataType(List.class).required().add(Factory.rule(DescribeId.DESCRIBE).eq(Factory.plus(
                    DescribeNamespace::flattenAssignments,
                    Factory.choice(Factory.seq(DescribeNamespace::depthAssignments, new ExpressionBuilder[]{Factory.word(TOKEN_DEPTH), Factory.var(DEPTH, DEPTH_TRANSFORMER)}),
                           Factory.seq(DescribeNamespace::linenumAssignments, new ExpressionBuilder[]{Factory.word(TOKEN_LINENUM), Factory.var(LINENUM, ON_OFF_TRANSFORMER)}),
                           Factory.seq(DescribeNamespace::indentAssignments, new ExpressionBuilder[]{Factory.word(TOKEN_INDENT), Factory.var(INDENT, ON_OFF_TRANSFORMER)}),
                           Factory.seq(DescribeNamespace::annotationAssignments, new ExpressionBuilder[]{Factory.word(TOKEN_ANNOTATION), Factory.var(ANNOTATION, ON_OFF_TRANSFORMER)}))))).build();
    private static final NamespaceCustomSetSyntax CUSTOM_SET_SYNTAX =
            new DescribeCustomSetSyntax();
    private static final NamespaceCustomShowCapability CUSTOM_SHOW_CAPABILITY =
            new DescribeCustomShowCapability();
    private static final NamespaceCustomStoreCapability CUSTOM_STORE_CAPABILITY =
            new DescribeCustomStoreCapability();

    /**
     * Identifiers for the namespace type and its options; DESCRIBE is also the id of the grammar
     * rule.
     */
    private enum DescribeId implements Id {
        DESCRIBE, DEPTH, LINENUM, INDENT, ANNOTATION
    }

    /**
     * Uses the same depth transformer as the grammar's depth variable, so both paths accept the
     * same value forms. Its set handler resyncs the context map.
     */
    private static final Option<Integer> DEPTH_OPTION = Factory.option(DescribeId.DEPTH)
            .dataType(Integer.class)
            .defaultValue(DEFAULT_DEPTH)
            .transformer(DEPTH_TRANSFORMER)
            .capability(SetCapability.builder().handler(DescribeNamespace::applyToContext).build())
            .capability(StoreCapability.getDefault())
            .build();

    private static final Option<Boolean> LINENUM_OPTION = Factory.option(DescribeId.LINENUM)
            .dataType(Boolean.class)
            .defaultValue(DEFAULT_LINENUM)
            .transformer(ON_OFF_TRANSFORMER)
            .capability(SetCapability.builder().handler(DescribeNamespace::applyToContext).build())
            .capability(StoreCapability.getDefault())
            .build();

    private static final Option<Boolean> INDENT_OPTION = Factory.option(DescribeId.INDENT)
            .dataType(Boolean.class)
            .defaultValue(DEFAULT_INDENT)
            .transformer(ON_OFF_TRANSFORMER)
            .capability(SetCapability.builder().handler(DescribeNamespace::applyToContext).build())
            .capability(StoreCapability.getDefault())
            .build();

    private static final Option<Boolean> ANNOTATION_OPTION = Factory.option(DescribeId.ANNOTATION)
            .dataType(Boolean.class)
            .defaultValue(DEFAULT_ANNOTATION)
            .transformer(ON_OFF_TRANSFORMER)
            .capability(SetCapability.builder().handler(DescribeNamespace::applyToContext).build())
            .capability(StoreCapability.getDefault())
            .build();

    /**
     * Registers shortened spellings of the type name alongside the four options.
     */
    private static final Type DESCRIBE_TYPE = Factory.type(DescribeId.DESCRIBE)
            .abbrevs("describ", "descri", "descr", "desc")
            .add(DEPTH_OPTION)
            .add(LINENUM_OPTION)
            .add(INDENT_OPTION)
            .add(ANNOTATION_OPTION)
            .build();

    @Override
    public void configure(Settings.Builder builder) {
        // Attaches the custom set, show and store handlers, so this namespace's SET parsing and
        // SHOW and STORE output come from this class.
        builder.addNamespace(Namespace.builder(DESCRIBE_TYPE)
                .customSetSyntax(CUSTOM_SET_SYNTAX)
                .customShowCapability(CUSTOM_SHOW_CAPABILITY)
                .customStoreCapability(CUSTOM_STORE_CAPABILITY)
                .helpContainerFor(this)
                .build());
    }

    /**
     * Ignores the given path and value and rebuilds the whole map from the Settings service, so
     * the context gets whatever the service holds at call time. Always reports success.
     */
    static boolean applyToContext(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        final Settings settings = settingsContext.getScriptRunnerContext().getService(Settings.class);
        syncContext(settings, settingsContext.getScriptRunnerContext());
        return true;
    }

    static void syncContext(Settings settings, ScriptRunnerContext ctx) {
        // A new map is built on each call and put under "script.runner.setdescribe", with depth as
        // an Integer and the other three as Booleans.
        HashMap<String, Object> describeValues = new HashMap<>(4);
        describeValues.put(TOKEN_DEPTH, depth(settings));
        describeValues.put(TOKEN_LINENUM, linenum(settings));
        describeValues.put(TOKEN_INDENT, indent(settings));
        describeValues.put(TOKEN_ANNOTATION, annotation(settings));
        ctx.putProperty("script.runner.setdescribe", describeValues);
    }

    /**
     * Fills the localized SHOW template with depth as a number and each flag as ON or OFF.
     */
    static String showText(Settings settings) {
        return Messages.format(
                Messages.SHOW_DESCRIBE,
                depth(settings),
                linenum(settings) ? TOKEN_ON : TOKEN_OFF,
                indent(settings) ? TOKEN_ON : TOKEN_OFF,
                annotation(settings) ? TOKEN_ON : TOKEN_OFF);
    }

    /**
     * With default values this yields "set describe DEPTH 1 LINENUM OFF INDENT ON ANNOTATION OFF",
     * which the set grammar above can parse again.
     */
    static String storeText(Settings settings) {
        return "set " + NAMESPACE + " " + TOKEN_DEPTH + " " + depth(settings)
                + " " + TOKEN_LINENUM + " " + (linenum(settings) ? TOKEN_ON : TOKEN_OFF)
                + " " + TOKEN_INDENT + " " + (indent(settings) ? TOKEN_ON : TOKEN_OFF)
                + " " + TOKEN_ANNOTATION + " " + (annotation(settings) ? TOKEN_ON : TOKEN_OFF);
    }

    /**
     * Any value that is not a Number, including null, falls back to 1; a Number is narrowed with
     * intValue.
     */
    private static int depth(Settings settings) {
        Object value = settings.getSettingValue(DEPTH_PATH);
        return value instanceof Number ? ((Number) value).intValue() : DEFAULT_DEPTH;
    }

    /**
     * Anything that is not a Boolean, including null, falls back to the default of false.
     */
    private static boolean linenum(Settings settings) {
        Object value = settings.getSettingValue(LINENUM_PATH);
        return value instanceof Boolean ? (Boolean) value : DEFAULT_LINENUM;
    }

    private static boolean indent(Settings settings) {
        Object value = settings.getSettingValue(INDENT_PATH);
        return value instanceof Boolean ? (Boolean) value : DEFAULT_INDENT;
    }

    private static boolean annotation(Settings settings) {
        Object value = settings.getSettingValue(ANNOTATION_PATH);
        return value instanceof Boolean ? (Boolean) value : DEFAULT_ANNOTATION;
    }

    /**
     * Null stays null so callers can pass it on; "  on " becomes "ON".
     */
    private static String normalize(String value) {
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Index 0 holds the keyword word and index 1 holds the value variable. The same layout applies
     * to the three methods below.
     */
    private static List<NamespaceCustomSetSyntax.SettingAssignment> depthAssignments(
            List<Node> nodes, TransformContext context, Environment environment) {
        return List.of(new NamespaceCustomSetSyntax.SettingAssignment(DEPTH_PATH, rawValue(nodes, 1)));
    }

    private static List<NamespaceCustomSetSyntax.SettingAssignment> linenumAssignments(
            List<Node> nodes, TransformContext context, Environment environment) {
        return List.of(new NamespaceCustomSetSyntax.SettingAssignment(LINENUM_PATH, rawValue(nodes, 1)));
    }

    private static List<NamespaceCustomSetSyntax.SettingAssignment> indentAssignments(
            List<Node> nodes, TransformContext context, Environment environment) {
        return List.of(new NamespaceCustomSetSyntax.SettingAssignment(INDENT_PATH, rawValue(nodes, 1)));
    }

    private static List<NamespaceCustomSetSyntax.SettingAssignment> annotationAssignments(
            List<Node> nodes, TransformContext context, Environment environment) {
        return List.of(new NamespaceCustomSetSyntax.SettingAssignment(ANNOTATION_PATH, rawValue(nodes, 1)));
    }

    /**
     * Nodes whose value is not a list are skipped. List elements are cast directly, so they are
     * expected to be the assignments built by the per-keyword methods.
     */
    private static List<NamespaceCustomSetSyntax.SettingAssignment> flattenAssignments(
            List<Node> nodes, TransformContext context, Environment environment) {
        List<NamespaceCustomSetSyntax.SettingAssignment> assignments = new ArrayList<>();
        for (Node node : nodes) {
            Object value = node.getValue();
            if (value instanceof List<?>) {
                for (Object assignment : (List<?>) value) {
                    assignments.add((NamespaceCustomSetSyntax.SettingAssignment) assignment);
                }
            }
        }
        return assignments;
    }

    /**
     * Returns the token text as typed, before any transformation.
     */
    private static String rawValue(List<Node> nodes, int index) {
        return nodes.get(index).getRawValue();
    }

    /**
     * Codec driven by the DESCRIBE grammar; both failure hooks answer with the same usage message.
     */
    private static final class DescribeCustomSetSyntax extends NamespaceSyntaxCodec {
        private DescribeCustomSetSyntax() {
            super(CUSTOM_SET_SYNTAX_GRAMMAR);
        }

        @Override
        protected NamespaceCustomSetSyntax.ParseOutcome onNoMatch(List<Token> tokens, int fromIndex,
                                                                  ScriptRunnerContext ctx,
                                                                  Settings settings, Namespace namespace) {
            return NamespaceCustomSetSyntax.ParseOutcome.invalid(Messages.getString(Messages.SET_DESCRIBE_USAGE));
        }

        /**
         * Receives assignments that were already parsed together with the following token. It
         * discards them and reports usage instead of applying a partial set.
         */
        @Override
        protected NamespaceCustomSetSyntax.ParseOutcome onInvalidBoundary(
                List<NamespaceCustomSetSyntax.SettingAssignment> value, String nextToken,
                ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
            return NamespaceCustomSetSyntax.ParseOutcome.invalid(Messages.getString(Messages.SET_DESCRIBE_USAGE));
        }
    }

    /**
     * Converts depth text to an Integer in the range 1 to 50 and returns null after recording an
     * error for anything else.
     */
    static final class DescribeDepthTransformer implements Transformer<String, Integer> {
        @Override
        public Integer transform(String rawValue, TransformContext context, Environment environment) {
            final String normalizedValue = normalize(rawValue);
            // Completions are offered before validation, so a partial entry such as "a" still
            // suggests "all".
            if (context != null && context.requiresCompletions()) {
                completeDepthValues(context, normalizedValue);
            }
            if (TOKEN_ALL.equals(normalizedValue)) {
                return MAX_DEPTH;
            }
            try {
                // A null input makes parseInt throw, so it ends on the error path. Values such as
                // 0 or 51 parse but fail the range check, while " 7 " is trimmed to 7 and
                // accepted.
                int value = Integer.parseInt(normalizedValue);
                if (value > 0 && value <= MAX_DEPTH) {
                    return value;
                }
            } catch (NumberFormatException e) {
            }
            // The error quotes the original raw text rather than the normalized form.
            if (context != null) {
                context.addError(Messages.format(Messages.SET_DESCRIBE_DEPTH_INVALID, rawValue));
            }
            return null;
        }

        @Override
        public String getFormat(Locale locale) {
            return "{1|n|ALL}";
        }

        private void completeDepthValues(TransformContext context, String normalizedValue) {
            final String candidatePrefix = normalizedValue == null ? "" : normalizedValue;
            // Candidates are upper-cased before matching against the upper-cased prefix. For
            // example, "a" matches "all", and an empty or null prefix offers both "1" and "all".
            for (String candidate : List.of("1", "all")) {
                if (candidate.toUpperCase(Locale.ROOT).startsWith(candidatePrefix)) {
                    context.addCompletion(candidate);
                }
            }
        }
    }

    /**
     * Maps ON and OFF, in any case and with surrounding spaces, to Boolean values; anything else
     * records the usage message and yields null.
     */
    static final class OnOffBooleanTransformer implements Transformer<String, Boolean> {
        @Override
        public Boolean transform(String rawValue, TransformContext context, Environment environment) {
            final String normalizedValue = normalize(rawValue);
            if (context != null && context.requiresCompletions()) {
                completeOnOffValues(context, normalizedValue);
            }
            if (TOKEN_ON.equals(normalizedValue)) {
                return Boolean.TRUE;
            }
            if (TOKEN_OFF.equals(normalizedValue)) {
                return Boolean.FALSE;
            }
            // Input such as "YES" or an empty string reaches this point.
            if (context != null) {
                context.addError(Messages.getString(Messages.SET_DESCRIBE_USAGE));
            }
            return null;
        }

        @Override
        public String getFormat(Locale locale) {
            return "{ON|OFF}";
        }

        @Override
        public String toString(Boolean transformedValue) {
            // Null and false both print as OFF.
            return Boolean.TRUE.equals(transformedValue) ? TOKEN_ON : TOKEN_OFF;
        }

        private void completeOnOffValues(TransformContext context, String normalizedValue) {
            final String candidatePrefix = normalizedValue == null ? "" : normalizedValue;
            for (String candidate : List.of("on", "off")) {
                if (candidate.toUpperCase(Locale.ROOT).startsWith(candidatePrefix)) {
                    context.addCompletion(candidate);
                }
            }
        }
    }

    /**
     * Resyncs the context map before rendering, so a SHOW also refreshes the property.
     */
    private static final class DescribeCustomShowCapability implements NamespaceCustomShowCapability {
        @Override
        public Optional<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace) {
            syncContext(settings, ctx);
            return Optional.of(showText(settings));
        }
    }

    /**
     * Returns a single "set describe ..." line and resyncs the context map first.
     */
    private static final class DescribeCustomStoreCapability implements NamespaceCustomStoreCapability {
        @Override
        public List<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace) {
            syncContext(settings, ctx);
            return List.of(storeText(settings));
        }
    }
}
