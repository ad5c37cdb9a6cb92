package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Parser;
import oracle.dbtools.raptor.query.Query;

/**
 * Runs an alias: a statement whose first word is the name of an alias (and that no other command
 * took) runs the alias's query, statement by statement, as if typed. The words after the name fill
 * the query's binds in order ({@code emp 10} binds :dept of {@code select * from emp where deptno =
 * :dept} to '10'); missing ones are bound to NULL when the alias was made with -nulldefaults, and
 * are otherwise left to the session's bind variables. For a host command alias the words replace
 * its {@code ${name}} binds in the text.
 */
public class AliasRunner extends CommandListener {

    /** Names of the aliases being run, so that an alias calling itself stops. */
    private final Set<String> running = new HashSet<>();

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Only statements of unknown subtype are treated as aliases, so a command that some type
        // already matched never does.
        if (cmd.getStmtSubType() != SQLCommand.StmtSubType.G_S_UNKNOWN || cmd.getSql() == null) {
            return false;
        }
        // Continuation characters are removed first so that a line split over several lines gives
        // the same words.
        String[] words = ScriptParser.getTokens(ScriptUtils.checkforContinuationChars(cmd.getSql()).trim());
        if (words.length == 0) {
            return false;
        }
        Alias alias = Aliases.getInstance().get(words[0]);
        if (alias == null || alias.getQueries() == null) {
            return false;
        }
        Query query = query(alias, conn);
        if (query == null || query.getSql() == null) {
            return false;
        }
        // The name is upper-cased so the loop check treats emp and EMP as one alias.
        String key = alias.getName().toUpperCase(Locale.ROOT);
        // The name stays in the set until the run below finishes, so an alias that runs itself
        // meets it and stops.
        if (!running.add(key)) {
            ctx.writeln(Messages.format("AliasRunner.loop", alias.getName())); //$NON-NLS-1$
            return true;
        }
        List<String> args = new ArrayList<>();
        for (int i = 1; i < words.length; i++) {
            args.add(unquote(words[i]));
        }
        // Maps each bind name to the session variable it replaced, or to null when there was none.
        Map<String, Bind> saved = new HashMap<>();
        try {
            String text = query.getSql();
            if (Alias.isHostCommand(text)) {
                text = fillHostBinds(text, query, args);
            } else {
                bind(ctx, alias, query, args, saved);
            }
            run(conn, ctx, text);
        } finally {
            // the session's own bind variables come back
            Map<String, Bind> vars = ctx.getVarMap();
            for (Map.Entry<String, Bind> e : saved.entrySet()) {
                if (e.getValue() == null) {
                    vars.remove(e.getKey());
                } else {
                    vars.put(e.getKey(), e.getValue());
                }
            }
            running.remove(key);
        }
        return true;
    }

    /** The query variant for the connection's database, as ALIAS DETAILS shows it. */
    private static Query query(Alias alias, Connection conn) {
        if (conn != null) {
            try {
                // Any failure to identify the database falls back to the variant for MINVERSION.
                return alias.getQueries().getQuery(DefaultConnectionIdentifier.createIdentifier(conn));
            } catch (RuntimeException e) {
                // no version known: the variant for the lowest one below
            }
        }
        return alias.getQueries().getQuery(new Version(Alias.MINVERSION));
    }

    /** Sets the query's binds from the arguments, keeping the session's variables in saved. */
    private static void bind(ScriptRunnerContext ctx, Alias alias, Query query, List<String> args,
            Map<String, Bind> saved) {
        List<Bind> binds = query.getBinds();
        if (binds == null || binds.isEmpty()) {
            // Without binds parsed for the query, they are read from its text.
            binds = Parser.getInstance().getBinds(query.getSql(), false);
        }
        Map<String, Bind> vars = ctx.getVarMap();
        int i = 0;
        for (Bind b : binds) {
            // This marker bind is skipped without using up an argument.
            if ("SPECIALBINDFORALIASNULLS".equalsIgnoreCase(b.getName())) { //$NON-NLS-1$
                continue;
            }
            String value;
            if (i < args.size()) {
                value = args.get(i);
            } else if (b.getValue() != null && !b.getValue().isEmpty()) {
                value = b.getValue();
            } else if (alias.isNullDefaults()) {
                value = null;
            } else {
                // The session variable stays in use, but the argument position still moves on, so
                // the third word always fills the third bind.
                i++;
                continue;
            }
            i++;
            String name = b.getName().toUpperCase(Locale.ROOT);
            // Only the first saved value counts, so a bind that appears twice still gets the
            // session's own variable back.
            if (!saved.containsKey(name)) {
                saved.put(name, vars.get(name));
            }
            // Every argument is bound as VARCHAR2 text.
            vars.put(name, new Bind(name, "VARCHAR2", "no_prompt", value, "", Bind.Mode.UNKNOWN)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    private static String fillHostBinds(String text, Query query, List<String> args) {
        List<Bind> binds = query.getHostBinds();
        if (binds == null || binds.isEmpty()) {
            binds = Parser.getInstance().getHostBinds(text, false);
        }
        int i = 0;
        for (Bind b : binds) {
            // Missing arguments become empty text: "ls ${dir}" with no words runs "ls ".
            String value = i < args.size() ? args.get(i) : ""; //$NON-NLS-1$
            i++;
            text = text.replace("${" + b.getName() + "}", value); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return text;
    }

    /** Runs each statement of the text, on the statement's connection and in the session's context. */
    private static void run(Connection conn, ScriptRunnerContext ctx, String text) {
        ScriptExecutor executor = new ScriptExecutor(conn);
        executor.setScriptRunnerContext(ctx);
        ScriptParser parser = new ScriptParser(text);
        parser.setScriptRunnerContext(ctx);
        try {
            ISQLCommand next;
            // Stops as soon as a statement exits the script, and leaves the rest unrun.
            while ((next = parser.next()) != null && !ctx.getExited()) {
                executor.runCommand(next);
            }
        } catch (IOException e) {
            ctx.writeln(e.getMessage());
        }
    }

    private static String unquote(String s) {
        // Quotes are removed only when the same kind starts and ends the word.
        if (s.length() >= 2 && ((s.startsWith("'") && s.endsWith("'")) || (s.startsWith("\"") && s.endsWith("\"")))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
