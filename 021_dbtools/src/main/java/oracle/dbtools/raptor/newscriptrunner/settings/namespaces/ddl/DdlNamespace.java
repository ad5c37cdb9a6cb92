/*
 * Registers a "ddl" settings namespace whose options mirror DBMS_METADATA session transform
 * parameters, and provides static helpers that read, set and reset those parameters for a script
 * runner session. Each option is built through Factory with a default, a completer, a value
 * transformer and a set capability whose handler runs a PL/SQL block on the session connection,
 * binding OPTION to the last path segment and VALUE to the value, both uppercased. Setting a value
 * by name first validates and normalizes it, stores it in Settings, then calls
 * SettingReplaySupport.applyCurrentValue; a false result puts the previous value back.
 * getDDLParameters merges stored values with version-dependent defaults, and resetDDLParameters
 * stores and replays each option's default. configure must have registered the namespace before
 * resetDDLParameters runs, since that method throws when the namespace is absent.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.ddl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingReplaySupport;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.Capability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.ShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.completer.OnOffCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;

/**
 * Acts as a Settings.Feature; its only instance work is configure, and everything else is static
 * and keyed by the namespace name and the parameter constants below.
 */
public class DdlNamespace implements oracle.dbtools.raptor.newscriptrunner.settings.Settings.Feature {


    /**
     * Namespace name used as the first segment of every SettingPath built here and for every
     * getNamespace lookup.
     */
    public static final String DDL_PARMS = "ddl";

    /**
     * Parameter names in uppercase; they match the SET_DDL_PARAMS names and are the keys of
     * getDefaultMap, and validation compares uppercased user input against them.
     */
    public static final String PRETTY = "PRETTY";
    public static final String SQLTERMINATOR = "SQLTERMINATOR";
    public static final String CONSTRAINTS = "CONSTRAINTS";
    public static final String REF_CONSTRAINTS = "REF_CONSTRAINTS";
    public static final String CONSTRAINTS_AS_ALTER = "CONSTRAINTS_AS_ALTER";
    public static final String OID = "OID";
    public static final String SIZE_BYTE_KEYWORD = "SIZE_BYTE_KEYWORD";
    public static final String PARTITIONING = "PARTITIONING";
    public static final String SEGMENT_ATTRIBUTES = "SEGMENT_ATTRIBUTES";
    public static final String STORAGE = "STORAGE";
    public static final String TABLESPACE = "TABLESPACE";
    public static final String SPECIFICATION = "SPECIFICATION";
    public static final String BODY = "BODY";
    public static final String FORCE = "FORCE";
    public static final String INSERT = "INSERT";
    public static final String INHERIT = "INHERIT";
    public static final String RESET = "RESET";
    public static final String COLLATION_CLAUSE = "COLLATION_CLAUSE";
    public static final String EMIT_SCHEMA = "EMIT_SCHEMA";

    public static final String DEFAULT = "DEFAULT";


    /**
     * Mutable name/value pair; validateParamAndOption rewrites both fields in place to their
     * canonical uppercase forms, so every step after validation works on the normalized values.
     */
    private static class Parameter {
        String parm = null;
        String value = null;

        public Parameter() {

        }

        public Parameter(String parm, String value) {
            this.parm = parm;
            this.value = value;
        }

        public String getParm() {
            return parm;
        }

        public String getValue() {
            return value;
        }

        public void setParm(String parm) {
            this.parm = parm;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Values accepted for COLLATION_CLAUSE; NEVER is both the option default and the
     * version-dependent default in getDefaultMap.
     */
    public enum SET_COLLATION_OPTIONS {

        NEVER, ALWAYS, NON_DEFAULT;
    }

    /**
     * Accepted boolean spellings; validation folds TRUE into ON and FALSE into OFF before anything
     * is stored.
     */
    public enum SET_DDL_OPTIONS {

        ON, OFF, TRUE, FALSE;
    }

    /**
     * Ids handed to Factory: DDL names the type built in configure, and each other constant names
     * one option whose name equals the matching string constant.
     */
    public enum SET_DDL_PARAMS implements Id {
        DDL,
        PRETTY,
        SQLTERMINATOR,
        CONSTRAINTS,
        REF_CONSTRAINTS, CONSTRAINTS_AS_ALTER,
        OID,
        SIZE_BYTE_KEYWORD,
        PARTITIONING,
        SEGMENT_ATTRIBUTES,
        STORAGE,
        TABLESPACE,
        SPECIFICATION,
        BODY,
        FORCE,
        INSERT,
        INHERIT,
        RESET,
        COLLATION_CLAUSE,
        EMIT_SCHEMA
    }

    /**
     * Checked with contains against the uppercased value, so "non_default" is accepted as
     * NON_DEFAULT; the double-brace initializer is an anonymous subclass, hence the
     * serialVersionUID.
     */
    final static ArrayList<String> ddlCollateOptions = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add(SET_COLLATION_OPTIONS.NEVER.name());
            add(SET_COLLATION_OPTIONS.ALWAYS.name());
            add(SET_COLLATION_OPTIONS.NON_DEFAULT.name());
        }
    };

    /**
     * All four boolean spellings, matched against the uppercased value during validation.
     */
    final static ArrayList<String> ddlBooleanOptions = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add(SET_DDL_OPTIONS.ON.name());
            add(SET_DDL_OPTIONS.OFF.name());
            add(SET_DDL_OPTIONS.TRUE.name());
            add(SET_DDL_OPTIONS.FALSE.name());
        }
    };


    /**
     * The local ifelse function returns false only for the exact string 'OFF' and true for
     * anything else, so VALUE 'ON' gives true and an unrecognized string would also give true;
     * :OPTION and :VALUE are bound by name from the handler's map.
     */
    final static String SET_BOOL_DDL = "declare \n FUNCTION ifelse (bool_in IN varchar2) \n  "
            + " RETURN boolean \n IS \n BEGIN \n  " +
            " IF bool_in = 'OFF' \n" +
            "   THEN \n   " +
            "  RETURN false; \n " +
            " ELSE \n     RETURN true; \n  " +
            "END IF;\n  " +
            "END; \n begin \n dbms_metadata.set_transform_param(dbms_metadata.session_transform,:OPTION,ifelse(:VALUE)); \n end;\n";
    /**
     * Returns false after printing a message when there is no connection; otherwise runs the
     * boolean block. DBUtil reports a failed execution through getLastException instead of
     * throwing, so the null check on that exception decides the result.
     */
    private final static Capability.Handler<String> SET_BOOL_DDL_HANDLER = (final SettingsContext settingsContext, final SettingPath settingPath, final String value) -> {
        if (settingsContext.getConnection() == null) {
            settingsContext.getScriptRunnerContext().writeln(DdlMessages.format("INVALID_CONNECTION"));
            return false;
        }
        Connection conn = settingsContext.getConnection();
        DBUtil dbUtil = DBUtil.getInstance(conn);
        Map<String, Object> binds = new HashMap<>();
        // Path ddl/pretty binds OPTION as "PRETTY"; uppercasing VALUE also means "off" reaches
        // ifelse as 'OFF' and becomes false.
        binds.put("OPTION", settingPath.last().toUpperCase());
        binds.put("VALUE", value.toUpperCase());
        dbUtil.execute(SET_BOOL_DDL, binds);
        SQLException e = dbUtil.getLastException();
        if (e != null) {
            return false;
        }
        return true;
    };

    /**
     * Passes VALUE through as a string; used for COLLATION_CLAUSE, whose values NEVER, ALWAYS and
     * NON_DEFAULT are not booleans.
     */
    final static String SET_STRING_DDL = "begin dbms_metadata.set_transform_param(dbms_metadata.session_transform,:OPTION,:VALUE); end;";
    /**
     * Same flow as the boolean handler, but with the string block, so the uppercased value reaches
     * set_transform_param unchanged.
     */
    private final static Capability.Handler<String> SET_STRING_DDL_HANDLER = (final SettingsContext settingsContext, final SettingPath settingPath, final String value) -> {
        if (settingsContext.getConnection() == null) {
            settingsContext.getScriptRunnerContext().writeln(DdlMessages.format("INVALID_CONNECTION"));
            return false;
        }
        Connection conn = settingsContext.getConnection();
        DBUtil dbUtil = DBUtil.getInstance(conn);
        Map<String, Object> binds = new HashMap<>();
        binds.put("OPTION", settingPath.last().toUpperCase());
        binds.put("VALUE", value.toUpperCase());
        dbUtil.execute(SET_STRING_DDL, binds);
        SQLException e = dbUtil.getLastException();
        if (e != null) {
            return false;
        }
        return true;
    };

    /**
     * Ignores the incoming value; after the connection check it resets every option, and
     * resetDDLParameters skips RESET itself, so the reset does not call back into this handler's
     * option.
     */
    private final static Capability.Handler<String> SET_DDL_RESET_HANDLER = (final SettingsContext ctx, final SettingPath path, final String value) -> {
        if (ctx.getConnection() == null) {
            ctx.getScriptRunnerContext().writeln(DdlMessages.format("INVALID_CONNECTION"));
            return false;
        }
        resetDDLParameters(ctx.getScriptRunnerContext());
        return true;
    };


    /**
     * Default values written into getDefaultMap for every boolean parameter.
     */
    private final static String ON = "ON";
    private final static String OFF = "OFF";


    /**
     * Returns a map containing the current DDL paramaters (option,value).
     */
    public static HashMap<String, Object> getDDLParameters(ScriptRunnerContext ctx) {
        // A null context yields an empty map, not defaults, because the defaults need the
        // context's connection.
        HashMap<String, Object> ddlParms = new HashMap<>();
        if (ctx == null) {
            return ddlParms;
        }
        Settings settings = ctx.getService(Settings.class);
        // Copies each stored setting except RESET, with key and value uppercased; String.valueOf
        // turns a null stored value into "null", which is then stored as "NULL".
        settings.getNamespace(DDL_PARMS).ifPresent(ns -> ns.getSettings().keySet().stream().filter(parm -> !parm.equalsIgnoreCase(RESET)).forEach(opt -> {
            ddlParms.put(opt.toUpperCase(), String.valueOf(settings.getSettingValue(SettingPath.of(DDL_PARMS, opt))).toUpperCase());
        }));

        // Fill in default values for parameters that are not set
        getDefaultMap(ctx).forEach((k, v) -> {
            // putIfAbsent keeps stored values and only fills gaps, so a stored PRETTY of OFF
            // survives while an unset CONSTRAINTS reports ON.
            ddlParms.putIfAbsent(k.toUpperCase(), String.valueOf(v).toUpperCase());
        });
        return ddlParms;
    }

    /**
     * Builds a fresh map on each call and queries the database version through VersionTracker. Its
     * key set also serves as the list of parameter names that validation accepts as booleans.
     */
    private static Map<String, Object> getDefaultMap(ScriptRunnerContext ctx) {
        Map<String, Object> defaultMap = new HashMap<>();
        boolean col = true;
        Version ver = VersionTracker.getDbVersion(DefaultConnectionIdentifier.createIdentifier(ctx.getCurrentConnection()));
        // A version below 13 leaves COLLATION_CLAUSE out of the defaults; for example "12.2"
        // compares below "13", so the map then has no collation entry.
        if (ver.compareTo(new Version("13")) < 0) {
            col = false;
        }
        // Set DEFAULTs as per db version
        defaultMap.put(PRETTY, ON);
        defaultMap.put(SQLTERMINATOR, ON);
        defaultMap.put(CONSTRAINTS, ON);
        defaultMap.put(REF_CONSTRAINTS, ON);
        defaultMap.put(CONSTRAINTS_AS_ALTER, ON);
        defaultMap.put(OID, ON);
        defaultMap.put(SIZE_BYTE_KEYWORD, ON);
        defaultMap.put(PARTITIONING, ON);
        defaultMap.put(SEGMENT_ATTRIBUTES, ON);
        defaultMap.put(STORAGE, ON);
        defaultMap.put(TABLESPACE, ON);
        defaultMap.put(SPECIFICATION, ON);
        defaultMap.put(BODY, ON);
        defaultMap.put(FORCE, ON);
        defaultMap.put(INSERT, ON);
        defaultMap.put(INHERIT, ON);
        if (col) {
            defaultMap.put(COLLATION_CLAUSE, SET_COLLATION_OPTIONS.NEVER.toString());
        }
        defaultMap.put(EMIT_SCHEMA, ON);
        return defaultMap;
    }

    /**
     * Writes each option's default into Settings and replays it against the current connection.
     * RESET is always skipped, and COLLATION_CLAUSE is skipped on databases older than 12.1.
     * Throws IllegalStateException if the ddl namespace was never registered.
     */
    public static void resetDDLParameters(ScriptRunnerContext ctx) {

        // set all the settings = their default value
        Settings settings = ctx.getService(Settings.class);
        Namespace ddlNamespace = settings.getNamespace(DDL_PARMS)
                .orElseThrow(() -> new IllegalStateException("Unable to find ddl namespace"));
        final Connection conn = ctx.getCurrentConnection();
        final SettingsContext settingsContext = SettingsContext.of(conn, ctx);
        boolean collationSupported = true;
        Version ver = VersionTracker.getDbVersion(DefaultConnectionIdentifier.createIdentifier(conn));
        // With this threshold a version of "11.2" skips COLLATION_CLAUSE, while "12.1" and later
        // reset it.
        if (ver.compareTo(new Version("12.1")) < 0) {
            collationSupported = false;
        }
        for (final Option<?> option :  ddlNamespace.getSettings().values()) {
            // RESET is a command rather than a stored parameter, and its set handler calls this
            // method.
            if (RESET.equalsIgnoreCase(option.getName())) {
                continue;
            }
            if (!collationSupported && COLLATION_CLAUSE.equalsIgnoreCase(option.getName())) {
                continue;
            }
            final SettingPath path = SettingPath.of(DDL_PARMS, option.getName());
            // The default is stored before the apply step so that the step works from the new
            // value; the stored default stays in place even if applying it fails.
            settings.setValue(path, option.getDefaultValue());
            try {
                // Errors while applying a default value are ignored
                SettingReplaySupport.applyCurrentValue(settings, settingsContext, path);
            } catch (RuntimeException ignored) {

            }
        }
    }


    @Deprecated(forRemoval = true)
    public static void setDDLParameter(Connection conn, String key, String value) throws SQLException {
        DBUtil dbUtil = DBUtil.getInstance(conn);
        String sql;
        if (key.equals(COLLATION_CLAUSE)) {
            sql = SET_STRING_DDL;
        } else {
            sql = SET_BOOL_DDL;
        }

        Map<String, Object> binds = new HashMap<>();
        binds.put("OPTION", key);
        binds.put("VALUE", value);
        dbUtil.execute(sql, binds);
        SQLException e = dbUtil.getLastException();
        if (e != null) {
            throw e;
        }
    }

    /**
     * Steps in order: require a connection, validate and normalize, handle RESET, store the value
     * and apply it, then optionally report. The report flag only gates the confirmation and
     * exception messages; connection and validation messages are always written.
     */
    private static void setDDLParameter(ScriptRunnerContext ctx, Connection connection, Parameter parmsObj, boolean report) {
        if (connection == null) {
            ctx.write(DdlMessages.format("INVALID_CONNECTION", parmsObj.getParm()));
            return;
        }
        // validateParameter decides which of the two failure messages is written, based on whether
        // the name is a known default key.
        if (!validateParamAndOption(parmsObj, ctx)) {
            if (validateParameter(parmsObj, ctx)) {
                ctx.write(DdlMessages.format("INVALID_PARAM", parmsObj.getParm()));
            } else {
                ctx.write(DdlMessages.format("INVALID_VALUE", parmsObj.getValue(), parmsObj.getParm()));
            }
            return;
        } else if (parmsObj.getParm().equals(RESET)) {
            resetDDLParameters(ctx);
            if (report) {
                ctx.write(DdlMessages.format("SET_DDL_RESET"));
            }
            return;
        }
        try {
            final SettingPath path = SettingPath.of(DDL_PARMS, parmsObj.getParm());
            Settings settings = ctx.getService(Settings.class);
            // Saved so the previous value can be restored; the cast holds because every option
            // here is typed as String.
            String oldValue = (String) settings.getSettingValue(path);
            final SettingsContext settingsContext = SettingsContext.of(connection, ctx);
            // The new value is stored first and then applied; when the apply step returns false
            // the old value is put back, so Settings keeps the last value that was applied.
            settings.setValue(path, parmsObj.getValue());
            boolean isHandled = SettingReplaySupport.applyCurrentValue(settings, settingsContext, path);
            if (!isHandled) {
               settings.setValue(path, oldValue);
            }
        } catch (RuntimeException e) {
            if (report) {
                ctx.writeln(e.getMessage());
            }
            throw e;
        }
        if (report) {
            if (parmsObj.getParm().equals(DEFAULT)) {
                ctx.write(DdlMessages.format("SET_DDL_RESET"));
            } else {
                ctx.write(DdlMessages.format("SET_DDL_OUTPUT", parmsObj.getParm(), parmsObj.getValue()));
            }
        }
    }

    /**
     * Uses the context's current connection and does not report success, but invalid input still
     * produces a message.
     */
    public static void setDDLParameter(ScriptRunnerContext ctx, String name, String value) {
        setDDLParameter(ctx, ctx.getCurrentConnection(), new Parameter(name, value), false);
    }

    /**
     * Same as the overload above but applies the value through the given connection.
     */
    public static void setDDLParameter(ScriptRunnerContext ctx, Connection conn, String name, String value) {
        setDDLParameter(ctx, conn, new Parameter(name, value), false);
    }


    /**
     * Case-insensitive check that, on success, normalizes the pair in place. For example
     * ("collation_clause","always") becomes ("COLLATION_CLAUSE","ALWAYS"), ("pretty","true")
     * becomes ("PRETTY","ON"), and ("pretty","yes") and ("reset","off") return false. Both fields
     * must be non-null, since each is uppercased without a check.
     */
    private static boolean validateParamAndOption(Parameter parmsObj, ScriptRunnerContext ctx) {

        // COLLATION_CLAUSE is tested first, so it is accepted even on versions whose default map
        // leaves it out.
        if (parmsObj.getParm().toUpperCase().equals(COLLATION_CLAUSE)) {
            if (ddlCollateOptions.contains(parmsObj.getValue().toUpperCase())) {
                parmsObj.setValue(parmsObj.getValue().toUpperCase());
                parmsObj.setParm(parmsObj.getParm().toUpperCase());
                return true;
            }
            return false;
        } else {
            // Boolean parameters are recognized through the default map, so the set of names
            // accepted here depends on the database version.
            if (getDefaultMap(ctx).containsKey(parmsObj.getParm().toUpperCase()) && !parmsObj.getParm().toUpperCase().equals(COLLATION_CLAUSE)) {
                if (ddlBooleanOptions.contains(parmsObj.getValue().toUpperCase())) {
                    if (parmsObj.getValue().toUpperCase().equals(SET_DDL_OPTIONS.TRUE.name()) || parmsObj.getValue().toUpperCase().equals(SET_DDL_OPTIONS.ON.name())) {
                        parmsObj.setValue(SET_DDL_OPTIONS.ON.toString());
                        parmsObj.setParm(parmsObj.getParm().toUpperCase());
                        return true;
                    } else if (parmsObj.getValue().toUpperCase().equals(SET_DDL_OPTIONS.FALSE.name()) || parmsObj.getValue().toUpperCase().equals(SET_DDL_OPTIONS.OFF.name())) {
                        parmsObj.setValue(SET_DDL_OPTIONS.OFF.toString());
                        parmsObj.setParm(parmsObj.getParm().toUpperCase());
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            } else if (parmsObj.getParm().toUpperCase().equals(RESET) && (parmsObj.getValue().toUpperCase().equals(SET_DDL_OPTIONS.TRUE.name()) || parmsObj.getValue().toUpperCase().equals(SET_DDL_OPTIONS.ON.name()))) {
                parmsObj.setValue(SET_DDL_OPTIONS.ON.toString());
                parmsObj.setParm(parmsObj.getParm().toUpperCase());
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Returns true when the uppercased name is a default-map key, and in that case replaces the
     * name with that key's default value, so "pretty" becomes "ON"; a null name returns false.
     */
    private static boolean validateParameter(Parameter parmsObj, ScriptRunnerContext ctx) {
        if (parmsObj.getParm() != null && (getDefaultMap(ctx).containsKey(parmsObj.getParm().toUpperCase()))) {
            parmsObj.setParm((String) getDefaultMap(ctx).get(parmsObj.getParm().toUpperCase()));
            return true;
        }
        return false;
    }

    /**
     * Shared by every ON/OFF option; the transformer is built from exactly the strings ON and OFF.
     */
    private static final OnOffCompleter ON_OFF_COMPLETER = new OnOffCompleter();
    private static final StringEnum ON_OFF_TRANSFORMER = new StringEnum(new String[]{"ON", "OFF"});
    /**
     * Ignores the prefix and always offers all three collation values as completion items.
     */
    private static final SemanticCompleter COLLATION_CLAUSE_COMPLETER = (prefix, ctx, transformedOptionsMap) -> Arrays.stream(SET_COLLATION_OPTIONS.values())
            .map(Enum::toString)
            .map(CompletionItem::new)
            .collect(Collectors.toList());

    /**
     * Pattern shared by each boolean option: default ON, ON/OFF completion and transformation, a
     * set handler that runs the boolean PL/SQL block, and the default show capability.
     */
    private static final Option<String> PRETTY_O =
            Factory.option(SET_DDL_PARAMS.PRETTY)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();

    private static final Option<String> SQLTERMINATOR_O =
            Factory.option(SET_DDL_PARAMS.SQLTERMINATOR)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();

    private static final Option<String> CONSTRAINTS_O =
            Factory.option(SET_DDL_PARAMS.CONSTRAINTS)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();

    private static final Option<String> REF_CONSTRAINTS_O =
            Factory.option(SET_DDL_PARAMS.REF_CONSTRAINTS)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();

    private static final Option<String> CONSTRAINTS_AS_ALTER_O =
            Factory.option(SET_DDL_PARAMS.CONSTRAINTS_AS_ALTER)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> OID_O =
            Factory.option(SET_DDL_PARAMS.OID)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> SIZE_BYTE_KEYWORD_O =
            Factory.option(SET_DDL_PARAMS.SIZE_BYTE_KEYWORD)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> PARTITIONING_O =
            Factory.option(SET_DDL_PARAMS.PARTITIONING)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> SEGMENT_ATTRIBUTES_O =
            Factory.option(SET_DDL_PARAMS.SEGMENT_ATTRIBUTES)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> STORAGE_O =
            Factory.option(SET_DDL_PARAMS.STORAGE)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> TABLESPACE_O =
            Factory.option(SET_DDL_PARAMS.TABLESPACE)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> SPECIFICATION_O =
            Factory.option(SET_DDL_PARAMS.SPECIFICATION)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> BODY_O =
            Factory.option(SET_DDL_PARAMS.BODY)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> FORCE_O =
            Factory.option(SET_DDL_PARAMS.FORCE)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> INSERT_O =
            Factory.option(SET_DDL_PARAMS.INSERT)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    private static final Option<String> INHERIT_O =
            Factory.option(SET_DDL_PARAMS.INHERIT)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    /**
     * RESET gets only a set capability, with the reset handler and no show capability; its default
     * of ON matches the only value validation accepts for it.
     */
    private static final Option<String> RESET_O =
            Factory.option(SET_DDL_PARAMS.RESET)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_DDL_RESET_HANDLER).build())
                    .build();
    /**
     * The only option that is not ON/OFF: its transformer and completer are built from
     * SET_COLLATION_OPTIONS, and its set handler passes the value as a string.
     */
    private static final Option<String> COLLATION_CLAUSE_O =
            Factory.option(SET_DDL_PARAMS.COLLATION_CLAUSE)
                    .dataType(String.class)
                    .defaultValue(SET_COLLATION_OPTIONS.NEVER.toString())
                    .transformer(new StringEnum(
                            Arrays.stream(SET_COLLATION_OPTIONS.values())
                                    .map(Enum::toString)
                                    .toArray(String[]::new)
                    ))
                    .completer(COLLATION_CLAUSE_COMPLETER)
                    .capability(SetCapability.builder().handler(SET_STRING_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();
    /**
     * Same boolean pattern as the other options; because the handler binds the last path segment,
     * the option name is the transform parameter name.
     */
    private static final Option<String> EMIT_SCHEMA_O =
            Factory.option(SET_DDL_PARAMS.EMIT_SCHEMA)
                    .dataType(String.class)
                    .defaultValue("ON")
                    .completer(ON_OFF_COMPLETER)
                    .transformer(ON_OFF_TRANSFORMER)
                    .capability(SetCapability.builder().handler(SET_BOOL_DDL_HANDLER).build())
                    .capability(ShowCapability.getDefault())
                    .build();

    /**
     * Adds one option for each SET_DDL_PARAMS constant other than DDL, 19 in all, to a type named
     * DDL, and wraps it in a namespace that this class later looks up under DDL_PARMS.
     */
    @Override
    public void configure(final Settings.Builder builder) {

        // DDL Namespace
        Type type =
                Factory.type(SET_DDL_PARAMS.DDL)
                        .add(PRETTY_O)
                        .add(SQLTERMINATOR_O)
                        .add(CONSTRAINTS_O)
                        .add(REF_CONSTRAINTS_O)
                        .add(CONSTRAINTS_AS_ALTER_O)
                        .add(OID_O)
                        .add(SIZE_BYTE_KEYWORD_O)
                        .add(PARTITIONING_O)
                        .add(SEGMENT_ATTRIBUTES_O)
                        .add(STORAGE_O)
                        .add(TABLESPACE_O)
                        .add(SPECIFICATION_O)
                        .add(BODY_O)
                        .add(FORCE_O)
                        .add(INSERT_O)
                        .add(INHERIT_O)
                        .add(RESET_O)
                        .add(COLLATION_CLAUSE_O)
                        .add(EMIT_SCHEMA_O)
                        .build();

        // helpContainerFor(this) ties the namespace's help to this feature instance.
        Namespace ddlNamespace = Namespace
                .builder(type)
                .helpContainerFor(this)
                .build();

        builder.addNamespace(ddlNamespace);


    }


}
