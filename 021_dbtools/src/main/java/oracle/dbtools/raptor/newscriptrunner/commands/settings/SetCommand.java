package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.sql.Connection;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;
import oracle.dbtools.raptor.newscriptrunner.settings.DefaultSettingsSupport;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * Command dispatcher for SQL*Plus {@code SET} statements.
 *
 * <p>This facade keeps only dispatch responsibilities:</p>
 * <ul>
 *   <li>validate that the event is addressed to {@code SET}</li>
 *   <li>locate the {@link Settings} runtime service</li>
 *   <li>delegate grammar/shape work to {@link SetCommandParserSupport}</li>
 *   <li>delegate resolution work to {@link SetCommandResolver}</li>
 *   <li>delegate write-path execution to {@link SetCommandExecutor}</li>
 * </ul>
 *
 * <p>The runtime lifecycle:</p>
 * <ol>
 *   <li>{@code SET} updates the setting value in {@link Settings} and replays
 *       the changed path.</li>
 *   <li>Settings referenced by the {@code SET} fire their {@code BEGIN_EVENT} /
 *       {@code END_EVENT} callbacks through the lifecycle dispatcher.</li>
 *   <li>{@code BEGIN_WATCHER} / {@code END_WATCHER} are skipped for settings
 *       referenced by the {@code SET}.</li>
 *   <li>Settings not referenced by an applied {@code SET} receive
 *       {@code HANDLE_WATCHER}.</li>
 * </ol>
 *
 * <p>{@code SET DEFAULT} is delegated to {@link DefaultSettingsSupport}.</p>
 */
public class SetCommand extends CommandListener implements IHelp {
    /** Parse/grammar support for SQL*Plus {@code SET} syntax. */
    private final SetCommandParserSupport parserSupport = new SetCommandParserSupport();
    /** Resolver for setting paths, capabilities, and syntax ownership. */
    private final SetCommandResolver resolver = new SetCommandResolver(parserSupport);
    /** Write-path executor that applies assignments and preserves rollback semantics. */
    private final SetCommandExecutor executor = new SetCommandExecutor(parserSupport, resolver);
    /** Lifecycle dispatcher for {@code BEGIN_EVENT}/{@code END_EVENT} and watcher callbacks. */
    private final SetCommandLifecycleDispatcher lifecycleDispatcher = new SetCommandLifecycleDispatcher(resolver);

    /**
     * Handles a {@code SET} command event.
     *
     * <p>When the current event is not a {@code SET} statement, the dispatcher
     * still gives watcher handlers a chance to observe unrelated SQL events for
     * settings opted into {@code HANDLE_WATCHER}.</p>
     *
     * @param conn active database connection
     * @param ctx owning script runner context
     * @param cmd command being executed
     * @return {@code true} when the command was handled by this dispatcher
     */
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Without the Settings service nothing here can run, so the event is declined and left to
        // other listeners.
        Settings settings = ctx.getService(Settings.class);
        if (settings == null) {
            return false;
        }
        // One context is built per statement and shared by every branch below, so all handlers see
        // the same connection, runner context and command.
        SettingsContext settingsContext = SettingsContext.of(conn, ctx, cmd);

        // Matching is on the leading word of the SQL text, so any other statement only reaches the
        // watcher pass below.
        if (!matches("set", cmd.getSql())) {
            // Non-SET SQL still fires HANDLE_WATCHER callbacks for watchers.
            return lifecycleDispatcher.handleWatcherEvents(settings, settingsContext, Set.of());
        }

        // SET DEFAULT is checked before the structured parser runs, so its own grammar never
        // reaches namespace resolution.
        if (DefaultSettingsSupport.isSetDefault(cmd)) {
            try {
                // The result of the default handler is returned as is; unlike the structured path,
                // no HANDLE_WATCHER pass follows it.
                return DefaultSettingsSupport.handleSetDefault(settingsContext, cmd);
            } catch (RuntimeException ex) {
                // Print the failure message instead of surfacing an exception to callers.
                String message = ex.getMessage();
                // A null or blank message prints nothing, but the statement still counts as
                // handled.
                if (message != null && !message.isBlank()) {
                    ctx.writeln(message);
                }
                return true;
            }
        }

        // An empty result means the text did not fit SET grammar; it is not treated as an error
        // here.
        Optional<ParsedCommand> parsedCommandOpt = parserSupport.parse(settingsContext, cmd);
        if (parsedCommandOpt.isEmpty()) {
            // Unparseable SET statements only give watcher callbacks their chance to react.
            return lifecycleDispatcher.handleWatcherEvents(settings, settingsContext, Set.of());
        }

        ParsedCommand parsedCommand = parsedCommandOpt.get();
        // Both tokens may be null for short statements; the resolver and executor handle that
        // case.
        String firstToken = (String) parsedCommand.getParameterValue(SetCommandParserSupport.FIRST_TOKEN);
        String secondToken = (String) parsedCommand.getParameterValue(SetCommandParserSupport.SECOND_TOKEN);

        // Namespace resolution picks the owner of the statement from the first two tokens, for
        // example an explicit namespace word or a bare global setting name.
        Optional<Namespace> namespaceOpt = resolver.resolveNamespace(settings, firstToken, secondToken);
        if (namespaceOpt.isEmpty()) {
            // No namespace owns this SET statement.
            return lifecycleDispatcher.handleWatcherEvents(settings, settingsContext, Set.of());
        }

        try {
            // Once a namespace owns the statement, true is returned even if nothing was applied,
            // so no other listener handles this SET.
            boolean applied = executor.handle(settings, settingsContext, cmd, parsedCommand, namespaceOpt.get());
            if (applied) {
                // The watcher pass runs only after an accepted change, and its result is ignored
                // because the SET itself is already handled.
                lifecycleDispatcher.handleWatcherEvents(
                    settings,
                    settingsContext,
                    resolver.resolveReferencedSettingPaths(settings, settingsContext, cmd));
            }
            return true;
        } catch (RuntimeException ex) {
            // Print a single-line failure instead of propagating the exception.
            String message = ex.getMessage();
            // Failures from the executor, including rollbacks that rethrow, become one printed
            // line; the command still reports handled.
            if (message != null && !message.isBlank()) {
                ctx.writeln(message);
            }
            return true;
        }
    }

    /**
     * Fires the {@code BEGIN_EVENT} callbacks for settings referenced by
     * {@code SET}, and {@code BEGIN_WATCHER} for the others.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Fired around the statement, separate from handleEvent; which settings count as
        // referenced is worked out again from the command.
        dispatchLifecycleEvent(
            conn,
            ctx,
            cmd,
            EventsHandler.EventType.BEGIN_EVENT,
            EventsHandler.EventType.BEGIN_WATCHER);
    }

    /**
     * Fires the {@code END_EVENT} callbacks for settings referenced by
     * {@code SET}, and {@code END_WATCHER} for the others.
     */
    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        dispatchLifecycleEvent(
            conn,
            ctx,
            cmd,
            EventsHandler.EventType.END_EVENT,
            EventsHandler.EventType.END_WATCHER);
    }

    /**
     * Shared entry point for lifecycle fan-out.
     */
    private void dispatchLifecycleEvent(
        Connection conn,
        ScriptRunnerContext ctx,
        ISQLCommand cmd,
        EventsHandler.EventType commandEvent,
        EventsHandler.EventType watcherEvent) {
        Settings settings = ctx.getService(Settings.class);
        // A missing Settings service skips the lifecycle fan-out without error.
        if (settings == null) {
            return;
        }

        lifecycleDispatcher.dispatch(
            settings,
            SettingsContext.of(conn, ctx, cmd),
            cmd,
            commandEvent,
            watcherEvent);
    }

    @Override
    public Type getParserType() {
        return SetCommandParserSupport.COMMAND_TYPE;
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        return createHelpPages(ctx, getParserType()).get(pagePath);
    }

    /**
     * Builds help pages from all {@link SetCapability} help hooks.
     *
     * @param ctx runtime context used for line length and console formatting
     * @param type help parser type
     * @return assembled help pages
     */
    protected HelpPages createHelpPages(ScriptRunnerContext ctx, Type type) {
        // Help width follows the linesize property; a missing or non-numeric value makes this call
        // throw.
        int lineSize = Integer.parseInt(ctx.getProperty("linesize").toString());
        // Color codes are used only in the command-line console, and every SetCapability adds its
        // own help page.
        HelpPagesBuilder helpPages = new HelpPagesBuilder(ctx.getEnvironment())
            .lineSize(lineSize)
            .enableColorCode(ctx.isCommandLine())
            .addHelpContainerFor(this)
            .addPages(new SettingHelpPageAssembler(type, SetCapability.class, ctx));

        return helpPages.build();
    }

    @Override
    public String getCommand() {
        return "SET";
    }

    @Override
    public boolean isSqlPlus() {
        return true;
    }

    @Override
    public String getDescription() {
        return HelpMessages.getString("SET_DESC");
    }
}
