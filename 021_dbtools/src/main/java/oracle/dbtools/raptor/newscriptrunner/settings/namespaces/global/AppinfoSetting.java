/*
 * Keeps the APPINFO setting and pushes it to the Oracle session module through
 * DBMS_APPLICATION_INFO. The transformer turns SET APPINFO input into a partial AppinfoValue.
 * applySetting completes that value against the current one, stores it in Settings, copies it into
 * context properties and updates the session. The current value comes from Settings when a
 * complete value is stored there, and otherwise from those context properties. A script stack,
 * held in a context property and fed by setAppinfo as scripts nest, makes the module show the
 * depth and the innermost script while appinfo is on. SHOW and STORE output are built from the
 * same merged value.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.jdbc.OracleConnection;

public final class AppinfoSetting {
    public static final String SETTING_NAME = "appinfo";
    public static final SettingPath SETTING_PATH = SettingPath.of(SETTING_NAME);

    private AppinfoSetting() {
    }

    /**
     * Canonical appinfo value.
     * <p>
     * When enabled is {@code true}, {@code configuredText} is the module string sent to {@code DBMS_APPLICATION_INFO}
     * unless a script is running. Partial updates ({@code ON|OFF} alone, or text alone) merge with the canonical value.
     */
    public static final class AppinfoValue {
        /**
         * Null means the update leaves the ON/OFF mode unchanged; only forText produces that.
         */
        private final Boolean enabled;
        /**
         * Null means the update leaves the text unchanged; only forMode produces that.
         */
        private final String configuredText;
        private AppinfoValue(final Boolean enabled, final String configuredText) {
            this.enabled = enabled;
            this.configuredText = configuredText;
        }
        /**
         * Always complete, because the boolean is boxed and the text must not be null.
         */
        public static AppinfoValue of(final boolean enabled, final String configuredText) {
            return new AppinfoValue(enabled, Objects.requireNonNull(configuredText, "configuredText"));
        }
        public static AppinfoValue forMode(final boolean enabled) {
            return new AppinfoValue(enabled, null);
        }

        public static AppinfoValue forText(final String configuredText) {
            return new AppinfoValue(null, Objects.requireNonNull(configuredText, "configuredText"));
        }
        /**
         * Each field of the update wins when non-null, and the receiver fills the gaps. The result
         * goes through of(), so together the two values must supply a text and a mode. A complete
         * receiver, such as the one currentValue returns, always does. For example, (true, "x")
         * merged with forText("y") gives (true, "y").
         */
        public AppinfoValue merge(final AppinfoValue update) {
            Objects.requireNonNull(update, "update");
            return of(
                    update.enabled != null ? update.enabled : this.enabled,
                    update.configuredText != null ? update.configuredText : this.configuredText
            );
        }

        public boolean isComplete() {
            return enabled != null && configuredText != null;
        }

        /**
         * Null fields take part in the comparison, so a partial value never equals a complete one;
         * applySetting relies on this when it decides whether to write the merged value back.
         */
        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof AppinfoValue)) {
                return false;
            }
            final AppinfoValue that = (AppinfoValue) other;
            return Objects.equals(this.enabled, that.enabled)
                    && Objects.equals(this.configuredText, that.configuredText);
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, configuredText);
        }

        @Override
        public String toString() {
            return "AppinfoValue{enabled=" + enabled + ", configuredText='" + configuredText + "'}";
        }
    }

    private static final class AppinfoTransformer implements Transformer<String, AppinfoValue> {
        @Override
        public AppinfoValue transform(final String rawValue, final TransformContext context, final Environment environment) {
            // Null, empty and all-blank input are all rejected with the same message.
            if (rawValue == null || rawValue.trim().isEmpty()) {
                context.addError(Messages.getString("APPINFONULL"));
                return null;
            }
            final String value = rawValue.trim();
            if ("on".equalsIgnoreCase(value)) {
                return AppinfoValue.forMode(true);
            }
            if ("off".equalsIgnoreCase(value)) {
                return AppinfoValue.forMode(false);
            }
            // Text longer than 48 characters after trimming is rejected. The message shows only
            // the first ten characters plus "...".
            if (value.length() > 48) {
                final String message = value.substring(0, Math.min(10, value.length()));
                context.addError(Messages.format("APPINFO_MAX_STRING_ERROR", message + "..."));
                return null;
            }
            // Any other text, whatever its case, becomes a text-only update that keeps the current
            // mode.
            return AppinfoValue.forText(value);
        }

        @Override
        public String toString(final AppinfoValue transformedValue) {
            if (transformedValue == null) {
                return null;
            }
            // A value without a mode, as the transformer produces for text, prints as OFF here.
            return Messages.format("APPINFO", Boolean.TRUE.equals(transformedValue.enabled) ? "ON" : "OFF", transformedValue.configuredText);
        }

        @Override
        public String getFormat(final Locale locale) {
            return "ON|OFF|text";
        }
    }

    public static AppinfoValue defaultValue() {
        return AppinfoValue.of(false, SQLPLUSUtil.getProductName());
    }

    public static Transformer<String, AppinfoValue> transformer() {
        return new AppinfoTransformer();
    }

    /**
     * Always returns a complete value. A complete value stored in Settings wins. A partial one,
     * such as a value just transformed and not yet merged, is skipped. In that case the mode comes
     * from the "script.runner.appinfo" property (anything but TRUE counts as off) and the text
     * from "script.runner.appinfostring", falling back to the product name.
     */
    private static AppinfoValue currentValue(final ScriptRunnerContext ctx) {
        final Settings settings = ctx == null ? null : ctx.getService(Settings.class);
        if (settings != null && settings.getSetting(SETTING_PATH).isPresent()) {
            final Object stored = settings.getSettingValue(SETTING_PATH);
            if (stored instanceof AppinfoValue && ((AppinfoValue) stored).isComplete()) {
                return (AppinfoValue) stored;
            }
        }
        final boolean enabled = ctx != null && Boolean.TRUE.equals(ctx.getProperty("script.runner.appinfo"));
        final Object textProperty = ctx == null ? null : ctx.getProperty("script.runner.appinfostring");
        final String configuredText = textProperty == null ? SQLPLUSUtil.getProductName() : String.valueOf(textProperty);
        return AppinfoValue.of(enabled, configuredText);
    }

    public static boolean applySetting(final SettingsContext settingsContext, final SettingPath settingPath, final Object value) {
        final ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        final Settings settings = ctx == null ? null : ctx.getService(Settings.class);
        // When a Settings service exists, the value is read back from it and the value argument is
        // ignored; the argument is used only when there is no service.
        final Object rawRequested = settings == null ? value : settings.getSettingValue(settingPath);
        // Anything that is not an AppinfoValue, including null, is replaced by the default of OFF
        // with the product name, which is complete.
        final AppinfoValue requested = rawRequested instanceof AppinfoValue
                ? (AppinfoValue) rawRequested
                : defaultValue();
        // Because a partial stored value is skipped, the base for the merge is the context
        // properties. Example: properties say ON with text "abc", and SET APPINFO OFF gives
        // (false, "abc").
        final AppinfoValue canonical = requested.isComplete()
                ? requested
                : currentValue(ctx).merge(requested);
        // Writes back only when the merged value differs from what was read, so an already
        // complete stored value is not rewritten.
        if (settings != null && !canonical.equals(rawRequested)) {
            settings.setValue(settingPath, canonical);
        }
        // Must run before the module is applied, because applyEffectiveModule and later
        // currentValue calls read the properties and the script stack this sets up.
        syncCompatibilityState(ctx, canonical);
        // A text-only update sets the module text directly; anything else goes through the effective module logic.
        if (requested.enabled == null && requested.configuredText != null) {
            applyModuleText(ctx, settingsContext.getConnection(), canonical.configuredText);
        } else {
            applyEffectiveModule(ctx, settingsContext.getConnection(), canonical);
        }
        return true;
    }

    /**
     * {@code SHOW APPINFO} line. When appinfo is ON and a session exists, shows the current session module
     * value; otherwise shows the configured text (default is the product name).
     */
    public static String formatShowValue(final SettingsContext settingsContext, final SettingPath path, final Object value) {
        final ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        // A partial or missing value is completed the same way applySetting does, so SHOW never
        // prints a null mode or text.
        AppinfoValue left = value instanceof AppinfoValue ? (AppinfoValue) value : currentValue(ctx);
        if (!left.isComplete()) {
            left = currentValue(ctx).merge(left);
        }
        String shownText = left.configuredText;
        // With appinfo ON, the live session module (for example "02 test.sql" while a script runs)
        // is shown in place of the configured text. A null or blank read keeps the configured
        // text.
        if (Boolean.TRUE.equals(left.enabled)) {
            final String module = readCurrentModule(ctx);
            if (module != null && !module.isBlank()) {
                shownText = module;
            }
        }
        return Messages.format("APPINFO", Boolean.TRUE.equals(left.enabled) ? "ON" : "OFF", shownText);
    }

    /**
     * {@code STORE SET} lines for appinfo: record the current appinfo string (and ON/OFF) only.
     * Does not include the live session module.
     */
    public static String formatStoreValue(final SettingsContext settingsContext, final SettingPath path, final Object value) {
        final ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        AppinfoValue left = value instanceof AppinfoValue ? (AppinfoValue) value : currentValue(ctx);
        if (!left.isComplete()) {
            left = currentValue(ctx).merge(left);
        }
        // Emits two commands so that replaying them restores both the mode and the text. For
        // example, ON with text "my app" gives "set appinfo ON", a newline, then "set appinfo"
        // followed by the text, quoted by the tokenizer when needed.
        return "set appinfo "
                + (Boolean.TRUE.equals(left.enabled) ? "ON" : "OFF")
                + "\nset appinfo "
                + SQLPLUSTokenizer.quoteIfNeeded(left.configuredText);
    }

    public static void syncCompatibilityState(final ScriptRunnerContext ctx, final AppinfoValue canonical) {
        if (ctx == null || canonical == null) {
            return;
        }
        ctx.putProperty("script.runner.appinfo", Boolean.TRUE.equals(canonical.enabled));
        ctx.putProperty("script.runner.appinfostring", canonical.configuredText);
        // Called for its side effect: it makes sure the script-stack property holds an ArrayList.
        scriptStack(ctx);
    }

    public static void setAppinfo(final ScriptRunnerContext ctx, final Connection dbConn, final String scriptName, final int depth) {
        if (ctx == null) {
            return;
        }
        // Only a positive depth with a script name touches the stack, which keeps depth - 1 a
        // valid index in updateScriptStack.
        if (depth > 0 && scriptName != null) {
            updateScriptStack(ctx, scriptName, depth);
        }
        applyEffectiveModule(ctx, dbConn, currentValue(ctx));
    }

    private static void applyEffectiveModule(final ScriptRunnerContext ctx, final Connection dbConn, final AppinfoValue canonical) {
        if (ctx == null || canonical == null) {
            return;
        }
        // With no login, nothing is sent to any connection.
        if (Boolean.TRUE.equals(ctx.getProperty("script.runner.sqlplus.nolog"))) {
            return;
        }
        // With appinfo off, the module is reset to the product name rather than left as it was.
        if (!Boolean.TRUE.equals(canonical.enabled)) {
            applyModuleText(ctx, dbConn, SQLPLUSUtil.getProductName());
            return;
        }
        final ArrayList<String> stack = scriptStack(ctx);
        // While scripts are on the stack, the innermost script and the stack size give the module.
        // Otherwise the configured text is used.
        if (!stack.isEmpty()) {
            applyScriptModule(ctx, dbConn, stack.get(stack.size() - 1), stack.size());
        } else {
            applyModuleText(ctx, dbConn, canonical.configuredText);
        }
    }

    private static void applyModuleText(final ScriptRunnerContext ctx, final Connection dbConn, final String moduleText) {
        final Connection conn = resolveConnection(ctx, dbConn);
        // Silently does nothing without a live Oracle connection, so callers need no connection
        // checks of their own.
        if (!canApplyToConnection(conn)) {
            return;
        }
        final ArrayList<Object> binds = new ArrayList<>();
        binds.add(moduleText);
        final DBUtil myDbUtil = DBUtil.getInstance(conn);
        // The second argument clears the action while the module is set.
        myDbUtil.execute("BEGIN DBMS_APPLICATION_INFO.SET_MODULE(:1,null); END;", binds);
    }

    private static void applyScriptModule(final ScriptRunnerContext ctx, final Connection dbConn, final String scriptLeaf, final int depth) {
        final Connection conn = resolveConnection(ctx, dbConn);
        if (!canApplyToConnection(conn)) {
            return;
        }
        final DBUtil myDbUtil = DBUtil.getInstance(conn);
        // Builds the module as a two-digit depth, a space and the script. Example: depth 3 and
        // "test.sql" give "03 test.sql". If that exceeds 48 bytes, the text keeps its last 48 -
        // lengthb("03<") = 45 bytes, left-trimmed, after "03<", so the end of a long path
        // survives.
        final String SQLshell =
                "DECLARE\n" +
                        "  inN numeric := :1;\n" +
                        "  inC varchar2(1000) := :2;\n" +
                        "  inNC   VARCHAR2(1000) := inN;\n" +
                        "  toUse  VARCHAR2(1000);\n" +
                        "BEGIN\n" +
                        "  IF (inN<10) THEN\n" +
                        "    inNC:='0'||TO_CHAR(inN);\n" +
                        "  ELSE\n" +
                        "    inNC:=TO_CHAR(inN);\n" +
                        "  END IF;\n" +
                        "  toUse :=(inNC||' '||inC);\n" +
                        "  IF (lengthB(toUse))>48 THEN\n" +
                        "    DECLARE\n" +
                        "      p_work VARCHAR2(1000);\n" +
                        "      p_bsize NUMBER := (48-lengthb((inNC||'<')));\n" +
                        "      v_work  VARCHAR2(1000);\n" +
                        "    BEGIN\n" +
                        "      p_work := inC;\n" +
                        "      IF LENGTHB(p_work) <= p_bsize THEN\n" +
                        "        inC := p_work;\n" +
                        "      ELSE\n" +
                        "        v_work := LTRIM(SUBSTRB(p_work, - p_bsize));\n" +
                        "        inC := v_work;\n" +
                        "      END IF;\n" +
                        "    END;\n" +
                        "    toUse:=(inNC||'<')||inC;\n" +
                        "  END IF;\n" +
                        "  DBMS_APPLICATION_INFO.SET_MODULE(toUse,null);\n" +
                        "END;";
        final ArrayList<Object> binds = new ArrayList<>();
        binds.add(Integer.valueOf(depth));
        binds.add(scriptLeaf);
        myDbUtil.execute(SQLshell, binds);
    }

    /**
     * An explicit connection wins; otherwise the context's current connection is used, and null
     * when there is neither.
     */
    private static Connection resolveConnection(final ScriptRunnerContext ctx, final Connection dbConn) {
        return dbConn != null ? dbConn : (ctx == null ? null : ctx.getCurrentConnection());
    }

    /**
     * Returns null for any of these: no context, a non-Oracle or closed connection, a lock that
     * was not obtained, or a SQL error. The caller then falls back to the configured text.
     */
    private static String readCurrentModule(final ScriptRunnerContext ctx) {
        if (ctx == null) {
            return null;
        }
        final Connection connection = ctx.getCurrentConnection();
        if (!(connection instanceof OracleConnection)) {
            return null;
        }
        try {
            if (connection.isClosed()) {
                return null;
            }
        } catch (SQLException ignored) {
            return null;
        }
        CallableStatement stmt = null;
        boolean locked = false;
        try {
            // The connection lock is held around the call so it does not run alongside other work
            // on the same connection. It is released in finally only if it was taken.
            if (!LockManager.lock(connection)) {
                return null;
            }
            locked = true;
            stmt = connection.prepareCall("BEGIN DBMS_APPLICATION_INFO.READ_MODULE(:MOD, :ACT); END;");
            stmt.registerOutParameter(1, Types.VARCHAR);
            stmt.registerOutParameter(2, Types.VARCHAR);
            stmt.execute();
            // Only the module out-parameter is returned; the action is registered but ignored.
            return stmt.getString(1);
        } catch (SQLException ignored) {
            return null;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (final Exception ignored) {
                    // no-op
                }
            }
            if (locked) {
                try {
                    LockManager.unlock(connection);
                } catch (final Exception ignored) {
                    // no-op
                }
            }
        }
    }

    /**
     * Only Oracle connections that DBUtil reports as alive receive module updates.
     */
    private static boolean canApplyToConnection(final Connection conn) {
        if (!(conn instanceof OracleConnection)) {
            return false;
        }
        return DBUtil.isOracleConnectionAlive(conn);
    }

    /**
     * Returns the live list stored in the context, so changes made by callers persist without a
     * further put. A List of another type is copied into an ArrayList and stored in its place, and
     * a missing value is replaced by a stored empty list.
     */
    private static ArrayList<String> scriptStack(final ScriptRunnerContext ctx) {
        final Object value = ctx.getProperty("script.runner.appinfo.arraylist");
        if (value instanceof ArrayList) {
            return (ArrayList<String>) value;
        }
        if (value instanceof List) {
            final ArrayList<String> lst = new ArrayList<>((List<String>) value);
            ctx.putProperty("script.runner.appinfo.arraylist", lst);
            return lst;
        }
        final ArrayList<String> lst = new ArrayList<>();
        ctx.putProperty("script.runner.appinfo.arraylist", lst);
        return lst;
    }

    private static void updateScriptStack(final ScriptRunnerContext ctx, final String scriptName, final int depth) {
        final ArrayList<String> array = scriptStack(ctx);
        // Re-entering the script already on top leaves the stack unchanged.
        if (!array.isEmpty() && scriptName.equals(array.get(array.size() - 1))) {
            return;
        }
        // Depth at or below the stack size replaces the slot at that depth and drops deeper
        // entries. A larger depth appends one entry whatever the gap.
        if (depth <= array.size()) {
            // Example: with stack [a, b, c], depth 2 and name x give [a, x]. With stack [a], depth
            // 5 and name x give [a, x].
            array.set(depth - 1, scriptName);
            array.subList(depth, array.size()).clear();
        } else {
            array.add(scriptName);
        }
    }


}
