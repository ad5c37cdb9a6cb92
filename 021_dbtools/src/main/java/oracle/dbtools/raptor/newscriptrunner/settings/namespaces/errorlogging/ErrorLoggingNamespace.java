/*
 * Parses SET ERRORLOGGING ON or OFF with optional TABLE, IDENTIFIER and TRUNCATE clauses into
 * setting assignments, renders the current state for SHOW and STORE, and runs database work when
 * the enabled or truncate setting is set. Each clause binding turns its tokens into path/value
 * assignments, and ErrorLoggingBinding merges them into one list. ErrorLoggingSetSyntax then
 * checks that list and, for OFF, adds reset assignments. The runtime handlers share state through
 * the Settings service: applyEnabled finds or creates the log table and records the resolved
 * schema, which truncate later reads to qualify the table.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.errorlogging;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.dbtools.db.DBUtil;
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
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Grammar;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.SeqBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Settings namespace for {@code errorlogging}. Declares the settings under
 * {@code errorlogging.*}, the custom {@code SET}/{@code SHOW}/{@code STORE} handling, and the
 * runtime handlers that check the logging table on {@code ON} and truncate it on
 * {@code TRUNCATE}.
 */
public final class ErrorLoggingNamespace implements Settings.Feature {
    static final String NAMESPACE = "errorlogging";
    /**
     * Table used when none is given and restored on OFF; applyEnabled creates a missing table only
     * under this name.
     */
    static final String DEFAULT_TABLE = "SPERRORLOG";
    static final SettingPath ENABLED_PATH = SettingPath.of("errorlogging.enabled");
    static final SettingPath TABLE_PATH = SettingPath.of("errorlogging.table");
    static final SettingPath SCHEMA_PATH = SettingPath.of("errorlogging.schema");
    static final SettingPath DISPLAY_TABLE_PATH = SettingPath.of("errorlogging.display_table");
    static final SettingPath IDENTIFIER_PATH = SettingPath.of("errorlogging.identifier");
    /**
     * Built from two segments rather than one dotted string; it is matched with equals against
     * assignment paths in onMatch and in ErrorLoggingBinding.
     */
    static final SettingPath TRUNCATE_PATH = SettingPath.of("errorlogging", "truncate");

    /**
     * Defaults to false; its handler applyEnabled does database work only when the new value is
     * TRUE.
     */
    private static final Option<Boolean> ENABLED = Factory
            .option(IdValue.ENABLED)
            .dataType(Boolean.class)
            .defaultValue(false)
            .capability(SetCapability.<Boolean>builder()
                    .handler(ErrorLoggingRuntime::applyEnabled)
                    .build())
            .build();

    private static final Option<String> TABLE = Factory
            .option(IdValue.TABLE)
            .dataType(String.class)
            .defaultValue(DEFAULT_TABLE)
            .capability(SetCapability.<String>getDefault())
            .build();

    /**
     * No default, so null means the connection's current schema: applyEnabled and truncate both
     * fall back to Connection.getSchema().
     */
    private static final Option<String> SCHEMA = Factory
            .option(IdValue.SCHEMA)
            .dataType(String.class)
            .capability(SetCapability.<String>getDefault())
            .build();

    /**
     * Holds the TABLE clause text exactly as typed, possibly schema-qualified; SHOW and STORE
     * prefer it over TABLE.
     */
    private static final Option<String> DISPLAY_TABLE = Factory
            .option(IdValue.DISPLAY_TABLE)
            .dataType(String.class)
            .capability(SetCapability.<String>getDefault())
            .build();

    /**
     * Stays null until an IDENTIFIER clause sets it, and SHOW and STORE leave out the IDENTIFIER
     * part while it is null.
     */
    private static final Option<String> IDENTIFIER = Factory
            .option(IdValue.IDENTIFIER)
            .dataType(String.class)
            .capability(SetCapability.<String>getDefault())
            .build();

    /**
     * Works as a one-shot trigger: truncate empties the table and then sets this back to false.
     */
    private static final Option<Boolean> TRUNCATE = Factory
            .option(IdValue.TRUNCATE)
            .dataType(Boolean.class)
            .defaultValue(false)
            .capability(SetCapability.<Boolean>builder()
                    .handler(ErrorLoggingRuntime::truncate)
                    .build())
            .build();

    private static final Type TYPE = Factory
            .type(IdValue.ERRORLOGGING)
            .name("errorl'ogging")
            .add(ENABLED)
            .add(TABLE)
            .add(SCHEMA)
            .add(DISPLAY_TABLE)
            .add(IDENTIFIER)
            .add(TRUNCATE)
            .build();

    @Override
    public void configure(Settings.Builder builder) {
        // Registers the namespace with the custom SET grammar, SHOW text and STORE command defined
        // below.
        builder.addNamespace(Namespace
                .builder(TYPE)
                .customSetSyntax(new ErrorLoggingSetSyntax())
                .customShowCapability(new ErrorLoggingShowCapability())
                .customStoreCapability(new ErrorLoggingStoreCapability())
                .helpContainerFor(this)
                .build());
    }

    private enum IdValue implements Id {
        ERRORLOGGING,
        ENABLED,
        TABLE,
        SCHEMA,
        DISPLAY_TABLE,
        IDENTIFIER,
        TRUNCATE
    }

    /**
     * TableBinding receives the matched nodes, where index 1 is the table variable.
     */
    private static final SeqBuilder TABLE_CLAUSE = Factory.seq(
            new TableBinding(), Factory.word("TABLE"), Factory.var("table"));

    private static final SeqBuilder IDENTIFIER_CLAUSE = Factory.seq(
            new IdentifierBinding(), Factory.word("IDENTIFIER"), Factory.var("identifier"));

    private static final SeqBuilder TRUNCATE_CLAUSE = Factory.seq(
            new TruncateBinding(), Factory.word("TRUNCATE"));

    /**
     * ON or OFF, followed by any number of clauses in any order, repeats allowed; for example "ON
     * TABLE HR.LOG IDENTIFIER run1 TRUNCATE".
     */
    private static final Grammar<List<NamespaceCustomSetSyntax.SettingAssignment>> SET_SYNTAX_GRAMMAR =
            Factory.<List<NamespaceCustomSetSyntax.SettingAssignment>>grammar()
                    .dataType(List.class)
                    .required()
                    .add(Factory.rule(IdValue.ERRORLOGGING).eq(Factory.seq(
                            new ErrorLoggingBinding(),
                            Factory.choice(Factory.word("ON"), Factory.word("OFF")),
                            Factory.star(Factory.choice(TABLE_CLAUSE, IDENTIFIER_CLAUSE, TRUNCATE_CLAUSE)))))
                    .build();

    private static final class ErrorLoggingSetSyntax
            extends NamespaceSyntaxCodec {
        private ErrorLoggingSetSyntax() {
            super(SET_SYNTAX_GRAMMAR);
        }

        /**
         * Validates the merged assignment list and, for OFF, extends it with resets before
         * reporting how many tokens were consumed.
         */
        @Override
        protected NamespaceCustomSetSyntax.ParseOutcome onMatch(
                List<NamespaceCustomSetSyntax.SettingAssignment> value,
                int consumed, ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
            // enabled is true only when an ENABLED assignment holds Boolean.TRUE, which
            // ErrorLoggingBinding sets for ON.
            boolean enabled = hasAssignment(value, ENABLED_PATH, Boolean.TRUE);
            boolean hasTable = hasAssignment(value, TABLE_PATH);
            boolean hasIdentifier = hasAssignment(value, IDENTIFIER_PATH);
            boolean hasTruncate = hasAssignment(value, TRUNCATE_PATH);
            // OFF takes no clauses, so "OFF TABLE X" yields the INVALID_OFF message instead of a
            // match.
            if (!enabled && (hasTable || hasIdentifier || hasTruncate)) {
                return NamespaceCustomSetSyntax.ParseOutcome.invalid(
                        Messages.getString(Messages.INVALID_OFF));
            }
            // For OFF the list holds only ENABLED=false here, so the reset list is TABLE back to
            // DEFAULT_TABLE, schema, display table and identifier to null, then ENABLED=false.
            if (!enabled) {
                List<NamespaceCustomSetSyntax.SettingAssignment> resetAssignments = new ArrayList<>();
                resetAssignments.add(new NamespaceCustomSetSyntax.SettingAssignment(TABLE_PATH, DEFAULT_TABLE));
                resetAssignments.add(new NamespaceCustomSetSyntax.SettingAssignment(SCHEMA_PATH, null));
                resetAssignments.add(new NamespaceCustomSetSyntax.SettingAssignment(
                        DISPLAY_TABLE_PATH, null));
                resetAssignments.add(new NamespaceCustomSetSyntax.SettingAssignment(IDENTIFIER_PATH, null));
                resetAssignments.addAll(value);
                value = resetAssignments;
            }
            return NamespaceCustomSetSyntax.ParseOutcome.matched(consumed, value);
        }

        /**
         * Picks the error message by whether the partial parse already reached ON; anything else,
         * including OFF, gets INVALID_OFF.
         */
        @Override
        protected NamespaceCustomSetSyntax.ParseOutcome onInvalidBoundary(
                List<NamespaceCustomSetSyntax.SettingAssignment> partial, String boundaryError,
                ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
            boolean enabled = hasAssignment(partial, ENABLED_PATH, Boolean.TRUE);
            return NamespaceCustomSetSyntax.ParseOutcome.invalid(
                    Messages.getString(enabled ? Messages.INVALID_ON : Messages.INVALID_OFF));
        }

        private static boolean hasAssignment(List<NamespaceCustomSetSyntax.SettingAssignment> assignments,
                SettingPath path) {
            return assignments.stream().anyMatch(a -> path.equals(a.getPath()));
        }

        /**
         * expected.equals is called on expected, so it must not be null; the callers pass
         * Boolean.TRUE.
         */
        private static boolean hasAssignment(List<NamespaceCustomSetSyntax.SettingAssignment> assignments,
                SettingPath path, Object expected) {
            return assignments.stream()
                    .anyMatch(a -> path.equals(a.getPath()) && expected.equals(a.getValue()));
        }
    }

    /**
     * Node 0 is the ON or OFF word and node 1 is the star result: one assignment list for each
     * clause matched.
     */
    private static final class ErrorLoggingBinding
            implements Transformer<List<Node>, List<NamespaceCustomSetSyntax.SettingAssignment>> {
        @Override
        public List<NamespaceCustomSetSyntax.SettingAssignment> transform(List<Node> value,
                TransformContext context, Environment env) {
            // Any word other than ON, matched case-insensitively, means disabled.
            boolean enabled = "ON".equalsIgnoreCase(value.get(0).getRawValue());
            @SuppressWarnings("unchecked")
            List<List<NamespaceCustomSetSyntax.SettingAssignment>> clauses =
                    (List<List<NamespaceCustomSetSyntax.SettingAssignment>>) value.get(1).getValue();
            // TRUNCATE assignments go after ENABLED, the rest before it; for example "ON TRUNCATE
            // TABLE T" yields TABLE, SCHEMA, DISPLAY_TABLE, ENABLED=true, TRUNCATE=true. Both
            // handlers read TABLE_PATH and SCHEMA_PATH from Settings.
            List<NamespaceCustomSetSyntax.SettingAssignment> assignments = clauses.stream()
                    .flatMap(List::stream)
                    .filter(assignment -> !TRUNCATE_PATH.equals(assignment.getPath()))
                    .collect(Collectors.toCollection(ArrayList::new));
            assignments.add(new NamespaceCustomSetSyntax.SettingAssignment(ENABLED_PATH, enabled));
            clauses.stream()
                    .flatMap(List::stream)
                    .filter(assignment -> TRUNCATE_PATH.equals(assignment.getPath()))
                    .forEach(assignments::add);
            return assignments;
        }
    }

    /**
     * Splits the table text at its first dot: "HR.ERRLOG" gives schema HR, table ERRLOG and
     * display "HR.ERRLOG"; "ERRLOG" gives a null schema; "A.B.C" gives schema A and table "B.C".
     */
    private static final class TableBinding
            implements Transformer<List<Node>, List<NamespaceCustomSetSyntax.SettingAssignment>> {
        @Override
        public List<NamespaceCustomSetSyntax.SettingAssignment> transform(List<Node> value,
                TransformContext context, Environment env) {
            String table = value.get(1).getRawValue();
            int dot = table.indexOf('.');
            String schema = dot < 0 ? null : table.substring(0, dot);
            String tableName = dot < 0 ? table : table.substring(dot + 1);
            // SCHEMA is always assigned, even as null, so an unqualified TABLE clause replaces a
            // schema set earlier.
            return List.of(
                    new NamespaceCustomSetSyntax.SettingAssignment(TABLE_PATH, tableName),
                    new NamespaceCustomSetSyntax.SettingAssignment(SCHEMA_PATH, schema),
                    new NamespaceCustomSetSyntax.SettingAssignment(DISPLAY_TABLE_PATH, table));
        }
    }

    private static final class IdentifierBinding
            implements Transformer<List<Node>, List<NamespaceCustomSetSyntax.SettingAssignment>> {
        @Override
        public List<NamespaceCustomSetSyntax.SettingAssignment> transform(List<Node> value,
                TransformContext context, Environment env) {
            return List.of(new NamespaceCustomSetSyntax.SettingAssignment(IDENTIFIER_PATH,
                    value.get(1).getRawValue()));
        }
    }

    /**
     * The clause has no value, so the binding emits a constant TRUE for the truncate handler.
     */
    private static final class TruncateBinding
            implements Transformer<List<Node>, List<NamespaceCustomSetSyntax.SettingAssignment>> {
        @Override
        public List<NamespaceCustomSetSyntax.SettingAssignment> transform(List<Node> value,
                TransformContext context, Environment env) {
            return List.of(new NamespaceCustomSetSyntax.SettingAssignment(TRUNCATE_PATH, Boolean.TRUE));
        }
    }

    private static final class ErrorLoggingShowCapability implements NamespaceCustomShowCapability {
        @Override
        public Optional<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace) {
            // Boolean.TRUE.equals also treats a null setting as OFF.
            boolean enabled = Boolean.TRUE.equals(settings.getSettingValue(ENABLED_PATH));
            if (!enabled) {
                return Optional.of("errorlogging is OFF");
            }
            String table = (String) settings.getSettingValue(TABLE_PATH);
            String displayTable = (String) settings.getSettingValue(DISPLAY_TABLE_PATH);
            String schema = (String) settings.getSettingValue(SCHEMA_PATH);
            // The display text is used as typed; otherwise the schema is shown only when it
            // differs from the connection's schema, compared case-insensitively. With schema HR, a
            // connection in HR shows SPERRORLOG and one in SCOTT shows HR.SPERRORLOG.
            if (displayTable != null) {
                table = displayTable;
            } else if (schema != null) {
                boolean currentSchema = false;
                try {
                    // With no connection, or when the lookup throws, currentSchema stays false and
                    // the name is shown qualified.
                    currentSchema = ctx.getCurrentConnection() != null
                            && schema.equalsIgnoreCase(ctx.getCurrentConnection().getSchema());
                } catch (SQLException ignored) {
                    // Treat schema metadata lookup failures as non-current schema display.
                }
                if (!currentSchema) {
                    table = schema + "." + table;
                }
            }
            String identifier = (String) settings.getSettingValue(IDENTIFIER_PATH);
            String show = "errorlogging is ON TABLE " + table;
            if (identifier != null) {
                show = show + " IDENTIFIER " + identifier;
            }
            return Optional.of(show);
        }
    }

    /**
     * Writes one SET command that rebuilds the state. It uses the display text so a typed schema
     * prefix is kept, and it never includes TRUNCATE.
     */
    private static final class ErrorLoggingStoreCapability implements NamespaceCustomStoreCapability {
        @Override
        public List<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace) {
            if (!Boolean.TRUE.equals(settings.getSettingValue(ENABLED_PATH))) {
                return List.of("set errorlogging off");
            }
            String table = (String) settings.getSettingValue(DISPLAY_TABLE_PATH);
            if (table == null) {
                table = (String) settings.getSettingValue(TABLE_PATH);
            }
            StringBuilder statement = new StringBuilder("set errorlogging on table ").append(table);
            String identifier = (String) settings.getSettingValue(IDENTIFIER_PATH);
            if (identifier != null) {
                statement.append(" identifier ").append(identifier);
            }
            return List.of(statement.toString());
        }
    }

    static final class ErrorLoggingRuntime {
        /**
         * Both lookups match owner and name case-insensitively through bind variables, so the same
         * map serves both queries.
         */
        private static final String TABLE_EXISTS =
                "SELECT TABLE_NAME FROM ALL_TABLES WHERE UPPER(OWNER)=UPPER(:OWNER) AND UPPER(TABLE_NAME)=UPPER(:TABLENAME)";
        private static final String VIEW_EXISTS =
                "SELECT VIEW_NAME FROM ALL_VIEWS WHERE UPPER(OWNER)=UPPER(:OWNER) AND UPPER(VIEW_NAME)=UPPER(:VIEWNAME)";
        /**
         * The table name is unqualified, so it is created in the connection's own schema, which is
         * why applyEnabled checks the schema first.
         */
        private static final String CREATE_TABLE =
                "CREATE TABLE SPERRORLOG (\"USERNAME\" VARCHAR2(256),"
                        + "\"TIMESTAMP\" TIMESTAMP (6),"
                        + "\"SCRIPT\" CLOB, \"IDENTIFIER\" VARCHAR2(256),"
                        + "\"MESSAGE\" CLOB, \"STATEMENT\" CLOB)";

        /**
         * Turning logging off needs no database work and reports success at once.
         */
        static boolean applyEnabled(SettingsContext context, SettingPath path, Object value) {
            ScriptRunnerContext ctx = context.getScriptRunnerContext();
            if (!Boolean.TRUE.equals(value)) {
                return true;
            }
            Connection connection = ctx.getCurrentConnection();
            // Compares the connection's runtime class name with a fixed name, so each failure case
            // prints its own message.
            if (connection == null || isNucleo(connection)) {
                ctx.writeln(connection == null ? Messages.getString(Messages.NOT_CONNECTED)
                        : Messages.getString(Messages.NUCLEO_UNSUPPORTED));
                return false;
            }
            try {
                Settings settings = ctx.getService(Settings.class);
                String table = (String) settings.getSettingValue(TABLE_PATH);
                String schema = (String) settings.getSettingValue(SCHEMA_PATH);
                // With no schema set, both the lookup and the stored setting use the connection's
                // current schema.
                if (schema == null) {
                    schema = connection.getSchema();
                }
                Map<String, String> binds = new HashMap<>();
                binds.put("OWNER", schema);
                binds.put("TABLENAME", table);
                binds.put("VIEWNAME", table);
                DBUtil dbUtil = DBUtil.getInstance(connection);
                // A table is looked up first, then a view of the same name; a null result counts
                // as not found.
                String found = dbUtil.executeReturnOneCol(TABLE_EXISTS, binds);
                if (found == null) {
                    found = dbUtil.executeReturnOneCol(VIEW_EXISTS, binds);
                }
                // Only the default name in the current schema is created: a missing MYLOG, or
                // SPERRORLOG under another owner, leads to TABLE_UNAVAILABLE.
                if (found == null && table.equalsIgnoreCase(DEFAULT_TABLE)
                        && schema.equalsIgnoreCase(connection.getSchema())) {
                    dbUtil.execute(CREATE_TABLE);
                    // DBUtil.execute reports a failure through getLastException rather than by
                    // throwing, so it is checked here.
                    if (dbUtil.getLastException() != null) {
                        ctx.writeln(Messages.getString(Messages.TABLE_UNAVAILABLE));
                        return false;
                    }
                    found = DEFAULT_TABLE;
                }
                if (found == null) {
                    ctx.writeln(Messages.getString(Messages.TABLE_UNAVAILABLE));
                    return false;
                }
                // Keeps the resolved schema so SHOW and truncate use it even if the connection's
                // schema changes later.
                settings.setValue(SCHEMA_PATH, schema);
                return true;
            } catch (SQLException e) {
                ctx.writeln(Messages.getString(Messages.TABLE_UNAVAILABLE));
                return false;
            }
        }

        /**
         * Empties the log table named by the current TABLE and SCHEMA settings when the TRUNCATE
         * flag is set to true.
         */
        static boolean truncate(SettingsContext context, SettingPath path, Object value) {
            if (!Boolean.TRUE.equals(value)) {
                return true;
            }
            ScriptRunnerContext ctx = context.getScriptRunnerContext();
            Settings settings = ctx.getService(Settings.class);
            String table = (String) settings.getSettingValue(TABLE_PATH);
            String schema = (String) settings.getSettingValue(SCHEMA_PATH);
            if (schema == null) {
                try {
                    schema = ctx.getCurrentConnection().getSchema();
                } catch (SQLException e) {
                    ctx.writeln(Messages.getString(Messages.TABLE_UNAVAILABLE));
                    return false;
                }
            }
            try (Statement statement = ctx.getCurrentConnection().createStatement()) {
                // With alwaysQuote false, JDBC leaves plain identifiers as they are and quotes the
                // rest, so a name like my log becomes "my log".
                String qualifiedTable = statement.enquoteIdentifier(schema, false) + "."
                        + statement.enquoteIdentifier(table, false);
                DBUtil dbUtil = DBUtil.getInstance(ctx.getCurrentConnection());
                dbUtil.execute("TRUNCATE TABLE " + qualifiedTable);
                // A failed TRUNCATE leaves the flag set and prints TABLE_UNAVAILABLE.
                if (dbUtil.getLastException() != null) {
                    ctx.writeln(Messages.getString(Messages.TABLE_UNAVAILABLE));
                    return false;
                }
                // Clearing the flag keeps a later read of the setting from reporting a truncate
                // that has already run.
                settings.setValue(TRUNCATE_PATH, false);
                return true;
            } catch (SQLException e) {
                ctx.writeln(Messages.getString(Messages.TABLE_UNAVAILABLE));
                return false;
            }
        }

        /**
         * Checks by class name string, so no direct reference to that driver class is needed.
         */
        private static boolean isNucleo(Connection connection) {
            return connection.getClass().getName()
                    .equals("oracle.nucleo.jdbc.impl.NucleoConnectionImpl");
        }
    }
}
