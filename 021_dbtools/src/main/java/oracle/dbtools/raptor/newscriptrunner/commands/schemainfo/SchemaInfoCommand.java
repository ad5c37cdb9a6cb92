/*
 * Turns a parsed command into a lookup request, asks a schema info service for a result, and
 * writes each returned section to the context. handleEvent switches debug and verbose messaging on
 * from the command's own options and puts the earlier context properties back in finally, so the
 * switch does not carry over into later commands. matches picks which input reaches this listener
 * by looking for the command name or its short alias as a whole leading word. getHelp removes
 * readiness-session entries from the inherited help text.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Optional;

import oracle.dbtools.common.utils.GeneralMessages;
import oracle.dbtools.common.utils.MessageConfig;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * SQLcl command to retrieve schema information.
 */
public class SchemaInfoCommand extends ParsedCommandListener {

    /**
     * A single service instance is kept per command object and reused by every call to
     * handleEvent.
     */
    private final SchemaInfoService schemaInfoService = new SchemaInfoService();

    @Override
    protected boolean handleEvent(final java.sql.Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd,
            final ParsedCommand parsedCommand) {

        // Read before setupDebugVerbose changes them. Either may be null, and null is written back
        // as-is in finally.
        final Object previousDebug = ctx.getProperty("message.debug");
        final Object previousVerbose = ctx.getProperty("message.verbose");

        try {
            MessageConfig.setupDebugVerbose(parsedCommand, ctx, SchemaInfoOptions.DEBUG, SchemaInfoOptions.VERBOSE);
            GeneralMessages.verboseMessage(ctx, Messages.getString("SCHEMA_INFO_VERBOSE_RUNNING"));

            // The passed connection is adopted only when the context has none, so an existing
            // current connection is never replaced.
            if (ctx.getCurrentConnection() == null && conn != null) {
                GeneralMessages.debugMessage(ctx, Messages.getString("SCHEMA_INFO_DEBUG_SET_CONNECTION"));
                ctx.setCurrentConnection(conn);
            }

            // This is reached only when both the context connection and the argument were null. It
            // returns true, so the command still counts as handled after the error.
            if (ctx.getCurrentConnection() == null) {
                GeneralMessages.errorMessage(ctx, Messages.getString("SCHEMA_INFO_NOT_CONNECTED"));
                return true;
            }

            final SchemaInfoRequest request = toRequest(parsedCommand);
            GeneralMessages.debugMessage(ctx, debugRequestMessage(request));
            // A SQLException from the service lands in the catch below. Other exceptions
            // propagate, but finally still restores the settings.
            final SchemaInfoResult result = schemaInfoService.getSchemaInfo(ctx, request);
            GeneralMessages.verboseMessage(ctx, MessageFormat.format(Messages.getString("SCHEMA_INFO_VERBOSE_SECTIONS"),
                    result.getSections().size()));
            writeResult(ctx, result);

        } catch (SQLException e) {
            GeneralMessages.errorMessage(ctx, MessageFormat.format(Messages.getString("SCHEMA_INFO_ERROR"),
                    e.getLocalizedMessage()));
            GeneralMessages.debugException(ctx, e);
        } finally {
            // Restore the debug and verbose settings that were in effect before this command.
            ctx.putProperty("message.debug", previousDebug);
            ctx.putProperty("message.verbose", previousVerbose);
        }

        // Every path that completes returns true, including the SQL error path.
        return true;
    }

    /**
     * The String casts select the text overloads of level and format, which parse through the
     * enums. For example, an absent or unknown level gives BRIEF, and an absent objects list
     * becomes "" in the request constructor.
     */
    private SchemaInfoRequest toRequest(final ParsedCommand parsedCommand) {
        return SchemaInfoRequest.builder()
                .schema((String) parsedCommand.getOptionValue(SchemaInfoOptions.SCHEMA))
                .level((String) parsedCommand.getOptionValue(SchemaInfoOptions.LEVEL))
                .objectsList((String) parsedCommand.getOptionValue(SchemaInfoOptions.OBJECTS_LIST))
                .filter((String) parsedCommand.getOptionValue(SchemaInfoOptions.FILTER))
                .format((String) parsedCommand.getOptionValue(SchemaInfoOptions.FORMAT))
                .readinessSession((String) parsedCommand.getOptionValue(SchemaInfoOptions.READINESS_SESSION))
                .build();
    }

    private void writeResult(final ScriptRunnerContext ctx, final SchemaInfoResult result) {
        for (final SchemaInfoSection section : result.getSections()) {
            // Warning sections go through the warn channel instead of the regular output.
            if (SchemaInfoService.WARNING.equals(section.getTitle())) {
                GeneralMessages.warnMessage(ctx, section.getContent());
            } else {
                ctx.write(section.toText());
            }
        }
    }

    private String debugRequestMessage(final SchemaInfoRequest request) {
        // The readiness session value itself never reaches the message; only "supplied" or an
        // empty string does.
        return MessageFormat.format(Messages.getString("SCHEMA_INFO_DEBUG_REQUEST"), request.getSchema(),
                request.getLevel(), request.getObjectsList(), request.getFilter(), request.getFormat(),
                request.getReadinessSession() == null ? "" : "supplied");
    }

    @Override
    protected Type createType() {
        return SchemaInfoType.commandType();
    }

    @Override
    protected boolean matches(final ISQLCommand cmd) {
        final String sql = cmd.getSql();
        if (sql == null) {
            return false;
        }

        // Only leading whitespace is removed, so indented input still matches.
        final String trimmedSql = sql.stripLeading();
        return startsWithCommandToken(trimmedSql, getCommand()) || startsWithCommandToken(trimmedSql, SchemaInfoOptions.SCHEMA_INFO.getShortName());
    }

    private boolean startsWithCommandToken(final String sql, final String command) {
        // This is a case-insensitive prefix test followed by a boundary check. With "si", the
        // inputs "SI x" and "si" match, but "sig" fails because charAt(2) is 'g', which is not
        // whitespace.
        if (!sql.regionMatches(true, 0, command, 0, command.length())) {
            return false;
        }
        return sql.length() == command.length() || Character.isWhitespace(sql.charAt(command.length()));
    }

    @Override
    public String getDescription() {
        return Messages.getString("SCHEMA_INFO_DESCRIPTION");
    }

    @Override
    public Optional<String> getHelp(final ScriptRunnerContext ctx, final String pagePath) {
        // An empty Optional from the superclass passes through unchanged.
        return super.getHelp(ctx, pagePath).map(this::removeInternalReadinessHelp);
    }

    private String removeInternalReadinessHelp(final String help) {
        // The first pattern deletes a bracketed segment that mentions readiness-session, together
        // with the whitespace before it. The second deletes the text of any remaining line that
        // mentions it, plus an indented line that follows it.
        return help
                .replaceAll("\\s*\\[[^\\]]*readiness-session[^\\]]*\\]", "")
                .replaceAll("(?m)^.*readiness-session.*(?:\\R\\s+.*)?", "");
    }
}
