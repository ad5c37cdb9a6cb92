/*
 * Defines the feedback settings namespace. SET FEEDBACK text is parsed by a grammar: the mode
 * value goes through FeedbackTransformer, and an optional trailing sql_id word becomes a second
 * assignment. STORE and SHOW later read the stored values back out. The mode lives under
 * feedback.mode as one Integer, where the three negative sentinels stand for ON, OFF and ONLY and
 * a value from 1 to 50000 is a row count; feedback.sql_id holds a Boolean. configure bundles the
 * type, syntax codec and both capabilities into one Namespace, and the capability objects are
 * field-less static singletons.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.feedback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax.ParseOutcome;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax.SettingAssignment;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomStoreCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceSyntaxCodec;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Grammar;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;

/**
 * Namespace for {@code SET FEEDBACK ON|OFF|ONLY|<n> [sql_id]}.
 */
public class FeedbackNamespace implements Settings.Feature {

    // ==================================================================
    // Public numeric constants stored in the Settings store
    // ==================================================================

    /** Sentinel: {@code FEEDBACK ON}.        */
    public static final int FEEDBACK_ON    = -1;
    /** Sentinel: {@code FEEDBACK OFF}.       */
    public static final int FEEDBACK_OFF   = -2;
    /** Sentinel: {@code FEEDBACK ONLY}.      */
    public static final int FEEDBACK_ONLY  = -3;

    // ==================================================================
    // Path constants
    // ==================================================================

    private static final String NAMESPACE   = "feedback";
    /**
     * Leaf of the boolean flag path, and also the literal word the grammar matches after the mode
     * and that STORE writes back.
     */
    private static final String SQL_ID      = "sql_id";
    private static final String MODE        = "mode";
    /**
     * Upper-case tokens compared against normalized input; their lower-cased forms are used for
     * STORE output and completions.
     */
    private static final String MODE_TOKEN_ON = "ON";
    private static final String MODE_TOKEN_OFF = "OFF";
    private static final String MODE_TOKEN_ONLY = "ONLY";
    /**
     * Inclusive bounds on a numeric mode. The transformer maps 0 to OFF before the range check, so
     * the counts actually stored run from 1 to 50000.
     */
    private static final int MIN_FEEDBACK_ROWS = 0;
    private static final int MAX_FEEDBACK_ROWS = 50000;

    /**
     * The binding writes through these two paths, and the codec, STORE and SHOW compare or read
     * against them with equals.
     */
    private static final SettingPath MODE_PATH   = SettingPath.of(NAMESPACE, MODE);
    private static final SettingPath SQL_ID_PATH = SettingPath.of(NAMESPACE, SQL_ID);

    // ==================================================================
    // Transformers
    // ==================================================================

    /** Parses {@code ON|OFF|ONLY|<n>} into the matching sentinel / row count. */
    private static final FeedbackTransformer FEEDBACK_TRANSFORMER = new FeedbackTransformer();

    // ==================================================================
    // Parser ids
    // ==================================================================

    private enum FeedbackId implements Id {
        /**
         * Ids keying the command type and its two options; the grammar rule reuses FEEDBACK as its
         * id.
         */
        FEEDBACK,
        MODE,
        SQL_ID
    }

    // ==================================================================
    // Syntax pieces
    // ==================================================================

    private static final Option<Boolean> SQL_ID_OPTION = Factory.<Boolean>option(FeedbackId.SQL_ID)
            .transformer(new StringEnum(new String[]{SQL_ID}))
            .defaultValue(false)
            .flag()
            .build();

    /**
     * When no mode value is given, the option falls back to FEEDBACK_ON.
     */
    private static final Option<Integer> MODE_OPTION = Factory.<Integer>option(FeedbackId.MODE)
            .dataType(Integer.class)
            .defaultValue(FEEDBACK_ON)
            .transformer(FEEDBACK_TRANSFORMER)
            .build();

    /**
     * The abbreviations let the command name be shortened as far as feed.
     */
    private static final Type FEEDBACK_TYPE = Factory.type(FeedbackId.FEEDBACK)
            .abbrevs("feedbac", "feedba", "feedb", "feed")
            .add(MODE_OPTION)
            .add(SQL_ID_OPTION)
            .build();

    // ==================================================================
    // Grammar for USER formatted values (SET <ns> <expr>)
    // ==================================================================

    /** Grammar for the mode value and the optional trailing {@code sql_id} word. */
    private static final Grammar<List<SettingAssignment>> CUSTOM_SET_SYNTAX_GRAMMAR = Factory
            .<List<SettingAssignment>>grammar()
            .dataType(List.class)
            .required()
            .add(Factory.rule(FeedbackId.FEEDBACK)
                    .eq(Factory.seq(new FeedbackSetBinding(),
                            Factory.var(MODE, FEEDBACK_TRANSFORMER),
                            Factory.qmark(Factory.word(SQL_ID)))))
            .build();

    private static final NamespaceCustomSetSyntax CUSTOM_SET_SYNTAX =
            new FeedbackCustomSetSyntax();

    // ==================================================================
    // STORE / SHOW capabilities
    // ==================================================================

    private static final NamespaceCustomStoreCapability CUSTOM_STORE_CAPABILITY =
            new FeedbackCustomStoreCapability();

    private static final NamespaceCustomShowCapability CUSTOM_SHOW_CAPABILITY =
            new FeedbackCustomShowCapability();

    // ==================================================================
    // Namespace contribution
    // ==================================================================

    @Override
    public void configure(Settings.Builder builder) {
        // Ties the type to the custom SET grammar, the STORE and SHOW renderers, and registers
        // this feature as the help container.
        Namespace namespace = Namespace.builder(FEEDBACK_TYPE)
                .customSetSyntax(CUSTOM_SET_SYNTAX)
                .customStoreCapability(CUSTOM_STORE_CAPABILITY)
                .customShowCapability(CUSTOM_SHOW_CAPABILITY)
                .helpContainerFor(this)
                .build();
        builder.addNamespace(namespace);
    }

    // ------------------------------------------------------------------
    // SET FEEDBACK syntax codec
    // ------------------------------------------------------------------

    /**
     * Reports an invalid token that follows a lone mode value.
     */
    private static final class FeedbackCustomSetSyntax extends NamespaceSyntaxCodec {

        private FeedbackCustomSetSyntax() {
            super(CUSTOM_SET_SYNTAX_GRAMMAR);
        }

        @Override
        protected ParseOutcome onInvalidBoundary(List<SettingAssignment> value,
                String nextToken, ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
            // The message argument is the mode text the user gave, not the stray token that
            // followed it.
            return ParseOutcome.invalid(
                    Messages.format(Messages.FEEDBACK_INVALID_BOUNDARY, modeToken(value)));
        }

        @Override
        protected boolean requiresBoundaryCheck(List<SettingAssignment> value) {
            // Only a lone mode assignment is checked. Once sql_id has been matched the sequence
            // has nothing left to accept, so a two-element list never triggers the check.
            return value.size() == 1 && MODE_PATH.equals(value.get(0).getPath());
        }

        /**
         * Returns null for a null or empty list, and sql_id when the first assignment is not the
         * mode. Otherwise it returns the mode value, with non-String values converted through
         * String.valueOf.
         */
        private static String modeToken(List<SettingAssignment> value) {
            if (value == null || value.isEmpty()) {
                return null;
            }
            SettingAssignment first = value.get(0);
            if (!MODE_PATH.equals(first.getPath())) {
                return SQL_ID;
            }
            Object rawValue = first.getValue();
            return rawValue instanceof String ? (String) rawValue : String.valueOf(rawValue);
        }
    }

    /**
     * Binds raw mode text and optional trailing {@code sql_id} to {@code feedback.mode} / {@code feedback.sql_id}.
     */
    private static final class FeedbackSetBinding implements Transformer<List<Node>, List<SettingAssignment>> {

        @Override
        public List<SettingAssignment> transform(List<Node> nodes, TransformContext context, Environment environment) {
            // Capacity two: at most the mode and the sql_id flag.
            List<SettingAssignment> assignments = new ArrayList<SettingAssignment>(2);
            // Uses the first node's raw text rather than a transformed Integer.
            assignments.add(new SettingAssignment(MODE_PATH, nodes.get(0).getRawValue()));
            // The flag is added only when a second node exists and carries a non-null value.
            // Otherwise the list holds just the mode, which is the case the codec's boundary check
            // looks at.
            if (nodes.size() > 1 && nodes.get(1).getValue() != null) {
                assignments.add(new SettingAssignment(SQL_ID_PATH, Boolean.TRUE));
            }
            return assignments;
        }
    }

    // ------------------------------------------------------------------
    // STORE FEEDBACK
    // ------------------------------------------------------------------

    /**
     * Renders the {@code set feedback} command that restores the current namespace state.
     */
    private static final class FeedbackCustomStoreCapability implements NamespaceCustomStoreCapability {

        @Override
        public List<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace) {
            // Any non-Integer value, including an unset null, produces no STORE line.
            Object configuredModeValue = settings.getSettingValue(MODE_PATH);
            if (!(configuredModeValue instanceof Integer)) {
                return List.of();
            }
            int configuredMode = (Integer) configuredModeValue;
            // A negative value other than the three sentinels maps to null and is dropped.
            String persistedModeToken = persistedModeToken(configuredMode);
            if (persistedModeToken == null) {
                return List.of();
            }

            // Example: mode 25 with the flag set renders set feedback 25 sql_id; without the flag
            // it renders set feedback 25.
            if (Boolean.TRUE.equals(settings.getSettingValue(SQL_ID_PATH))) {
                return List.of("set " + NAMESPACE + " " + persistedModeToken + " " + SQL_ID);
            }
            return List.of("set " + NAMESPACE + " " + persistedModeToken);
        }

        /**
         * Maps the stored number back to command text: -3 gives only, -2 or 0 give off, -1 gives
         * on, and any other non-negative value gives its decimal form.
         */
        private static String persistedModeToken(int configuredMode) {
            if (configuredMode == FEEDBACK_ONLY) {
                return MODE_TOKEN_ONLY.toLowerCase(java.util.Locale.ROOT);
            }
            if (configuredMode == FEEDBACK_OFF || configuredMode == 0) {
                return MODE_TOKEN_OFF.toLowerCase(java.util.Locale.ROOT);
            }
            if (configuredMode == FEEDBACK_ON) {
                return MODE_TOKEN_ON.toLowerCase(java.util.Locale.ROOT);
            }
            return configuredMode >= 0 ? String.valueOf(configuredMode) : null;
        }
    }

    // ------------------------------------------------------------------
    // SHOW FEEDBACK
    // ------------------------------------------------------------------

    /** Renders stored mode and sql_id for {@code SHOW FEEDBACK}. */
    private static final class FeedbackCustomShowCapability implements NamespaceCustomShowCapability {

        @Override
        public java.util.Optional<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace) {
            // As with STORE, a missing or non-Integer mode yields an empty result instead of a
            // message.
            Object configuredModeValue = settings.getSettingValue(MODE_PATH);
            if (!(configuredModeValue instanceof Integer)) {
                return java.util.Optional.empty();
            }

            int configuredMode = (Integer) configuredModeValue;
            boolean sqlIdEnabled = Boolean.TRUE.equals(settings.getSettingValue(SQL_ID_PATH));
            String message;
            // ON and ONLY both report a row threshold of 1; OFF is shown as plain text without the
            // row message.
            if (configuredMode == FEEDBACK_ON) {
                message = Messages.format(Messages.FEEDBACK_FOR_ROWS, "FEEDBACK " + MODE_TOKEN_ON, 1);
            } else if (configuredMode == FEEDBACK_ONLY) {
                message = Messages.format(Messages.FEEDBACK_FOR_ROWS, "FEEDBACK " + MODE_TOKEN_ONLY, 1);
            } else if (configuredMode == FEEDBACK_OFF) {
                message = "FEEDBACK " + MODE_TOKEN_OFF;
            } else {
                // Every other value, such as a row count of 25, is shown as FEEDBACK ON with that
                // count.
                message = Messages.format(Messages.FEEDBACK_FOR_ROWS, "FEEDBACK " + MODE_TOKEN_ON, configuredMode);
            }

            // The second argument shows the sql_id flag as ON, or OFF when it is false or unset.
            return Optional.of(Messages.format(
                    Messages.FEEDBACK_SHOW,
                    message,
                    sqlIdEnabled ? MODE_TOKEN_ON : MODE_TOKEN_OFF));
        }
    }

    // ------------------------------------------------------------------
    // Transformer
    // ------------------------------------------------------------------

    /** Converts FEEDBACK mode text into the internal number (see constants above). */
    static class FeedbackTransformer implements Transformer<String, Integer> {

        /**
         * Lower-case completion candidates in ON, OFF, ONLY order.
         */
        private static final List<String> MODE_COMPLETIONS =
                List.of(MODE_TOKEN_ON.toLowerCase(java.util.Locale.ROOT),
                        MODE_TOKEN_OFF.toLowerCase(java.util.Locale.ROOT),
                        MODE_TOKEN_ONLY.toLowerCase(java.util.Locale.ROOT));

        /**
         * Example: " only " normalizes to ONLY and returns -3, "25" returns 25, and "60000" adds a
         * range error and returns null.
         */
        @Override
        public Integer transform(String rawValue, TransformContext context, Environment environment) {
            String normalizedValue = normalizeTokenValue(rawValue);
            // Completions are gathered before validation, so a partial token still gets
            // suggestions even when it then fails to parse.
            if (context != null && context.requiresCompletions()) {
                completeModes(context, normalizedValue);
            }
            if (normalizedValue == null || normalizedValue.isEmpty()) {
                // Every failure path returns null, and reports an error only when a context was
                // supplied.
                if (context != null) {
                    context.addError(Messages.getString(Messages.FEEDBACK_INVALID_VALUE));
                }
                return null;
            }

            if (MODE_TOKEN_ON.equals(normalizedValue)) {
                return FEEDBACK_ON;
            }
            // The text "0" is treated as OFF, so zero is never stored as a row count.
            if (MODE_TOKEN_OFF.equals(normalizedValue) || "0".equals(normalizedValue)) {
                return FEEDBACK_OFF;
            }
            if (MODE_TOKEN_ONLY.equals(normalizedValue)) {
                return FEEDBACK_ONLY;
            }

            try {
                // parseInt accepts a leading sign, so "-5" parses and is then rejected by the
                // range check. Non-numeric text and values beyond int range throw and land in the
                // catch.
                int parsedValue = Integer.parseInt(normalizedValue);
                if (parsedValue < MIN_FEEDBACK_ROWS || parsedValue > MAX_FEEDBACK_ROWS) {
                    if (context != null) {
                        context.addError(Messages.format(Messages.FEEDBACK_INVALID_RANGE, parsedValue));
                    }
                    return null;
                }
                return parsedValue;
            } catch (NumberFormatException e) {
                if (context != null) {
                    context.addError(Messages.getString(Messages.FEEDBACK_INVALID_VALUE));
                }
                return null;
            }
        }

        /**
         * Trimming and upper-casing with Locale.ROOT make matching case-insensitive and
         * independent of the default locale.
         */
        private static String normalizeTokenValue(String token) {
            return token == null ? null : token.trim().toUpperCase(java.util.Locale.ROOT);
        }

        /**
         * Candidates are upper-cased to compare with the already upper-case prefix. For example,
         * "of" becomes OF and matches only off, while a null or empty value offers all three.
         */
        private void completeModes(TransformContext context, String normalizedValue) {
            String candidatePrefix = normalizedValue == null ? "" : normalizedValue;
            for (String candidate : MODE_COMPLETIONS) {
                if (candidate.toUpperCase(java.util.Locale.ROOT).startsWith(candidatePrefix)) {
                    context.addCompletion(candidate);
                }
            }
        }
    }
}
