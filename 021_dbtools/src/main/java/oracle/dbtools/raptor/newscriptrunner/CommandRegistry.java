package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * Holds the command listeners of the shell and fires them for each statement. A listener is
 * registered either for all statements (it checks the text itself) or for one statement sub type
 * that the script parser recognises (e.g. TOSUB, DDL, CONNECT). One instance is made per listener
 * class.
 */
public final class CommandRegistry {

    private static final Logger LOGGER = Logger.getLogger(CommandRegistry.class.getName());

    private static final String PKG = "oracle.dbtools.raptor.newscriptrunner.commands.";

    /**
     * The offer order of these lists is registration order, so the order of the static block
     * matters.
     */
    private static final List<Class<? extends CommandListener>> forAllStmts = new ArrayList<>();
    private static final Map<SQLCommand.StmtSubType, List<Class<? extends CommandListener>>> bySubType =
            new EnumMap<>(SQLCommand.StmtSubType.class);
    /**
     * One instance per class, kept in registration order and shared by every list the class is in.
     */
    private static final Map<Class<? extends CommandListener>, CommandListener> instances = new LinkedHashMap<>();

    static {
        // Listeners that are tied to a statement type the parser recognises.
        addBuiltIn("oracle.dbtools.raptor.vault.VaultConnect", SQLCommand.StmtSubType.G_S_CONNECT); // a vault path first
        // Registered after VaultConnect, so it is offered a connect only when VaultConnect did not
        // handle it.
        addBuiltIn(PKG + "connect.ConnectCommand", SQLCommand.StmtSubType.G_S_CONNECT);
        addBuiltIn(PKG + "connect.DisconnectCommand", SQLCommand.StmtSubType.G_S_DISCONNECT);
        addBuiltIn(PKG + "DDLCommand", SQLCommand.StmtSubType.G_S_DDL);
        addBuiltIn(PKG + "ToSub", SQLCommand.StmtSubType.G_S_TOSUB);
        // Listeners that look at every statement and pick their own.
        addBuiltIn(PKG + "Help", null);
        addBuiltIn(PKG + "ArgumentCommand", null);
        addBuiltIn(PKG + "alias.AliasCommand", null);
        addBuiltIn(PKG + "SetTNSAdmin", null);
        addBuiltIn(PKG + "SetXQuery", null);
        addBuiltIn(PKG + "connect.SetShowConnectorProperty", null);
        addBuiltIn(PKG + "SetLoadFormat", null); // SET/SHOW LOADFORMAT, before SET and SHOW
        addBuiltIn(PKG + "SetLoad", null); // SET/SHOW LOAD
        addBuiltIn(PKG + "SetSqlFormat", null); // SET/SHOW SQLFORMAT, before SET and SHOW
        addBuiltIn(PKG + "SetCodescan", null); // SET/SHOW CODESCAN, before SET and SHOW
        addBuiltIn(PKG + "settings.ShowCommand", null);
        addBuiltIn(PKG + "show.ShowRegistry", null); // after the settings: SHOW ALL prints both
        addBuiltIn(PKG + "settings.SetCommand", null);
        addBuiltIn(PKG + "alias.AliasRunner", null); // last: a line no command took may name an alias
    }

    private CommandRegistry() {
    }

    @SuppressWarnings("unchecked")
    private static void addBuiltIn(String className, SQLCommand.StmtSubType subType) {
        try {
            // A class that is missing or cannot be linked is logged at FINE and left out, so the
            // shell still starts without it.
            Class<?> c = Class.forName(className);
            if (subType == null) {
                addForAllStmtsListener((Class<? extends CommandListener>) c);
            } else {
                addListener(subType, (Class<? extends CommandListener>) c);
            }
        } catch (ClassNotFoundException | LinkageError | ClassCastException e) {
            LOGGER.log(Level.FINE, "Built-in command not available: " + className, e);
        }
    }

    /** Registers a listener that is offered every statement. A class is registered once. */
    public static synchronized void addForAllStmtsListener(Class<? extends CommandListener> listener) {
        // A duplicate class is ignored. A class is added only if its instance can be built, so one
        // without a usable no-argument constructor is never offered.
        if (listener == null || forAllStmts.contains(listener)) {
            return;
        }
        if (instantiate(listener) != null) {
            forAllStmts.add(listener);
        }
    }

    /** Registers a listener that is offered only statements of the given sub type. */
    public static synchronized void addListener(SQLCommand.StmtSubType subType,
            Class<? extends CommandListener> listener) {
        if (listener == null || subType == null) {
            return;
        }
        List<Class<? extends CommandListener>> list = bySubType.computeIfAbsent(subType, k -> new ArrayList<>());
        if (!list.contains(listener) && instantiate(listener) != null) {
            list.add(listener);
        }
    }

    public static synchronized void removeListener(Class<? extends CommandListener> listener) {
        forAllStmts.remove(listener);
        for (List<Class<? extends CommandListener>> l : bySubType.values()) {
            l.remove(listener);
        }
        // Dropping the instance means a later registration builds a new one, losing any state the
        // old one held.
        instances.remove(listener);
    }

    private static CommandListener instantiate(Class<? extends CommandListener> c) {
        CommandListener l = instances.get(c);
        if (l == null) {
            try {
                l = c.getDeclaredConstructor().newInstance();
                instances.put(c, l);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.log(Level.WARNING, "Cannot create command listener " + c.getName(), e);
                return null;
            }
        }
        return l;
    }

    /** The instance registered for a listener class, or null. */
    public static synchronized <T extends CommandListener> T getListener(Class<T> c) {
        // Gives null when the class is not registered. Only the exact registered class is found,
        // not a subclass.
        return c.cast(instances.get(c));
    }

    /**
     * The listeners to offer a statement to, in order: those registered for its sub type, then
     * those registered for all statements.
     */
    public static synchronized List<CommandListener> getListeners(ISQLCommand cmd) {
        // The result is a new list. The fire methods are not synchronized and iterate this copy,
        // so listeners can register or remove others while a statement is being fired.
        List<CommandListener> ret = new ArrayList<>();
        if (cmd != null && cmd.getStmtSubType() != null) {
            List<Class<? extends CommandListener>> l = bySubType.get(cmd.getStmtSubType());
            if (l != null) {
                for (Class<? extends CommandListener> c : l) {
                    // Sub-type listeners come before the ones that see every statement.
                    ret.add(instances.get(c));
                }
            }
        }
        for (Class<? extends CommandListener> c : forAllStmts) {
            ret.add(instances.get(c));
        }
        return ret;
    }

    /** Every registered listener, once each, in registration order. */
    public static synchronized List<CommandListener> getAllListeners() {
        return new ArrayList<>(instances.values());
    }

    /** Every registered listener that has a help page. */
    public static synchronized List<IHelp> getCommandsWithHelp() {
        List<IHelp> ret = new ArrayList<>();
        for (CommandListener l : instances.values()) {
            if (l instanceof IHelp) {
                ret.add((IHelp) l);
            }
        }
        return ret;
    }

    public static void fireBeginScript(Connection conn, ScriptRunnerContext ctx) {
        for (CommandListener l : getAllListeners()) {
            try {
                l.beginScript(conn, ctx);
            } catch (RuntimeException e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }
        }
    }

    public static void fireEndScript(Connection conn, ScriptRunnerContext ctx) {
        for (CommandListener l : getAllListeners()) {
            try {
                l.endScript(conn, ctx);
            } catch (RuntimeException e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }
        }
    }

    public static void fireBeginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        for (CommandListener l : getListeners(cmd)) {
            try {
                l.beginEvent(conn, ctx, cmd);
            } catch (RuntimeException e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }
        }
    }

    /**
     * Offers the statement to each listener in turn.
     *
     * @return the listener that handled it, or null when none did
     */
    public static CommandListener fireListeners(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        for (CommandListener l : getListeners(cmd)) {
            // ctx is non-null in this branch, because isRestricted returns false for a null
            // context.
            if (isRestricted(l, ctx)) {
                // a restricted command is not run; its own word gets the restriction message
                if (l instanceof IHelp && CommandListener.matches(((IHelp) l).getCommand(), cmd.getSql())) {
                    String msg = ScriptRunnerDbArb.format("RESTRICTED_COMMAND", cmd.getSQLOrig());
                    ctx.putProperty(ScriptRunnerContext.IS_RESTRICTED, Boolean.TRUE);
                    ctx.putProperty(ScriptRunnerContext.RESTRICTED_MSG, msg);
                    ctx.writeln(msg);
                    return l;
                }
                continue;
            }
            // Unlike the other fire methods, exceptions thrown here are not caught; they reach the
            // caller, and the remaining listeners are not offered the statement.
            if (l.handleEvent(conn, ctx, cmd)) {
                return l;
            }
        }
        return null;
    }

    /** True when the listener's {@link Restricted} level is refused at the context's level. */
    public static boolean isRestricted(CommandListener l, ScriptRunnerContext ctx) {
        Restricted r = l.getClass().getAnnotation(Restricted.class);
        // No annotation, no context, or no restriction level means the listener is not restricted.
        return r != null && ctx != null && ctx.getRestrictedLevel() != null
                && ctx.getRestrictedLevel().isRestricted(r.level());
    }

    public static void fireEndEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        for (CommandListener l : getListeners(cmd)) {
            try {
                l.endEvent(conn, ctx, cmd);
            } catch (RuntimeException e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }
        }
    }
}
