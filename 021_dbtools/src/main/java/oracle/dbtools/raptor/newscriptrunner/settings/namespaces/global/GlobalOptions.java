/*
 * Declares the global script-runner settings as static Option descriptors and assembles them into
 * one Type identified by GlobalId.GLOBAL. Each Option comes from a Factory builder chain that sets
 * an id, usually a display name, a data type, a default, a restriction level, a transformer that
 * parses input, an optional completer, and capabilities for set, show and store or persist. All
 * descriptors are created once when the class initializes, so every createType call receives the
 * same Option instances and builds only a new Type around them. Several set handlers push the new
 * value into runtime state: the JDBC connection's row prefetch, script runner context properties,
 * or the console reader.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.common.utils.PlatformUtils;
import oracle.dbtools.raptor.newscriptrunner.console.IConsoleReader;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.DefaultPersistCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.ShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.StoreCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.completer.OnOffCompleter;
import oracle.dbtools.raptor.newscriptrunner.settings.transformer.OnOffTransformer;
import oracle.dbtools.raptor.newscriptrunner.settings.transformer.sqlplus.SqlPlusIntRangeTransformer;
import oracle.dbtools.raptor.newscriptrunner.settings.transformer.sqlplus.SqlPlusOnOffTransformer;
import oracle.dbtools.raptor.newscriptrunner.settings.transformer.sqlplus.SqlPlusStringOnOffTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;
import oracle.dbtools.util.Encodings;
import oracle.dbtools.util.print.PrintTheme;
import oracle.jdbc.OracleConnection;

/**
 * Holds every global option as a private static final field, plus the private id enum. A new
 * option needs three steps to be reachable: a field, a GlobalId constant, and an add call in
 * createType.
 */
public class GlobalOptions {
    /**
     * Its only use is in the arraysize set handler, which logs the top stack frame of a failed
     * prefetch update.
     */
    private static final Logger LOGGER = Logger.getLogger(GlobalOptions.class.getName());

    /**
     * Shared literals for defaults, enum choices and completion items, so that transformers and
     * completers offer identical spellings.
     */
    private static final String OFF = "OFF";
    private static final String ON = "ON";
    private static final String BOTH = "BOTH";
    private static final String READONLY = "READONLY";
    /**
     * Default for the long option. Linesize and longchunksize also default to 80, but as separate
     * literals.
     */
    private static final int DEFAULT_LONG = 80;
    /**
     * Upper bound passed to the long option's range transformer. At this bound the memory check
     * multiplies 2_000_000_000 by 1000L, giving 2e12. That result fits in a long but would
     * overflow an int.
     */
    private static final int MAX_LONG = 2_000_000_000;

    /**
     * Autocommit stores a Long and starts at AutoCommitSetting.OFF. Its set capability registers a
     * plain apply handler plus begin-watcher, end-watcher and handle-event handlers.
     * watcherPredicate supplies the check for whether the watcher is active. Its restriction level
     * is R4_ABORT_SCRIPT, which it shares only with exitcommit; all other restricted options use
     * R4.
     */
    private static final Option<Long> AUTOCOMMIT_OPTION =
            Factory.<Long>option(GlobalId.AUTOCOMMIT)
                    .name("auto'commit")
                    .dataType(Long.class)
                    .defaultValue(AutoCommitSetting.OFF)
                    .restrictionLevel(Restricted.Level.R4_ABORT_SCRIPT)
                    .transformer(AutoCommitSetting.TRANSFORMER)
                    .completer(new OnOffCompleter())
                    .capability(SetCapability.<Long>builder()
                            .handler(AutoCommitSetting::apply)
                            .handler(EventsHandler.EventType.BEGIN_WATCHER, AutoCommitSetting::beginWatcher)
                            .handler(EventsHandler.EventType.END_WATCHER, AutoCommitSetting::endWatcher)
                            .handler(EventsHandler.EventType.HANDLE_EVENT, AutoCommitSetting::handleSet)
                            .watcherPredicate(AutoCommitSetting::isWatcherActive)
                            .build())
                    .capability(ShowCapability.<Long>builder()
                            .formatter(AutoCommitSetting::formatShowValue)
                            .build())
                    .capability(StoreCapability.getDefault())
                    .build();

    /**
     * Heading declares no data type call, no completer and no capabilities. Only its name,
     * default, restriction and an on/off transformer that keeps the value as a String are set.
     */
    private static final Option<String> HEADING_OPTION =
            Factory.<String>option(GlobalId.HEADING)
            .name("hea'ding")
            .defaultValue(ON)
            .restrictionLevel(Restricted.Level.R4)
            .transformer(new SqlPlusStringOnOffTransformer("heading"))
            .build();

    /**
     * Headsep defaults to the pipe character and takes the on/off completer even though its value
     * is a String. Parsing goes through HeadsepSetting's transformer, and the show output goes
     * through HeadsepSetting's formatter.
     */
    private static final Option<String> HEADSEP_OPTION =
            Factory.<String>option(GlobalId.HEADSEP)
            .name("heads'ep")
            .dataType(String.class)
            .defaultValue("|")
            .restrictionLevel(Restricted.Level.R4)
            .transformer(new HeadsepSetting.HeadsepTransformer())
            .completer(new OnOffCompleter())
            .capability(SetCapability.getDefault())
            .capability(ShowCapability.<String>builder()
                    .formatter(HeadsepSetting::formatShowValue)
                    .build())
            .capability(StoreCapability.getDefault())
            .build();

    /**
     * Glogin accepts exactly the three StringEnum words, and its completer offers the same three.
     * It is the only option here that persists through DefaultPersistCapability rather than
     * StoreCapability. It sets no restriction level.
     */
    private static final Option<String> GLOGIN_OPTION =
            Factory.<String>option(GlobalId.GLOGIN)
            .name("glogin")
            .dataType(String.class)
            .defaultValue("RESTRICTED")
            .transformer(new StringEnum("RESTRICTED", "ENABLE", "DISABLE"))
            .completer((prefix, ctx, transformedOptionsMap) ->
                    List.of(
                    new CompletionItem("RESTRICTED"),
                    new CompletionItem("ENABLE"),
                    new CompletionItem("DISABLE"))
            )
            .capability(SetCapability.getDefault())
            .capability(ShowCapability.getDefault())
            .capability(DefaultPersistCapability.getDefault())
            .build();

    /**
     * The long option accepts 1 through MAX_LONG. Its set handler only warns and never rejects a
     * value that passed the range transformer.
     */
    private static final Option<Integer> LONG_OPTION =
            Factory.<Integer>option(GlobalId.LONG)
            .name("long")
            .dataType(Integer.class)
            .defaultValue(DEFAULT_LONG)
            .restrictionLevel(Restricted.Level.R4)
            .transformer(new SqlPlusIntRangeTransformer("long", 1, MAX_LONG))
            .capability(SetCapability.<Integer>builder()
                    .handler((settingsContext, settingPath, value) -> {
                        // 1000L forces long arithmetic before the comparison. For example, value
                        // 2_000_000 gives 2_000_000_000, which exceeds a maxMemory of
                        // 1_073_741_824, so the warning is written.
                        if (1000L * value > Runtime.getRuntime().maxMemory()) {
                            // The warning goes to the script runner's output through the settings
                            // context. The text comes from the HIGH_LONG_MEM_WARNING message key.
                            settingsContext.getScriptRunnerContext().writeln(SettingMessages.getString("HIGH_LONG_MEM_WARNING"));
                        }
                        // Returning true whether or not the warning fired keeps the new value.
                        return true;
                    })
                    .build())
            .capability(ShowCapability.getDefault())
            .capability(StoreCapability.getDefault())
            .build();

    /**
     * Colsep has an extra abbreviation, "space", and no transformer. Its show formatter wraps the
     * value in double quotes so that the single-space default appears as colsep " " instead of an
     * invisible blank.
     */
    private static final Option<String> COLSEP_OPTION =
            Factory.<String>option(GlobalId.COLSEP)
            .name("col'sep").abbrevs("space")
            .dataType(String.class)
            .defaultValue(" ")
            .restrictionLevel(Restricted.Level.R4)
            .capability(SetCapability.getDefault())
            .capability(ShowCapability.<String>builder()
                    .formatter((settingsContext, settingPath, value) -> "colsep \"" + value + "\"")
                    .build())
            .capability(StoreCapability.getDefault())
            .build();

    /**
     * Copycommit accepts 0 through 5000 and starts at 0. It adds no capabilities.
     */
    private static final Option<Integer> COPYCOMMIT_OPTION =
            Factory.<Integer>option(GlobalId.COPYCOMMIT)
            .name("copyc'ommit")
            .dataType(Integer.class)
            .defaultValue(0)
            .transformer(new SqlPlusIntRangeTransformer("copycommit",0,5000))
            .build();

    /**
     * Read-only container name. No name, no default and no set capability are declared; the only
     * capability is show. ContainerSetting::refresh is registered as the value refresher, and the
     * result goes through ContainerSetting's formatter. The double cast through Option<?> is
     * unchecked and forces the builder's result to Option<String>.
     */
    private static final Option<String> CON_NAME_OPTION =
            (Option<String>)(Option<?>) Factory.<String>option(GlobalId.CON_NAME)
            .dataType(String.class)
            .restrictionLevel(Restricted.Level.R4)
            .capability(ShowCapability.<String>builder()
                    .valueRefresher(ContainerSetting::refresh)
                    .formatter(ContainerSetting::formatShowValue)
                    .build())
            .build();

    /**
     * Mirrors the container name option, with the same refresher, formatter and unchecked cast,
     * but under the CON_ID id. The id is also typed as a String.
     */
    private static final Option<String> CON_ID_OPTION =
            (Option<String>)(Option<?>) Factory.<String>option(GlobalId.CON_ID)
            .dataType(String.class)
            .restrictionLevel(Restricted.Level.R4)
            .capability(ShowCapability.<String>builder()
                    .valueRefresher(ContainerSetting::refresh)
                    .formatter(ContainerSetting::formatShowValue)
                    .build())
            .build();


    /**
     * Showmode accepts values through ShowModeTransformer, and its completer offers OFF, ON and
     * BOTH. It attaches set and show capabilities but no store capability.
     */
    private static final Option<String> SHOWMODE_OPTION =
            Factory.<String>option(GlobalId.SHOWMODE)
            .name("show'mode")
            .dataType(String.class)
            .defaultValue(OFF)
            .transformer(new ShowModeTransformer())
            .completer((prefix, ctx, transformedOptionsMap) ->
                    List.of(
                    new CompletionItem(OFF),
                    new CompletionItem(ON),
                    new CompletionItem(BOTH))
            )
            .capability(SetCapability.getDefault())
            .capability(ShowCapability.getDefault())
            .build();

    /**
     * The block terminator defaults to a period. Its show formatter ignores the context and path
     * and passes only the value to BlockTerminatorSetting.
     */
    private static final Option<String> BLOCKTERMINATOR_OPTION =
            Factory.<String>option(GlobalId.BLOCKTERMINATOR)
            .name("blo'ckterminator")
            .dataType(String.class)
            .defaultValue(".")
            .transformer(new BlockTerminatorSetting.BlockTerminatorTransformer())
            .capability(SetCapability.getDefault())
            .capability(ShowCapability.<String>builder()
                    .formatter((settingsContext, settingPath, value) -> BlockTerminatorSetting.formatShowValue(value))
                    .build())
            .capability(StoreCapability.getDefault())
            .build();

    /**
     * Sqlblanklines keeps its on/off value as a String, defaulting to OFF. It adds no
     * capabilities.
     */
    private static final Option<String> SQLBLANKLINES_OPTION =
            Factory.<String>option(GlobalId.SQLBLANKLINES)
            .name("sqlbl'anklines")
            .dataType(String.class)
            .defaultValue(OFF)
            .transformer(new SqlPlusStringOnOffTransformer("sqlblanklines"))
            .completer(new OnOffCompleter())
            .build();


    /**
     * The restrict level is an enum value starting at NONE, with restriction level NONE. The only
     * capability attached is show, so no set handler is registered here.
     */
    private static final Option<RunnerRestrictedLevel.Level> RESTRICT_OPTION =
            Factory.<RunnerRestrictedLevel.Level>option(GlobalId.RESTRICT)
            .dataType(RunnerRestrictedLevel.Level.class)
            .defaultValue(RunnerRestrictedLevel.Level.NONE)
            .transformer(new RestrictSetting.RestrictTransformer())
            .restrictionLevel(Restricted.Level.NONE)
            .capability(ShowCapability.getDefault())
            .build();

    /**
     * Arraysize accepts 1 through 100_000 and defaults to 15. Its set handler forwards the value
     * to the connection as the default row prefetch.
     */
    private static final Option<Integer> ARRAYSIZE_OPTION =
            Factory.<Integer>option(GlobalId.ARRAYSIZE)
            .name("array'size")
            .dataType(Integer.class)
            .defaultValue(15)
            .restrictionLevel(Restricted.Level.R4)
            .transformer(new SqlPlusIntRangeTransformer("arraysize", 1, 100_000))
            .capability(SetCapability.<Integer>builder()
                    .handler((settingsContext, settingPath, value) -> {
                        // The connection may be absent or not an OracleConnection. The instanceof
                        // test fails in both cases, the prefetch step is skipped, and the value is
                        // still accepted.
                        Connection conn = settingsContext.getConnection();
                        if (conn instanceof OracleConnection) {
                            // The prefetch is never below 50. Arraysize 15 sets prefetch 50, while
                            // arraysize 200 sets 200.
                            try {
                                ((OracleConnection) conn).setDefaultRowPrefetch(Math.max(value, 50));
                            } catch (SQLException e) {
                                // Only the first stack frame is logged, not the exception message.
                                // Returning false then reports that the set did not succeed.
                                LOGGER.warning(e.getStackTrace()[0].toString());
                                return false;
                            }
                        }
                        return true;
                    })
                    .build())
            .capability(ShowCapability.getDefault())
            .capability(StoreCapability.getDefault())
            .build();

    /**
     * Autoprint registers only an end-watcher handler and a watcher predicate. No plain apply
     * handler is given, so a set has no immediate side effect here.
     */
    private static final Option<Boolean> AUTOPRINT_OPTION =
            Factory.<Boolean>option(GlobalId.AUTOPRINT)
            .name("autop'rint")
            .dataType(Boolean.class)
            .defaultValue(Boolean.FALSE)
            .transformer(new SqlPlusOnOffTransformer("autoprint"))
            .completer(new OnOffCompleter())
            .capability(SetCapability.<Boolean>builder()
                    .handler(EventsHandler.EventType.END_WATCHER, AutoPrintSetting::handleEndWatcher)
                    .watcherPredicate(AutoPrintSetting::isWatcherActive)
                    .build())
            .capability(ShowCapability.getDefault())
            .capability(StoreCapability.getDefault())
            .build();

    /**
     * Trimout defaults to TRUE, unlike trimspool, and adds no capabilities.
     */
    private static final Option<Boolean> TRIMOUT_OPTION =
            Factory.<Boolean>option(GlobalId.TRIMOUT)
            .name("trim'out")
            .dataType(Boolean.class)
            .defaultValue(Boolean.TRUE)
            .restrictionLevel(Restricted.Level.R4)
            .transformer(new SqlPlusOnOffTransformer("trimout"))
            .completer(new OnOffCompleter())
            .build();

    /**
     * Trimspool defaults to FALSE and, like trimout, adds no capabilities.
     */
    private static final Option<Boolean> TRIMSPOOL_OPTION =
            Factory.<Boolean>option(GlobalId.TRIMSPOOL)
            .name("trims'pool")
            .dataType(Boolean.class)
            .defaultValue(Boolean.FALSE)
            .restrictionLevel(Restricted.Level.R4)
            .transformer(new SqlPlusOnOffTransformer("trimspool"))
            .completer(new OnOffCompleter())
            .build();

    /**
     * Classicmode is a Boolean on/off option with no capabilities of its own.
     */
    private static final Option<Boolean> CLASSICMODE_OPTION =
            Factory.<Boolean>option(GlobalId.CLASSICMODE)
                    .name("classic'mode")
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.FALSE)
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new SqlPlusOnOffTransformer("classicmode"))
                    .completer(new OnOffCompleter())
                    .build();

    /**
     * Escape routes set, show and store through EscapeSetting, so its stored form can differ from
     * the raw value. It defaults to the OFF string.
     */
    private static final Option<String> ESCAPE_OPTION =
            Factory.<String>option(GlobalId.ESCAPE)
                    .name("esc'ape")
                    .dataType(String.class)
                    .defaultValue(OFF)
                    .transformer(new EscapeSetting.EscapeTransformer())
                    .completer(new OnOffCompleter())
                    .capability(SetCapability.<String>builder()
                            .handler(EscapeSetting::applyEscapeSetting)
                            .build())
                    .capability(ShowCapability.<String>builder()
                            .formatter(EscapeSetting::formatShowValue)
                            .build())
                    .capability(StoreCapability.<String>builder()
                            .formatter(EscapeSetting::formatStoreValue)
                            .build())
                    .build();

    /**
     * The default is read from the JVM's default charset once, at class initialization, so it
     * depends on the platform. Accepted values come from Encodings' list without aliases.
     */
    private static final Option<String> ENCODING_OPTION =
            Factory.<String>option(GlobalId.ENCODING)
                    .dataType(String.class)
                    .defaultValue(Charset.defaultCharset().displayName())
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new StringEnum(Encodings.getEncodingsWithoutAlias()) {
                        // The format text is replaced with a single placeholder instead of the
                        // full list of encoding names.
                        @Override
                        public String getFormat(Locale locale) {
                            return "<encoding>";
                        }
                    })
                    .build();

    /**
     * Escchar accepts only the four symbols or OFF. It has no name, restriction level or
     * capabilities.
     */
    private static final Option<String> ESCCHAR_OPTION =
            Factory.<String>option(GlobalId.ESCCHAR)
                    .dataType(String.class)
                    .defaultValue(OFF)
                    .transformer(new StringEnum("@", "?", "%", "$", OFF) {
                        // The Java literal yields the string @|?|%|\$|OFF, with a backslash before
                        // the dollar sign.
                        @Override
                        public String getFormat(Locale locale) {
                            return "@|?|%|\\$|OFF";
                        }
                    })
                    .build();

    /**
     * Concat defaults to a period and takes the on/off completer. Set, show and store all delegate
     * to ConcatSetting.
     */
    private static final Option<String> CONCAT_OPTION =
            Factory.<String>option(GlobalId.CONCAT)
                    .name("con'cat")
                    .dataType(String.class)
                    .defaultValue(".")
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new ConcatSetting.ConcatTransformer())
                    .completer(new OnOffCompleter())
                    .capability(SetCapability.<String>builder()
                            .handler(ConcatSetting::applyConcatSetting)
                            .build())
                    .capability(ShowCapability.<String>builder()
                            .formatter(ConcatSetting::formatShowValue)
                            .build())
                    .capability(StoreCapability.<String>builder()
                            .formatter(ConcatSetting::formatStoreValue)
                            .build())
                    .build();

    /**
     * Pagesize defaults to 14. Its completer offers only UNLIMITED, and PagesizeTransformer parses
     * the input.
     */
    private static final Option<Integer> PAGESIZE_OPTION =
            Factory.<Integer>option(GlobalId.PAGESIZE)
                    .name("page'size")
                    .dataType(Integer.class)
                    .defaultValue(14)
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new PagesizeSetting.PagesizeTransformer())
                    .completer((prefix, ctx, transformedOptionsMap) ->
                            List.of(new CompletionItem("UNLIMITED"))
                    )
                    .capability(SetCapability.<Integer>builder()
                            .handler((settingsContext, settingPath, value) -> {
                                // Copies the parsed integer into the script runner context under
                                // "pagesize". Code that reads that property therefore sees each
                                // successful set.
                                settingsContext.getScriptRunnerContext().putProperty("pagesize", value);
                                return true;
                            })
                            .build())
                    .capability(ShowCapability.getDefault())
                    .capability(StoreCapability.getDefault())
                    .build();

    /**
     * Linesize accepts 1 through 32_767 and starts at 80. It adds no capabilities.
     */
    private static final Option<Integer> LINESIZE_OPTION =
            Factory.<Integer>option(GlobalId.LINESIZE)
                    .name("lin'esize")
                    .dataType(Integer.class)
                    .defaultValue(80)
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new SqlPlusIntRangeTransformer("linesize", 1, 32_767))
                    .build();

    /**
     * Longchunksize accepts 1 through Integer.MAX_VALUE and starts at 80.
     */
    private static final Option<Integer> LONGCHUNKSIZE_OPTION =
            Factory.<Integer>option(GlobalId.LONGCHUNKSIZE)
                    .name("longc'hunksize")
                    .dataType(Integer.class)
                    .defaultValue(80)
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new SqlPlusIntRangeTransformer("longchunksize", 1, Integer.MAX_VALUE))
                    .build();

    /**
     * Ldapcon defaults to the text "Default". Set and show delegate to LDAPConSetting, and no
     * store capability is attached.
     */
    private static final Option<String> LDAPCON_OPTION =
            Factory.<String>option(GlobalId.LDAPCON)
                    .dataType(String.class)
                    .defaultValue("Default")
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new LDAPConSetting.LDAPConTransformer())
                    .capability(SetCapability.<String>builder()
                            .handler(LDAPConSetting::applyLDAPConSetting)
                            .build())
                    .capability(ShowCapability.<String>builder()
                            .formatter(LDAPConSetting::formatShowValue)
                            .build())
                    .build();

    /**
     * Editfile holds a file name, defaulting to afiedt.buf, checked by EditfileTransformer. It
     * adds no capabilities.
     */
    private static final Option<String> EDITFILE_OPTION =
            Factory.<String>option(GlobalId.EDITFILE)
                    .name("editf'ile")
                    .dataType(String.class)
                    .defaultValue("afiedt.buf")
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new EditfileSetting.EditfileTransformer())
                    .build();

    /**
     * On Windows the transformer allows only the ASCII themes; elsewhere it allows all themes.
     * Both the list and the default are fixed once, when the class initializes.
     */
    private static final Option<String> PRINTTHEME_OPTION =
            Factory.<String>option(GlobalId.PRINTTHEME)
                    .name("print'theme")
                    .dataType(String.class)
                    .defaultValue(PrintTheme.getDefault().toString())
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new StringEnum((PlatformUtils.isWindows() ? PrintTheme.getAsciiThemes() : PrintTheme.getAllThemes()).toArray(new String[0])))
                    .build();

    /**
     * Errordetails accepts OFF, ON or VERBOSE, defaults to ON, and its completer offers the same
     * three words.
     */
    private static final Option<String> ERRORDETAILS_OPTION =
            Factory.<String>option(GlobalId.ERRORDETAILS)
                    .name("errord'etails")
                    .dataType(String.class)
                    .defaultValue(ON)
                    .transformer(new StringEnum(OFF, ON, "VERBOSE"))
                    .completer((prefix, ctx, transformedOptionsMap) ->
                            List.of(
                            new CompletionItem(OFF),
                            new CompletionItem(ON),
                            new CompletionItem("VERBOSE"))
                    )
                    .build();

    /**
     * The StringEnum uses literals that equal the ON, OFF and READONLY constants offered by the
     * completer. Only set and show capabilities are attached.
     */
    private static final Option<String> NET_OPTION =
            Factory.<String>option(GlobalId.NET)
                    .dataType(String.class)
                    .defaultValue(ON)
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new StringEnum("ON", "OFF", "READONLY"))
                    .completer((prefix, ctx, transformedOptionsMap) ->
                            List.of(
                                    new CompletionItem(ON),
                                    new CompletionItem(OFF),
                                    new CompletionItem(READONLY))
                    )
                    .capability(SetCapability.getDefault())
                    .capability(ShowCapability.getDefault())
                    .build();

    /**
     * Closecursor is a Boolean on/off option with default set and show capabilities and no store
     * capability.
     */
    private static final Option<Boolean> CLOSECURSOR_OPTION =
            Factory.<Boolean>option(GlobalId.CLOSECURSOR)
                    .name("closecur'sor")
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.FALSE)
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new SqlPlusOnOffTransformer("closecursor"))
                    .completer(new OnOffCompleter())
                    .capability(SetCapability.getDefault())
                    .capability(ShowCapability.getDefault())
                    .build();

    /**
     * Time is an on/off flag, FALSE by default, with no restriction level and no capabilities.
     */
    private static final Option<Boolean> TIME_OPTION =
            Factory.<Boolean>option(GlobalId.TIME)
                    .name("ti'me")
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.FALSE)
                    .transformer(new SqlPlusOnOffTransformer("time"))
                    .completer(new OnOffCompleter())
                    .build();

    /**
     * Timing registers begin-watcher and end-watcher handlers plus a predicate from TimingSetting,
     * and it also stores its value.
     */
    private static final Option<Boolean> TIMING_OPTION =
            Factory.<Boolean>option(GlobalId.TIMING)
                    .name("timi'ng")
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.FALSE)
                    .transformer(new SqlPlusOnOffTransformer("timing"))
                    .completer(new OnOffCompleter())
                    .capability(SetCapability.<Boolean>builder()
                            .handler(EventsHandler.EventType.BEGIN_WATCHER, TimingSetting::beginWatcher)
                            .handler(EventsHandler.EventType.END_WATCHER, TimingSetting::endWatcher)
                            .watcherPredicate(TimingSetting::isWatcherActive)
                            .build())
                    .capability(ShowCapability.getDefault())
                    .capability(StoreCapability.getDefault())
                    .build();

    /**
     * Exitcommit defaults to TRUE and shares the R4_ABORT_SCRIPT level with autocommit.
     */
    private static final Option<Boolean> EXITCOMMIT_OPTION =
            Factory.<Boolean>option(GlobalId.EXITCOMMIT)
                    .name("exitc'ommit")
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.TRUE)
                    .restrictionLevel(Restricted.Level.R4_ABORT_SCRIPT)
                    .transformer(new SqlPlusOnOffTransformer("exitcommit"))
                    .completer(new OnOffCompleter())
                    .build();

    /**
     * Echo is open at restriction level NONE and has no name or completer. On a handle event it
     * records that echo was set explicitly. The end-watcher handler and predicate come from
     * EchoSettingSupport.
     */
    private static final Option<Boolean> ECHO_OPTION =
            Factory.<Boolean>option(GlobalId.ECHO)
                    .dataType(Boolean.class)
                    .defaultValue(false)
                    .restrictionLevel(Restricted.Level.NONE)
                    .transformer(new SqlPlusOnOffTransformer("echo"))
                    .capability(SetCapability.<Boolean>builder()
                            .handler(EventsHandler.EventType.HANDLE_EVENT, EchoSettingSupport::markEchoExplicitlySet)
                            .handler(EventsHandler.EventType.END_WATCHER, EchoSettingSupport::handleEchoWatcherEnd)
                            .watcherPredicate(EchoSettingSupport::isEchoWatcherActive)
                            .build())
                    .capability(ShowCapability.getDefault())
                    .capability(StoreCapability.getDefault())
                    .build();

    /**
     * Colinvisible is the only option here that sets a helpId. Its handler stores the flag as a
     * context property.
     */
    private static final Option<Boolean> COLINVISIBLE_OPTION =
            Factory.<Boolean>option(GlobalId.COLINVISIBLE)
                    .name("colinvi'sible")
                    .helpId("SETCOLINVISIBLE")
                    .dataType(Boolean.class)
                    .defaultValue(false)
                    .completer(new OnOffCompleter())
                    .transformer(new SqlPlusOnOffTransformer("colinvisible"))
                    .capability(SetCapability.<Boolean>builder()
                            .handler((settingsContext, settingPath, value) -> {
                                // Boolean.TRUE.equals turns a null value into false, so the
                                // property always receives a definite Boolean.
                                settingsContext.getScriptRunnerContext().putProperty(
                                        "sqlcl.set.colinvisible",
                                        Boolean.TRUE.equals(value)
                                );
                                return true;
                            })
                            .build())
                    .capability(ShowCapability.getDefault())
                    .capability(StoreCapability.getDefault())
                    .build();

    /**
     * Embedded is a Boolean on/off option, FALSE by default, with no capabilities.
     */
    private static final Option<Boolean> EMBEDDED_OPTION =
            Factory.<Boolean>option(GlobalId.EMBEDDED)
                    .name("emb'edded")
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.FALSE)
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new SqlPlusOnOffTransformer("embedded"))
                    .completer(new OnOffCompleter())
                    .build();

    /**
     * Its field name has no _OPTION suffix. It uses the generic OnOffTransformer rather than the
     * SqlPlus one, and set, show and store all delegate to SetMouseSupport.
     */
    private static final Option<Boolean> MOUSE =
            Factory.<Boolean>option(GlobalId.MOUSE)
                    .name("mouse")
                    .dataType(Boolean.class)
                    .defaultValue(false)
                    .transformer(new OnOffTransformer())
                    .completer(new OnOffCompleter())
                    .capability(SetCapability.<Boolean>builder()
                            .handler(SetMouseSupport::handleSetMouse)
                            .build())
                    .capability(ShowCapability.<Boolean>builder()
                            .formatter(SetMouseSupport::showFormat)
                            .build())
                    .capability(StoreCapability.<Boolean>builder()
                            .formatter(SetMouseSupport::storeFormat)
                            .build())
                    .build();

    /**
     * Linenumbers defaults to TRUE, and its set handler forwards the flag to the console reader.
     */
    private static final Option<Boolean> LINENUMBERS_OPTION =
            Factory.<Boolean>option(GlobalId.LINENUMBERS)
                    .dataType(Boolean.class)
                    .defaultValue(Boolean.TRUE)
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new SqlPlusOnOffTransformer("linenumbers"))
                    .completer(new OnOffCompleter())
                    .capability(SetCapability.<Boolean>builder()
                            .handler((settingsContext, settingPath, value) -> {
                                // The console reader can be null. In that case nothing is applied,
                                // yet the handler still returns true and the value is kept.
                                IConsoleReader consoleReader = settingsContext.getScriptRunnerContext().getSQLPlusConsoleReader();
                                if (consoleReader != null) {
                                    consoleReader.setLineNumbers(Boolean.TRUE.equals(value));
                                }
                                return true;
                            })
                            .build())
                    .capability(ShowCapability.getDefault())
                    .capability(StoreCapability.getDefault())
                    .build();

    /**
     * The editor defaults to vi. Its transformer and completer come from EditorSettingSupport.
     * Show and store pass only the value, dropping the context and path.
     */
    private static final Option<String> EDITOR_OPTION =
            Factory.<String>option(GlobalId.EDITOR)
                    .name("editor")
                    .dataType(String.class)
                    .defaultValue("vi")
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(EditorSettingSupport.transformer())
                    .completer(EditorSettingSupport.completer())
                    .capability(SetCapability.<String>builder()
                            .handler((settingsContext, settingPath, value) -> EditorSettingSupport.applyEditorMode(settingsContext, settingPath, value))
                            .build())
                    .capability(ShowCapability.<String>builder()
                            .formatter((settingsContext, settingPath, value) -> EditorSettingSupport.formatShowValue(value))
                            .build())
                    .capability(StoreCapability.<String>builder()
                            .formatter((settingsContext, settingPath, value) -> EditorSettingSupport.formatStoreValue(value))
                            .build())
                    .build();

    /**
     * Noverwrite accepts ON, OFF or WARN and starts at WARN. There is no completer and no store
     * capability.
     */
    private static final Option<String> NOVERWRITE_OPTION =
            Factory.<String>option(GlobalId.NOVERWRITE)
                    .name("noverwrite")
                    .dataType(String.class)
                    .defaultValue("WARN")
                    .restrictionLevel(Restricted.Level.R4)
                    .transformer(new StringEnum("ON", OFF, "WARN"))
                    .capability(SetCapability.getDefault())
                    .capability(ShowCapability.getDefault())
                    .build();

    /**
     * Appinfo holds an AppinfoValue object, not a primitive or String. Its default, transformer,
     * set handler, show formatter and store formatter all come from AppinfoSetting.
     */
    private static final Option<AppinfoSetting.AppinfoValue> APPINFO_OPTION =
            Factory.<AppinfoSetting.AppinfoValue>option(GlobalId.APPINFO)
                    .name("appi'nfo")
                    .dataType(AppinfoSetting.AppinfoValue.class)
                    .defaultValue(AppinfoSetting.defaultValue())
                    .transformer(AppinfoSetting.transformer())
                    .completer(new OnOffCompleter())
                    .capability(SetCapability.<AppinfoSetting.AppinfoValue>builder()
                            .handler(AppinfoSetting::applySetting)
                            .build())
                    .capability(ShowCapability.<AppinfoSetting.AppinfoValue>builder()
                            .formatter(AppinfoSetting::formatShowValue)
                            .build())
                    .capability(StoreCapability.<AppinfoSetting.AppinfoValue>builder()
                            .formatter(AppinfoSetting::formatStoreValue)
                            .build())
                    .build();


    /**
     * Builds a new Type named GLOBAL from the shared static options. The order of add calls
     * differs from the GlobalId order. Each of the 42 option fields is added exactly once, so an
     * option that is declared but never added here cannot be reached through the Type.
     */
    public static Type createType() {
        return Factory.type(GlobalId.GLOBAL)
                .add(ERRORDETAILS_OPTION)
                .add(AUTOCOMMIT_OPTION)
                .add(HEADING_OPTION)
                .add(HEADSEP_OPTION)
                .add(NET_OPTION)
                .add(GLOGIN_OPTION)
                .add(PAGESIZE_OPTION)
                .add(LONG_OPTION)
                .add(COLSEP_OPTION)
                .add(COPYCOMMIT_OPTION)
                .add(CON_NAME_OPTION)
                .add(CON_ID_OPTION)
                .add(LINESIZE_OPTION)
                .add(LONGCHUNKSIZE_OPTION)
                .add(LDAPCON_OPTION)
                .add(EDITFILE_OPTION)
                .add(PRINTTHEME_OPTION)
                .add(ARRAYSIZE_OPTION)
                .add(AUTOPRINT_OPTION)
                .add(TRIMOUT_OPTION)
                .add(TRIMSPOOL_OPTION)
                .add(CLASSICMODE_OPTION)
                .add(ESCAPE_OPTION)
                .add(ENCODING_OPTION)
                .add(ESCCHAR_OPTION)
                .add(CONCAT_OPTION)
                .add(CLOSECURSOR_OPTION)
                .add(TIME_OPTION)
                .add(TIMING_OPTION)
                .add(EXITCOMMIT_OPTION)
                .add(ECHO_OPTION)
                .add(COLINVISIBLE_OPTION)
                .add(EMBEDDED_OPTION)
                .add(SHOWMODE_OPTION)
                .add(BLOCKTERMINATOR_OPTION)
                .add(SQLBLANKLINES_OPTION)
                .add(MOUSE)
                .add(LINENUMBERS_OPTION)
                .add(EDITOR_OPTION)
                .add(NOVERWRITE_OPTION)
                .add(APPINFO_OPTION)
                .add(RESTRICT_OPTION)
                .build();
    }

    /**
     * GLOBAL names the Type itself, and each of the other 42 constants is the id of exactly one
     * option field. Being private, the ids can only be bound to options from inside this class.
     */
    private enum GlobalId implements Id {
        GLOBAL,
        ERRORDETAILS,
        ARRAYSIZE,
        TRIMOUT,
        TRIMSPOOL,
        CLASSICMODE,
        ESCAPE,
        ENCODING,
        ESCCHAR,
        CONCAT,
        PAGESIZE,
        LINESIZE,
        LONGCHUNKSIZE,
        LDAPCON,
        EDITFILE,
        PRINTTHEME,
        CLOSECURSOR,
        TIME,
        TIMING,
        AUTOPRINT,
        EXITCOMMIT,
        COLINVISIBLE,
        EMBEDDED,
        ECHO,
        NET,
        GLOGIN,
        LONG,
        COLSEP,
        COPYCOMMIT,
        CON_NAME,
        CON_ID,
        MOUSE,
        EDITOR,
        BLOCKTERMINATOR,
        SQLBLANKLINES,
        SHOWMODE,
        NOVERWRITE,
        RESTRICT,
        HEADING,
        HEADSEP,
        APPINFO,
        LINENUMBERS,
        AUTOCOMMIT
    }
}
