/*
 * Lets a namespace parse SET tokens that don't follow the standard grammar into one or more
 * setting assignments, and optionally offer completions. parse reports one of three ParseOutcome
 * states: NOT_APPLICABLE carries neither match nor message, INVALID carries a required message,
 * and MATCHED carries a Match. A Match holds how many tokens were consumed and a non-empty,
 * unmodifiable list of SettingAssignment path/value pairs. Outcomes can only be built through the
 * static factories, which keeps status, match and message consistent.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * Custom SET parsing capability for namespaces.
 *
 * <p>Implement this interface when a namespace needs setting tokens that deviate from the standard
 * {@code SET <path/alias/pattern> <value>} grammar. The namespace can either return one assignment
 * for legacy behavior or multiple assignments for composite syntax that naturally maps to multiple
 * settings.</p>
 */
public interface NamespaceCustomSetSyntax extends NamespaceCapability {

    /**
     * Parse tokens beginning at fromIndex. Return NOT_APPLICABLE when tokens are not matched.
     */
    ParseOutcome parse(List<Token> tokens, int fromIndex, ScriptRunnerContext ctx, Settings settings, Namespace namespace);

    /**
     * Provide completion suggestions for the tokens starting at fromIndex.
     */
    default List<CompletionItem> complete(List<Token> tokens, int fromIndex, String prefix, ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
        // With no override, a namespace offers no completions.
        return List.of();
    }

    final class ParseOutcome {
        public enum Status {
            NOT_APPLICABLE,
            INVALID,
            MATCHED
        }

        /**
         * Holds no match or message, so one shared instance serves every notApplicable call.
         */
        private static final ParseOutcome NOT_APPLICABLE = new ParseOutcome(Status.NOT_APPLICABLE, null, null);

        private final Status status;
        private final Match match;
        private final String message;

        /**
         * The constructor is private, so match is non-null only for MATCHED and message only for
         * INVALID.
         */
        private ParseOutcome(Status status, Match match, String message) {
            this.status = Objects.requireNonNull(status, "status");
            this.match = match;
            this.message = message;
        }

        public static ParseOutcome notApplicable() {
            return NOT_APPLICABLE;
        }

        public static ParseOutcome invalid(String message) {
            return new ParseOutcome(Status.INVALID, null, Objects.requireNonNull(message, "message"));
        }

        /**
         * Validation happens in the Match constructor, which throws for a negative count or a null
         * or empty assignment list.
         */
        public static ParseOutcome matched(int consumed, List<SettingAssignment> assignments) {
            return new ParseOutcome(Status.MATCHED, new Match(consumed, assignments), null);
        }

        public Status getStatus() {
            return status;
        }

        /**
         * Empty unless the status is MATCHED.
         */
        public Optional<Match> getMatch() {
            return Optional.ofNullable(match);
        }

        public Optional<String> getMessage() {
            return Optional.ofNullable(message);
        }

        public boolean isMatched() {
            return status == Status.MATCHED;
        }

        public boolean isInvalid() {
            return status == Status.INVALID;
        }
    }

    final class Match {
        private final int consumed;
        private final List<SettingAssignment> assignments;

        /**
         * A consumed count of zero is accepted; only negative counts are rejected. For example,
         * matching two tokens into one assignment gives consumed 2 and a one-element list.
         */
        public Match(int consumed, List<SettingAssignment> assignments) {
            if (consumed < 0) {
                throw new IllegalArgumentException("consumed must be >= 0");
            }
            // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes
            // to the caller's list don't leak in. The emptiness check runs on this copy.
            this.assignments = List.copyOf(Objects.requireNonNull(assignments, "assignments"));
            if (this.assignments.isEmpty()) {
                throw new IllegalArgumentException("assignments must not be empty");
            }
            this.consumed = consumed;
        }

        public int getConsumed() {
            return consumed;
        }

        public List<SettingAssignment> getAssignments() {
            return assignments;
        }
    }

    final class SettingAssignment {
        private final SettingPath path;
        private final Object value;

        /**
         * Only the path is required; a null value is allowed.
         */
        public SettingAssignment(SettingPath path, Object value) {
            this.path = Objects.requireNonNull(path, "path");
            this.value = value;
        }

        public SettingPath getPath() {
            return path;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SettingAssignment)) {
                return false;
            }
            SettingAssignment other = (SettingAssignment) obj;
            // Objects.equals treats two null values as equal, so assignments with the same path
            // and null values compare equal.
            return path.equals(other.path) && Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal assignments share a hash
            // code.
            return Objects.hash(path, value);
        }
    }
}
