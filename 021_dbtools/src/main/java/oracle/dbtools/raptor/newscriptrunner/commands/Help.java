/*
 * Answers the HELP command by parsing its arguments into a command word and an optional
 * slash-joined subcommand. It first tries to show one section of a structured help page. Failing
 * that, it builds lazily evaluated help suppliers from the HelpMessages bundle and from every
 * command in CommandRegistry. It then looks the request up in the general, SET and SHOW maps in
 * that order. When nothing matches, it prints an index of topics with their descriptions, prefixed
 * by a not-found message if a topic was named. All text goes out through the overridable write
 * methods on the script runner context.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.StructuredHelpPage;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.util.print.FormattedTable;
import oracle.dbtools.util.print.PrintTheme;
import oracle.dbtools.util.print.TerminalTableFormatter;

/**
 * Command listener whose grammar, built in createType, turns the words after HELP into a HelpArgs
 * value that handleEvent reads back from the parsed command.
 */
public class Help extends ParsedCommandListener {

    /**
     * Returns its argument unchanged here; both column printers call it only for names found in
     * sqlplusTags.
     */
    protected String highlightBold(String s) {
        return s;
    }

    /**
     * Delegates to the three-argument form with a line count of zero.
     */
    protected void write(ScriptRunnerContext ctx, String msg) {
        write(ctx, msg, 0);
    }

    protected void write(ScriptRunnerContext ctx, String msg, int lines) {
        ctx.write(msg);
    }

    /**
     * Platform line separator, appended after every help page and used between listing rows.
     */
    private final String linesep = System.lineSeparator();

    /**
     * Fallback layout width in characters, used when no console reader is available or, in the
     * simple column printer, when the console is narrower.
     */
    private final int defaultWidth = 82;

    /**
     * Always returns true, even after an exception, so the command counts as handled whether or
     * not any help text was found.
     */
    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        try {
            // Without arguments, the grammar's default value is used, so command and subcommand
            // are both null and the index is shown.
            HelpArgs args = (HelpArgs) parsedCommand.getGrammarValue();
            String command = args.command;
            String subcommand = args.subcommand;
            // The page path is just the upper-cased command word, for example "alias list" gives
            // command "alias", subcommand "list" and pagePath "ALIAS".
            String pagePath = command != null ? command.toUpperCase() : "";
            // The structured path is only tried when there is a subcommand, and it returns early
            // only if the named section exists and has a line number; in every other case control
            // falls through to the plain page or index.
            if (subcommand != null && !subcommand.isEmpty()) {
                Optional<StructuredHelpReference> structuredPage = getStructuredHelpForCommand(command, subcommand,
                        pagePath, ctx);
                if (structuredPage.isPresent()) {
                    StructuredHelpReference ref = structuredPage.get();
                    Optional<Integer> lineNumber = ref.getSectionLineNumber();
                    if (lineNumber.isPresent()) {
                        write(ctx, ref.getContent() + linesep, lineNumber.get());
                        return true;
                    }
                }
            }
            String helpContent = HelpOnOrIndex(command, pagePath, ctx) + linesep;
            write(ctx, helpContent);
        } catch (Exception e) {
            // Reports the error to the user, then logs the full exception with its top stack frame
            // as the message; getStackTrace()[0] assumes the trace is not empty.
            ctx.write(e.getLocalizedMessage() + "\n");
            Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
        return true;
    }

    /**
     * Chooses between three outcomes: the index for a blank command, this command's own page for
     * "help" or "?", and a topic lookup for anything else.
     */
    private String HelpOnOrIndex(String command, String pagePath, ScriptRunnerContext ctx) throws Exception {
        if (command == null || command.isBlank()) {
            // Empty command and page path make the lookup in getHelpProperty miss unless something
            // is stored under an empty key, so it ends in buildHelpHelp with no not-found prefix.
            return getHelpProperty("", "", ctx);
        } else if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("?")) {
            // help on the help command itself
            return getHelp(ctx, Id.HELP.getName()).orElse("");
        } else {
            // The value is the single topic lookup result; the concatenation adds nothing beyond
            // it.
            String help = "";
            String helpbit = getHelpProperty(command, pagePath, ctx);
            help += helpbit;
            return help;
        }
    }

    /**
     * Finds the first registered listener whose parser type's synonyms match the upper-cased
     * command, then builds its help pages and wraps the structured page for the expanded path
     * together with the expanded section path.
     */
    private Optional<StructuredHelpReference> getStructuredHelpForCommand(String command, String subcommand,
            String pagePath, ScriptRunnerContext ctx) {
        if (command == null || command.isBlank()) {
            return Optional.empty();
        }
        String reqKey = command.toUpperCase();
        // Entries that are not CommandListener instances have no parser type to match against, so
        // they are skipped.
        for (IHelp help : CommandRegistry.getCommandsWithHelp()) {
            if (!(help instanceof CommandListener)) {
                continue;
            }
            Type type = ((CommandListener) help).getParserType();
            if (type != null && type.getSynonyms().matches(reqKey)) {
                String expandedPagePath = expandPagePath(type, pagePath);
                String expandedSectionPath = expandSectionPath(type, subcommand);
                HelpPages helpPages = buildHelpPagesForCommand(help, type, ctx);
                return helpPages.getStructured(expandedPagePath)
                        .map(page -> new StructuredHelpReference(page, expandedSectionPath));
            }
            // A help entry whose plain command name equals the key but whose type did not match
            // ends the scan, so later entries are not tried and the result is empty.
            if (help.getCommand().toUpperCase().equals(reqKey)) {
                break;
            }
        }
        return Optional.empty();
    }

    /**
     * The context's "linesize" property must be present and numeric; otherwise the parse throws
     * and the error is reported by handleEvent's catch block.
     */
    private HelpPages buildHelpPagesForCommand(IHelp help, Type type, ScriptRunnerContext ctx) {
        int lineSize = Integer.parseInt(ctx.getProperty("linesize").toString());
        // Colour codes are enabled only when running on the command line, and the pages come from
        // both the help's own container and assemblers derived from the parser type.
        return new HelpPagesBuilder(ctx.getEnvironment()).lineSize(lineSize).enableColorCode(ctx.isCommandLine())
                .addHelpContainerFor(help).addPages(new CommandPageAssemblers(type)).build();
    }

    /**
     * Pairs a structured page with the section path to look up in it; an empty line number means
     * that section is not on the page.
     */
    private static final class StructuredHelpReference {
        private final StructuredHelpPage page;
        private final String sectionPath;

        private StructuredHelpReference(StructuredHelpPage page, String sectionPath) {
            this.page = page;
            this.sectionPath = sectionPath;
        }

        private String getContent() {
            return page.getContent();
        }

        private Optional<Integer> getSectionLineNumber() {
            return page.getSectionLineNumber(sectionPath);
        }
    }

    /**
     * Identifiers for the command type and for each grammar rule that createType defines.
     */
    private enum Id implements oracle.dbtools.raptor.newscriptrunner.util.parser.Id {
        HELP,
        SET_RULE,
        SETTING_VARIABLE,
        SHOW_RULE,
        PATH
    }

    /**
     * Parsed HELP arguments; subcommand is non-null only for the PATH form with two or more words.
     */
    private static class HelpArgs {
        final String command;
        final String subcommand;

        private HelpArgs(String command, String subcommand) {
            this.command = command;
            this.subcommand = subcommand;
        }

        /**
         * Node 0 is the literal "set" word, node 1 the namespace and the optional node 2 the
         * setting. The namespace and setting are joined by SettingPath and prefixed with "set"
         * without a separator, which gives the key form the SET helps are stored under once
         * upper-cased.
         */
        static HelpArgs fromSet(List<Node> nodes, TransformContext context, Environment environ) {
            String nameSpace = (String) nodes.get(1).getValue();
            String setting = nodes.size() > 2 ? (String) nodes.get(2).getValue() : null;
            try {
                SettingPath path = setting == null ? SettingPath.of(nameSpace) : SettingPath.of(nameSpace, setting);
                return new HelpArgs("set" + path.fullPath(), null);
            } catch (IllegalArgumentException e) {
                return new HelpArgs("set" + nameSpace, null);
            }
        }

        /**
         * Same shape as fromSet, with node 0 being "show" or its abbreviation "sh" and keys
         * prefixed with "show".
         */
        static HelpArgs fromShow(List<Node> nodes, TransformContext context, Environment environ) {
            String nameSpace = (String) nodes.get(1).getValue();
            String setting = nodes.size() > 2 ? (String) nodes.get(2).getValue() : null;
            try {
                SettingPath path = setting == null ? SettingPath.of(nameSpace) : SettingPath.of(nameSpace, setting);
                return new HelpArgs("show" + path.fullPath(), null);
            } catch (IllegalArgumentException e) {
                return new HelpArgs("show" + nameSpace, null);
            }
        }

        /**
         * Zero words yields the index request, and one word yields a plain command. More words
         * keep the first as the command and join the rest with "/", for example [alias, list, x]
         * gives command "alias" and subcommand "list/x".
         */
        static HelpArgs fromPath(List<Node> nodes, TransformContext context, Environment environment) {
            if (nodes.isEmpty()) {
                return new HelpArgs(null, null);
            }
            if (nodes.size() == 1) {
                return new HelpArgs((String) nodes.get(0).getValue(), null);
            }
            String cmd = (String) nodes.get(0).getValue();
            String sub = nodes.subList(1, nodes.size()).stream().map(node -> (String) node.getValue())
                    .collect(Collectors.joining("/"));
            return new HelpArgs(cmd, sub);
        }
    }

    @Override
    protected Type createType() {
        // The top HELP rule is a choice between the set form, the show form and a free list of
        // words. The set and show forms have their own builders so the namespace and setting
        // collapse into one lookup key, and every other case goes through fromPath.
        return Factory.type(Id.HELP) //
                .abbrevs("?") //
                .addHelpContainer(
                        new HelpBundleBuilder("oracle.dbtools.raptor.newscriptrunner.commands.help.Help").build()) //
                .set(Factory.grammar() //
                        .dataType(HelpArgs.class) //
                        .defaultValue(new HelpArgs(null, null)) //

                        .add(Factory.rule(Id.HELP) //
                                .helpId() //
                                .eq(Factory.choice(
                                        Factory.ref(Id.SET_RULE), //
                                        Factory.ref(Id.SHOW_RULE), //
                                        Factory.ref(Id.PATH))))

                        .add(Factory.rule(Id.SET_RULE) //
                                .flattened() //
                                .helpId() //
                                .eq(Factory.seq(HelpArgs::fromSet, //
                                        Factory.word("set").helpId(), //
                                        Factory.var("NAMESPACE").helpId("NAMESPACE"), //
                                        Factory.qmark(Factory.var("SETTING").helpId()) //
                                )))

                        .add(Factory.rule(Id.SHOW_RULE) //
                                .flattened() //
                                .helpId() //
                                .eq(Factory.seq(HelpArgs::fromShow, //
                                        Factory.word("show").abbrevs("sh").helpId(), //
                                        Factory.var("NAMESPACE"), //
                                        Factory.qmark(Factory.var("SETTING").helpId()) //
                                )))

                        .add(Factory.rule(Id.PATH) //
                                .flattened() //
                                .helpId() //
                                .eq(Factory.star(HelpArgs::fromPath, Factory.var("PATH")))) //

                        .build()) //
                .build();
    }

    @Override
    public String getDescription() {
        return null;
    }
    
    /**
     * Builds the three supplier maps and a description map, then resolves the request. Suppliers
     * are evaluated lazily, so only the page actually returned is rendered, apart from what
     * SET/SHOW overrides fetch eagerly.
     */
    private String getHelpProperty(String command, String pagePath, ScriptRunnerContext ctx) throws Exception {
        // get hash here so we can add to it and sort
        SortedMap<String, Supplier<String>> setHelps = new TreeMap<>();
        // TreeMaps keep keys sorted, which gives the index and the SET/SHOW listings their
        // alphabetical order.
        SortedMap<String, Supplier<String>> showHelps = new TreeMap<>();
        SortedMap<String, Supplier<String>> commandHelps = new TreeMap<>();
        Collection<String> sqlplusTags = new HashSet<>();
        Map<String, String> commandDescriptions = new HashMap<>();
        // first handle the commands listed in the help message bundle
        Enumeration<String> tagsEnumeration = HelpMessages.getKeys();
        // The bundle's keys are read in full before iterating; every key is routed by its
        // upper-cased prefix.
        ArrayList<String> tags = Collections.list(tagsEnumeration);
        for (String tag : tags) {
            String key = tag.toUpperCase();
            if (key.equals("SET")) {
                // The description is stored under the tag as read from the bundle, while the
                // registry loop below stores descriptions under upper-cased keys.
                commandDescriptions.put(tag, HelpMessages.getString("SET_DESC"));

                // The lambda reads setHelps only when called, so SET entries added later by the
                // registry loop still appear in the SET listing.
                commandHelps.put(key, () -> {
                    return buildSetHelp(ctx, () -> buildHelpMessageHelp("SET"), setHelps);
                });
            } else if (key.startsWith("SET")) {
                commandDescriptions.put(tag, HelpMessages.getString("SET_DESC"));

                setHelps.put(key, () -> {
                    return buildHelpMessageHelp(tag);
                });
            } else if (key.equals("SHOW")) {

                commandDescriptions.put(tag, HelpMessages.getString("SHOW_DESC"));

                commandHelps.put(key, () -> {
                    return buildShowHelp(ctx, () -> buildHelpMessageHelp("SHOW"), showHelps);
                });
            } else if (key.startsWith("SHOW")) {
                commandDescriptions.put(tag, HelpMessages.getString("SHOW_DESC"));

                showHelps.put(key, () -> {
                    return buildHelpMessageHelp(tag);
                });
            } else if (tag.trim().length() > 0) {
                // A general bundle topic takes its description from the key formed by its
                // upper-cased name plus "_DESC".
                commandDescriptions.put(tag, HelpMessages.getString(tag.toUpperCase() + "_DESC"));

                commandHelps.put(key, () -> {
                    return buildHelpMessageHelp(tag);
                });
            }
        }


        // Maps each synonym to the command's upper-cased key, so a request by abbreviation finds a
        // page stored under the key its description has.
        Map<String, String> expandedCommands = new HashMap<>();
        // Registry entries are processed after the bundle, so a registered command with the same
        // upper-cased key replaces the bundle's supplier and description.
        for (IHelp help : CommandRegistry.getCommandsWithHelp()) {
            String tag = help.getCommand();
            String key = tag.toUpperCase();
            if (key.equals("SET")) {
                // If this SET help has a page for the requested path, it is stored in setHelps
                // under the requested command's upper-cased name, replacing any supplier already
                // there.
                overrideSettingHelpWithNewFormatIfExists(help, ctx, command, pagePath, setHelps);
                commandHelps.put(key, () -> {
                    return buildSetHelp(ctx, () -> buildHelpMessageHelp("SET"), setHelps);
                });
            } else if (key.startsWith("SET")) {
                setHelps.put(key, getHelpSupplier(help, ctx, pagePath));
            } else if (key.equals("SHOW")) {
                overrideSettingHelpWithNewFormatIfExists(help, ctx, command, pagePath, showHelps);
                commandHelps.put(key, () -> {
                    return buildShowHelp(ctx, () -> buildHelpMessageHelp("SHOW"), showHelps);
                });
            } else if (key.startsWith("SHOW")) {
                // The registry supplier is stored first and may then be replaced by a page fetched
                // immediately for the requested command, if the help has one.
                showHelps.put(key, getHelpSupplier(help, ctx, pagePath));
                overrideSettingHelpWithNewFormatIfExists(help, ctx, command, pagePath, showHelps);
            } else if (tag.trim().length() > 0) {
                if (help instanceof CommandListener) {
                    Type type = ((CommandListener) help).getParserType();
                    if (type != null) {
                        for (String synonym : type.getSynonyms().get()) {
                            expandedCommands.put(synonym, key);
                        }
                        // Commands with a parser type have their page path expanded through the
                        // type's nested synonyms before the page is fetched.
                        commandHelps.put(key, getHelpSupplier(help, type, ctx, pagePath));
                    } else {
                        commandHelps.put(key, getHelpSupplier(help, ctx, pagePath));
                    }
                } else {
                    commandHelps.put(key, getHelpSupplier(help, ctx, pagePath));
                }
            }
            if (!help.isSqlPlus()) {
                sqlplusTags.add(key);
            }
            // Description for the index, keyed by the upper-cased command name, which is the form
            // printColumns looks up.
            commandDescriptions.put(key, help.getDescription());
        }

        // search for requested topic (if show/set handle separately)
        String retVal = null;
        // Matching is case-insensitive because every stored key and the request are upper-cased.
        String reqKey = command.toUpperCase();

        Supplier<String> helpSupplier = commandHelps.get(reqKey);
        if (helpSupplier == null) {
            // When a direct key misses, the request is treated as a synonym, for example an
            // abbreviation maps to its command's full key.
            String expandedReqKey = expandedCommands.get(reqKey);
            if (expandedReqKey != null) {
                helpSupplier = commandHelps.get(expandedReqKey);
            }
        }
        if (helpSupplier != null) {
            retVal = helpSupplier.get();
        }
        // A supplier may return null when its page is absent, so each later map is still tried
        // even after a key was found.
        if (retVal == null) {
            helpSupplier = setHelps.get(reqKey);
            if (helpSupplier != null) {
                retVal = helpSupplier.get();
            }
        }

        if (retVal == null) {
            helpSupplier = showHelps.get(reqKey);
            if (helpSupplier != null) {
                retVal = helpSupplier.get();
            }
        }
        if (retVal == null) {
            // Slashes in the page path become spaces so the not-found message shows the topic as
            // typed words.
            retVal = buildHelpHelp(ctx, pagePath.replace("/", " "), commandHelps, sqlplusTags, commandDescriptions);
        }
        return retVal;
    }

    /**
     * Fetches the page eagerly and, if present, stores a constant supplier under the requested
     * command's upper-cased name; nothing changes when the help has no page for this path.
     */
    private void overrideSettingHelpWithNewFormatIfExists(IHelp help, ScriptRunnerContext ctx, String command,
            String pagePath, SortedMap<String, Supplier<String>> existingHelps) {
        Optional<String> opt = help.getHelp(ctx, pagePath);
        if (opt.isPresent()) {
            String helpPage = opt.get();
            existingHelps.put(command.toUpperCase(), () -> {
                return helpPage;
            });
        }
    }

    /**
     * The supplier yields null rather than an empty string when no page exists, so getHelpProperty
     * falls through to its next map.
     */
    private Supplier<String> getHelpSupplier(IHelp iHelp, ScriptRunnerContext ctx, String pagePath) {
        return () -> {
            Optional<String> stringOpt = iHelp.getHelp(ctx, pagePath);
            return stringOpt.isPresent() ? stringOpt.get() : null;
        };
    }

    /**
     * The expanded path is computed when the supplier runs; expandPagePath never returns null, so
     * the null branch is not reached.
     */
    private Supplier<String> getHelpSupplier(IHelp iHelp, Type type, ScriptRunnerContext ctx, String pagePath) {
        return () -> {
            String expandedPagePath = expandPagePath(type, pagePath);
            if (expandedPagePath != null) {
                Optional<String> stringOpt = iHelp.getHelp(ctx, expandedPagePath);
                return stringOpt.isPresent() ? stringOpt.get() : null;
            }
            return null;
        };
    }

    /**
     * Rebuilds a page path in canonical names. The first component is always replaced by the
     * type's own name, and each later component is replaced by the name of the nested type whose
     * synonyms match it, descending into that type. A component that matches no nested type is
     * kept upper-cased and the descent stays at the current level. For example, "AL/LS" with type
     * name ALIAS and a nested type LIST matching "LS" gives "ALIAS/LIST".
     */
    private String expandPagePath(Type type, String pagePath) {
        StringBuilder buff = new StringBuilder(type.getName());
        String[] pageComponents = pagePath.split("/");
        for (int c = 1; c < pageComponents.length; c++) {
            String pageComponent = pageComponents[c].toUpperCase();
            buff.append('/');
            boolean foundComponent = false;
            for (Type nestedType : type.getNestedTypes()) {
                if (nestedType.getSynonyms().matches(pageComponent)) {
                    buff.append(nestedType.getName());
                    type = nestedType;
                    foundComponent = true;
                    break;
                }
            }
            if (!foundComponent) {
                buff.append(pageComponent);
            }
        }
        return buff.toString();
    }

    /**
     * Like expandPagePath but starting at component 0 and without prefixing the type name, so
     * "ls/x" becomes "LIST/X" when only "LS" matches a nested type named LIST.
     */
    private String expandSectionPath(Type type, String sectionPath) {
        StringBuilder buff = new StringBuilder();
        String[] pageComponents = sectionPath.split("/");
        for (int c = 0; c < pageComponents.length; c++) {
            String pageComponent = pageComponents[c].toUpperCase();
            if (buff.length() > 0) {
                buff.append('/');
            }
            boolean foundComponent = false;
            for (Type nestedType : type.getNestedTypes()) {
                if (nestedType.getSynonyms().matches(pageComponent)) {
                    buff.append(nestedType.getName());
                    type = nestedType;
                    foundComponent = true;
                    break;
                }
            }
            if (!foundComponent) {
                buff.append(pageComponent);
            }
        }
        return buff.toString();
    }
    /**
     * Lays out a grid of equal-width cells, each holding an item padded to the longest item length
     * plus three spaces.
     */
    private String printColumns(Collection<? extends CharSequence> items, ScriptRunnerContext ctx,
            Collection<String> sqlplusTags) {
        StringBuilder s = new StringBuilder();
        if (items == null || items.isEmpty()) {
            return "";
        }
        int width = defaultWidth;
        // try to get width of current screen
        if (ctx.isCommandLine() && (ctx.getSQLPlusConsoleReader() != null)
                && (ctx.getSQLPlusConsoleReader().getWidth() > width)) {
            width = ctx.getSQLPlusConsoleReader().getWidth();
        }

        int maxWidth = 0;
        for (CharSequence item : items) {
            maxWidth = Math.max(maxWidth, item.length());
        }
        // add a few empty spaces between columns
        maxWidth += 3;

        StringBuilder buff = new StringBuilder();
        int cols = width / maxWidth;
        int col = 0;
        for (CharSequence item : items) {
            String name = item.toString();
            if (sqlplusTags.contains(name)) {
                name = highlightBold(name);
            }
            if (col < cols) {
                buff.append(name);
                // a space for padding
                for (int i = 0; i < (maxWidth - item.length()); i++) {
                    buff.append(' ');
                }
                col++;
            } else {
                s.append(buff.toString()).append(linesep);
                buff.setLength(0);
                col = 0;
                buff.append(name);
                for (int i = 0; i < (maxWidth - item.length()); i++) {
                    buff.append(' ');
                }
                col++;
            }
        }

        if (buff.length() > 0) {
            s.append(buff.toString());
        }

        return s.toString();

    }

    /**
     * Renders a two-column table of topic name and description through the terminal table
     * formatter, using the console width when a console reader exists and 82 otherwise.
     */
    private String printColumns(Collection<? extends CharSequence> items, ScriptRunnerContext ctx,
            Collection<String> sqlplusTags, Map<String, String> commandDescriptions) {

        if (items == null || items.isEmpty()) {
            return "";

        }
        int width = ctx.getSQLPlusConsoleReader() != null ? ctx.getSQLPlusConsoleReader().getWidth() : defaultWidth;


        StringBuilder buff = new StringBuilder();
        List<List<String>> helpTable = new ArrayList<>();
        PrintTheme setTheme = PrintTheme.getTheme(String.valueOf(PrintTheme.EMPTY));

        for (CharSequence item : items) {
            List<String> cols = new ArrayList<>();
            String name = item.toString();
            // The description is looked up before highlighting, so the map is keyed by the plain
            // upper-cased name.
            String description = commandDescriptions.get(name);
            if (sqlplusTags.contains(name)) {
                name = highlightBold(name);
            }
            // Null names or descriptions become empty cells so every row has exactly two columns.
            cols.add(name == null ? "" : name);
            cols.add(description == null ? "" : description);

            helpTable.add(cols);

        }

        TerminalTableFormatter terminalTableFormatter = new TerminalTableFormatter(helpTable, setTheme, true, width);
        FormattedTable formattedTable = terminalTableFormatter.format();
        return terminalTableFormatter.renderToString(formattedTable);

    }

    /**
     * Appends the SET header, then lists every SET key without its "SET" prefix, three per line.
     * Each name is preceded by two spaces and left-aligned in 50 characters.
     */
    private String buildSetHelp(ScriptRunnerContext ctx, Supplier<String> setHeaderSupplier,
            SortedMap<String, Supplier<String>> setHelps) {
        StringBuilder retBuff = new StringBuilder();
        retBuff.append(setHeaderSupplier.get());

        // Each setting known to the Settings service is added to the shared setHelps map with an
        // empty-string page, so it appears in the listing, and a later lookup by that key returns
        // an empty page rather than null.
        Map<SettingPath, Option<?>> settings = ctx.getService(Settings.class).getAllSettings();
        for (SettingPath path : settings.keySet()) {
            String p = path.toString().toUpperCase();
            setHelps.put("SET" + p, () -> "");
        }

        List<String> commands = new ArrayList<>();
        for (String mytag : setHelps.keySet()) {
            if (mytag.startsWith("SET")) {
                // Strips the three-letter prefix, for example "SETX" becomes "X".
                commands.add(mytag.substring(3).trim());
            }
        }

        int columns = 3;
        int columnWidth = 50; // adjust as per your command lengths
        retBuff.append(linesep);
        for (int i = 0; i < commands.size(); i++) {
            String cmd = commands.get(i);
            retBuff.append(String.format("  %-" + columnWidth + "s", cmd));

            // After every 3 columns, add a new line
            if ((i + 1) % columns == 0 || i == commands.size() - 1) {
                retBuff.append(linesep);
            }
        }
        return retBuff.toString();
    }

    /**
     * Mirror of buildSetHelp for SHOW, except the settings are added to showHelps before the
     * header is fetched and the stripped prefix is four letters.
     */
    private String buildShowHelp(ScriptRunnerContext ctx, Supplier<String> showHeaderSupplier,
            SortedMap<String, Supplier<String>> showHelps) {
        Map<SettingPath, Option<?>> settings = ctx.getService(Settings.class).getAllSettings();
        for (SettingPath path : settings.keySet()) {
            String p = path.toString().toUpperCase();
            showHelps.put("SHOW" + p, () -> "");
        }

        StringBuilder retBuff = new StringBuilder();
        retBuff.append(showHeaderSupplier.get());

        List<String> commands = new ArrayList<>();
        for (String mytag : showHelps.keySet()) {
            if (mytag.startsWith("SHOW")) {
                commands.add(mytag.substring(4).trim());
            }
        }


        int columns = 3;
        int columnWidth = 50; // adjust as per your command lengths
        retBuff.append(linesep);
        for (int i = 0; i < commands.size(); i++) {
            String cmd = commands.get(i);
            retBuff.append(String.format("  %-" + columnWidth + "s", cmd));

            // After every 3 columns, add a new line
            if ((i + 1) % columns == 0 || i == commands.size() - 1) {
                retBuff.append(linesep);
            }
        }
        return retBuff.toString();
    }

    /**
     * Builds the index page, preceded by a not-found message when a topic was named. It uses
     * either a fixed 120-character grid of command keys when the context's "classicmode" property
     * is true, or the name and description table otherwise.
     */
    private String buildHelpHelp(ScriptRunnerContext ctx, String requestedTag,
            SortedMap<String, Supplier<String>> commandHelps, Collection<String> sqlplusTags,
            Map<String, String> commandDescriptions) {
        String retVal = "";
        if (requestedTag != null && requestedTag.length() > 0) {
            retVal += MessageFormat.format(Messages.getString("Help.ObjectNotFound"), requestedTag);
        }
        retVal += Messages.getString("LIST_OF_HELP_TOPICS");

       
        StringBuilder helpTableBuff = new StringBuilder();

        if (ctx.getProperty("classicmode") != null
                && Boolean.parseBoolean(ctx.getProperty("classicmode").toString())) {
            // classic layout: plain fixed-width columns
            int cols = 120;
            int maxlen = 0;
            for (String item : commandHelps.keySet()) {
                if (item.length() > maxlen) {
                    maxlen = item.length();
                }
            }
            // The column count comes from the longest key plus one, for example a longest key of
            // 11 characters gives 120 / 12 = 10 columns.
            int noscols = 120 / (maxlen + 1);
            String output = "";
            String line = "";
            int col = 0;
            for (String item : commandHelps.keySet()) {
                if (col >= noscols) {
                    output += line + linesep;
                    line = "";
                    col = 0;
                }
                // Builds a string of maxlen minus the item's length spaces by filling a char array
                // and replacing its null characters.
                String pad = new String(new char[maxlen - item.length()]).replace('\0', ' ');
                line += item + pad;
                col++;
            }
            if (line.length() > 0) {
                output += line + linesep;
            }
            retVal += output;
        } else {

            retVal += printColumns(commandHelps.keySet(), ctx, sqlplusTags, commandDescriptions);

            if (ctx.isCommandLine())
                retVal = "" + retVal;
        }

        return retVal;
    }

    /**
     * Returns null instead of the bundle text when wasError flags it, so callers treat the topic
     * as having no page.
     */
    private String buildHelpMessageHelp(String tag) {
        String help = HelpMessages.getString(tag);
        if (wasError(help)) {
            help = null;
        }
        return help;
    }

    /**
     * Treats null, and any string that both starts and ends with '!', as no usable text.
     */
    private boolean wasError(String retval) {
        if ((retval == null) || (retval.startsWith("!") && retval.endsWith("!"))) {
            return true;
        }
        return false;
    }
}
