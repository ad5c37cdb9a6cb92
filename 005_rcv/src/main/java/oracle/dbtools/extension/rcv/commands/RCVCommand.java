/*
 * Builds an rcv command line from a SubCommand and an ordered list of option tokens, renders it as
 * text and parses it back with the rcv grammar. SubCommand pairs each constant with a verb and an
 * object, and fromString maps typed text back to the constant. addFlag and addOption append tokens
 * in call order, and option values go through quote first. toString joins 'rcv', the sub-command
 * text and the tokens with single blanks. build parses that same text with a Parser made from
 * RCVGrammar.createType.
 */
package oracle.dbtools.extension.rcv.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;

/**
 * A command line of the rcv command built in code, e.g. "rcv fetch task -scheduled". It is used as
 * the payload of scheduled jobs, as input for rcv on remote nodes and as a parsed command for
 * workflows started from other workflows.
 */
public class RCVCommand {

    /**
     * Every verb and object pair the rcv command accepts. The text form is the typed form, e.g.
     * "fetch task".
     */
    public enum SubCommand implements Id {
        ADD_DATABASE(RCVVerbs.ADD, RCVObjects.DATABASE),
        ADD_PROTECTION_POLICY(RCVVerbs.ADD, RCVObjects.PROTECTION_POLICY),
        ADD_REALTIME_REDO(RCVVerbs.ADD, RCVObjects.REALTIME_REDO),
        ADD_RECOVERY_SERVICE_SUBNET(RCVVerbs.ADD, RCVObjects.RECOVERY_SERVICE_SUBNET),
        ADD_SCHEDULE(RCVVerbs.ADD, RCVObjects.SCHEDULE),
        ADD_SYSBACKUP_USER(RCVVerbs.ADD, RCVObjects.SYSBACKUP_USER),
        BACKUP_DATABASE(RCVVerbs.BACKUP, RCVObjects.DATABASE),
        CONFIGURE_AUTHENTICATION(RCVVerbs.CONFIGURE, RCVObjects.AUTHENTICATION),
        CONFIGURE_DATABASE(RCVVerbs.CONFIGURE, RCVObjects.DATABASE),
        CONFIGURE_HOST(RCVVerbs.CONFIGURE, RCVObjects.HOST),
        CONFIGURE_LOG(RCVVerbs.CONFIGURE, RCVObjects.LOG),
        CONFIGURE_PROTECTION_POLICY(RCVVerbs.CONFIGURE, RCVObjects.PROTECTION_POLICY),
        CONFIGURE_RECOVERY_SERVICE_SUBNET(RCVVerbs.CONFIGURE, RCVObjects.RECOVERY_SERVICE_SUBNET),
        CONFIGURE_RMAN(RCVVerbs.CONFIGURE, RCVObjects.RMAN),
        CONFIGURE_RMAN_ENV(RCVVerbs.CONFIGURE, RCVObjects.RMAN_ENV),
        CONFIGURE_SCHEDULE(RCVVerbs.CONFIGURE, RCVObjects.SCHEDULE),
        FETCH_CONFIG(RCVVerbs.FETCH, RCVObjects.CONFIG),
        FETCH_TASK(RCVVerbs.FETCH, RCVObjects.TASK),
        IMPORT_DATABASE(RCVVerbs.IMPORT, RCVObjects.DATABASE),
        REMOVE_DATABASE(RCVVerbs.REMOVE, RCVObjects.DATABASE),
        REMOVE_LOG(RCVVerbs.REMOVE, RCVObjects.LOG),
        REMOVE_PROTECTION_POLICY(RCVVerbs.REMOVE, RCVObjects.PROTECTION_POLICY),
        REMOVE_REALTIME_REDO(RCVVerbs.REMOVE, RCVObjects.REALTIME_REDO),
        REMOVE_RECOVERY_SERVICE_SUBNET(RCVVerbs.REMOVE, RCVObjects.RECOVERY_SERVICE_SUBNET),
        REMOVE_SCHEDULE(RCVVerbs.REMOVE, RCVObjects.SCHEDULE),
        RUN_CHECKS(RCVVerbs.RUN, RCVObjects.CHECKS),
        SHOW_AUTHENTICATION(RCVVerbs.SHOW, RCVObjects.AUTHENTICATION),
        SHOW_CHECKS(RCVVerbs.SHOW, RCVObjects.CHECKS),
        SHOW_DATABASE(RCVVerbs.SHOW, RCVObjects.DATABASE),
        SHOW_PROTECTION_POLICY(RCVVerbs.SHOW, RCVObjects.PROTECTION_POLICY),
        SHOW_RECOVERY_SERVICE_SUBNET(RCVVerbs.SHOW, RCVObjects.RECOVERY_SERVICE_SUBNET),
        SHOW_RESTORE_RANGE(RCVVerbs.SHOW, RCVObjects.RESTORE_RANGE),
        SHOW_RMAN(RCVVerbs.SHOW, RCVObjects.RMAN),
        SHOW_SCHEDULE(RCVVerbs.SHOW, RCVObjects.SCHEDULE),
        SHOW_TASK(RCVVerbs.SHOW, RCVObjects.TASK);

        private final RCVVerbs verb;
        private final RCVObjects object;

        SubCommand(RCVVerbs verb, RCVObjects object) {
            this.verb = verb;
            this.object = object;
        }

        public RCVVerbs getVerb() {
            return verb;
        }

        public RCVObjects getObject() {
            return object;
        }

        /**
         * The typed form, e.g. "fetch task".
         */
        @Override
        public String getName() {
            // Id users get the same typed text as toString.
            return toString();
        }

        @Override
        public String toString() {
            // Locale.ROOT keeps lower-casing independent of the default locale. Under a Turkish
            // default, for example, 'I' would not become 'i'.
            return verb.name().toLowerCase(Locale.ROOT) + " " + object.getName();
        }

        /**
         * Finds the sub-command for a typed "VERB OBJECT" text, ignoring case and extra blanks.
         *
         * @throws IllegalArgumentException when no sub-command has that text
         */
        public static SubCommand fromString(String text) {
            if (text != null) {
                // Trims and collapses runs of whitespace, so '  FETCH   Task ' becomes 'FETCH
                // Task' and then matches 'fetch task' regardless of case.
                String normalized = text.trim().replaceAll("\\s+", " ");
                // A linear scan over all constants, where the first equal text wins. Null or
                // unmatched text reaches the exception, and null shows up as 'null' in its
                // message.
                for (SubCommand subCommand : values()) {
                    if (subCommand.toString().equalsIgnoreCase(normalized)) {
                        return subCommand;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown rcv command: " + text);
        }
    }

    private final SubCommand subCommand;
    /**
     * Rendered tokens in call order. A flag adds one entry and an option adds two, the name and
     * then the quoted value.
     */
    private final List<String> arguments = new ArrayList<>();

    public RCVCommand(SubCommand subCommand) {
        this.subCommand = subCommand;
    }

    public SubCommand getSubCommand() {
        return subCommand;
    }

    public RCVCommand addFlag(RCVOptions.Options option) {
        arguments.add(optionName(option));
        return this;
    }

    public RCVCommand addOption(RCVOptions.Options option, String value) {
        arguments.add(optionName(option));
        arguments.add(quote(value));
        return this;
    }

    /**
     * Parses this command with the rcv grammar.
     *
     * @throws IllegalArgumentException when the text does not parse; the message holds the errors
     */
    public ParsedCommand build(ScriptRunnerContext ctx) {
        StringBuilder errors = new StringBuilder();
        // Each call makes a new Parser over a freshly built grammar, using the context's
        // environment.
        Parser parser = new Parser(RCVGrammar.createType(), ctx.getEnvironment());
        // Every reported error is appended on its own line. If parsing yields nothing, the trimmed
        // error text becomes the exception message. If it succeeds, any collected errors are
        // dropped.
        return parser.parse(toString(), error -> errors.append(error).append(System.lineSeparator()))
                .orElseThrow(() -> new IllegalArgumentException(errors.toString().trim()));
    }

    /**
     * The full command line, e.g. "rcv fetch task -scheduled".
     */
    @Override
    public String toString() {
        // RCVGrammar.Base.RCV.getName supplies the leading 'rcv', so the text starts with the
        // grammar's root word.
        StringBuilder sb = new StringBuilder(RCVGrammar.Base.RCV.getName()).append(' ').append(subCommand);
        for (String argument : arguments) {
            sb.append(' ').append(argument);
        }
        return sb.toString();
    }

    private static String optionName(RCVOptions.Options option) {
        // For example, Options.TASK_ID renders as '-task_id'.
        return "-" + option.name().toLowerCase(Locale.ROOT);
    }

    private static String quote(String value) {
        // Null and empty both render as two double quotes, so the value still takes a token of its
        // own.
        if (value == null || value.isEmpty()) {
            return "\"\"";
        }
        // A value with no whitespace, double quote, single quote or semicolon stays bare. For
        // example, abc stays abc.
        if (!value.matches(".*[\\s\"';].*")) {
            return value;
        }
        // A value holding a double quote is wrapped in single quotes, with any single quote
        // doubled. For example, a"b'c becomes 'a"b''c'.
        if (value.contains("\"")) {
            return "'" + value.replace("'", "''") + "'";
        }
        // The value here has no double quote but may have blanks, semicolons or single quotes. It
        // is wrapped as is, so a b becomes "a b".
        return "\"" + value + "\"";
    }
}
