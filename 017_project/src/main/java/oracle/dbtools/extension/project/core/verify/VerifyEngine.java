/*
 * Finds verification services with ServiceLoader and holds them in a lazily built singleton,
 * indexed by lowercase service name and by lowercase group. It can run one service, one group or
 * every group. Each run feeds the services' messages into groupMessages, keyed by group and then
 * by service, and the report and summary methods read that map afterwards, so a run must come
 * before a report. The public run entry points clear earlier messages first, while nested group
 * runs add to them. Display-name maps keep the original casing for output, while every lookup uses
 * lowercase keys.
 */
package oracle.dbtools.extension.project.core.verify;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import lombok.NonNull;

import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.InvalidCommandOptions;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface.MessageLevel;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface.ServiceMessage;
import oracle.dbtools.extension.project.core.verify.services.example.VerifyServiceExample;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.print.FormattedTable;
import oracle.dbtools.util.print.PrintTheme;
import oracle.dbtools.util.print.TerminalTableFormatter;

public class VerifyEngine {
    /**
     * Created by getInstance on first use and dropped by close, so the next getInstance scans for
     * providers again; no locking guards it.
     */
    static VerifyEngine instance;
    /**
     * If two providers share a lowercase name, the later one replaces the earlier one here, even
     * when groups keeps the first one for that group.
     */
    Map<String, VerifyServiceInterface> services = new HashMap<>();
    /**
     * Lowercase group name to a map of lowercase service name to service; runGroup and
     * runAllGroups iterate these in HashMap order, not load order.
     */
    Map<String, HashMap<String, VerifyServiceInterface>> groups = new HashMap<>();
    /**
     * putIfAbsent keeps the casing of the first provider seen for each lowercase key, and that
     * casing is used only when printing.
     */
    Map<String, String> serviceDisplayNames = new HashMap<>();
    Map<String, String> groupDisplayNames = new HashMap<>();
    /**
     * Rows of the table being built by a report, with the header as the first row; each report
     * clears it before adding rows.
     */
    List<List<String>> messagesLists = new ArrayList<>();
    /**
     * Messages from the latest run(s): lowercase group, then lowercase service, then messages in
     * arrival order, filled only through addMessage.
     */
    HashMap<String, HashMap<String, List<ServiceMessage>>> groupMessages = new HashMap<>();

    private VerifyEngine() {
        // Load Services
        ServiceLoader<VerifyServiceInterface> serviceLoader = ServiceLoader.load(VerifyServiceInterface.class, VerifyServiceExample.class.getClassLoader());

        // Example: "Lint" in group "Style" followed by "lint" in group "style" both map to key
        // "lint"; services ends up holding the second, groups keeps the first, and SERVICE_EXISTS
        // is written for "lint".
        for (var service : serviceLoader) {
            var serviceName = service.getName().toLowerCase();
            var groupName = service.getGroup().toLowerCase();

            services.put(serviceName, service);
            serviceDisplayNames.putIfAbsent(serviceName, service.getName());
            groupDisplayNames.putIfAbsent(groupName, service.getGroup());
            GeneralMessages.debugMessage("Verification Service '" + serviceName + "' loaded");
            var supportedGroups = new ArrayList<>(groups.keySet()); // check if group exists
            if (ProjectUtils.ignoreCaseContains(supportedGroups, service.getGroup().toLowerCase())) {
                var groupServices = groups.get(service.getGroup().toLowerCase()); // check if service exists within group
                var groupServiceNames = new ArrayList<>(groupServices.keySet());
                if (ProjectUtils.ignoreCaseContains(groupServiceNames, serviceName)) {
                    ProjectConfig.getCurrentContext().writeln(VerifyMessages.format("SERVICE_EXISTS", service.getName()));
                } else {
                    groups.get(service.getGroup().toLowerCase()).put(serviceName, service);
                }

            } else {
                // The first service seen in a group creates that group's map before being added to
                // it.
                groups.put(service.getGroup().toLowerCase(), new HashMap<>());
                groups.get(service.getGroup().toLowerCase()).put(serviceName, service);
            }
        }
        // Counts distinct lowercase names, so it can be lower than the number of providers
        // iterated.
        GeneralMessages.debugMessage("Found " + services.size() + " services!");
    }

    public static void close() {
        instance=null;
    }
    /**
     * Returns the same instance on later calls, so providers that appear later are not registered
     * unless close is called first.
     */
    public static VerifyEngine getInstance() {

        if (instance == null) {
            instance = new VerifyEngine();
        }
        ServiceLoader<VerifyServiceInterface> serviceLoader = ServiceLoader.load(VerifyServiceInterface.class);
        serviceLoader.reload();

        return instance;
    }

    /**
     * Negative counts are clamped, so pad(-3) gives "" and pad(2) gives two spaces.
     */
    public static String pad(int howMany) {
        return " ".repeat(Math.max(0, howMany));
    }


    /*
     * Execution Engine
     */
    // Helpers
    public boolean serviceExists(String serviceName) {
        // The argument is lowercased before matching against the lowercase keys, which makes the
        // check case-insensitive.
        var serviceNames = new ArrayList<>(services.keySet());
        return ProjectUtils.ignoreCaseContains(serviceNames, serviceName.toLowerCase());
    }

    public boolean groupExists(String groupName) {
        var groupNames = new ArrayList<>(groups.keySet());
        return ProjectUtils.ignoreCaseContains(groupNames, groupName.toLowerCase());
    }

    /**
     * Renders one service's messages from the latest run. If its group has no entry in
     * groupMessages, nothing is written. If the group is present but the service has no messages,
     * only the header row is printed.
     */
    public void reportServiceMessages(String service, Path root) {

        ScriptRunnerContext ctx = ProjectConfig.getCurrentContext();

        var ptheme = (String) ctx.getProperty("printtheme");

        PrintTheme setTheme;
        if (ptheme != null) {
            setTheme = PrintTheme.getTheme(ptheme);
        } else
            setTheme = PrintTheme.getDefault();

        // messagesLists is shared by all reports, so clearing it before adding the header keeps
        // rows from an earlier report out of this table.
        messagesLists.clear();
        writeMessageRowHeader();
        // The group comes from the loaded service, so the name must belong to a registered service
        // for this lookup to return one.
        String group = getService(service.toLowerCase()).getGroup();
        if (groupMessages.get(group.toLowerCase()) != null) {  // Iterate through running results
            List<ServiceMessage> messages = groupMessages
                    .get(group.toLowerCase())
                    .getOrDefault(service.toLowerCase(), Collections.emptyList());
            for (var message : messages) {
                writeMessageRow(group, service, message, root);
            }
            // The terminal width from the console reader lets the formatter wrap the table to fit
            // the screen.
            TerminalTableFormatter terminalTableFormatter = new TerminalTableFormatter(messagesLists, setTheme, true, ctx.getSQLPlusConsoleReader().getWidth());
            FormattedTable formattedTable = terminalTableFormatter.format();
            String renderedMessages = terminalTableFormatter.renderToString(formattedTable);
            ctx.writeln(renderedMessages);

        }
    }

    /**
     * Unlike reportServiceMessages, this always prints, so an unknown group or a group with no
     * messages yields a table holding only the header row.
     */
    public void reportGroupMessages(String group, Path root) {

        ScriptRunnerContext ctx = ProjectConfig.getCurrentContext();

        var ptheme = (String) ctx.getProperty("printtheme");

        PrintTheme setTheme;
        if (ptheme != null) {
            setTheme = PrintTheme.getTheme(ptheme);
        } else
            setTheme = PrintTheme.getDefault();

        messagesLists.clear();
        writeMessageRowHeader();
        if (groupMessages.get(group.toLowerCase()) != null) {  // Iterate through running results
            // Services without messages from the latest run have no key here and are silently
            // absent from the table.
            for (var service : groupMessages.get(group.toLowerCase()).keySet()) {
                List<ServiceMessage> messages = groupMessages
                        .get(group.toLowerCase())
                        .get(service.toLowerCase());
                for (var message : messages) {
                    writeMessageRow(group, service, message, root);
                }
            }
        }
        var terminalTableFormatter = new TerminalTableFormatter(messagesLists, setTheme, true, ctx.getSQLPlusConsoleReader().getWidth());
        var formattedTable = terminalTableFormatter.format();
        String renderedMessages = terminalTableFormatter.renderToString(formattedTable);
        ctx.writeln(renderedMessages);
    }

    public void reportAllMessages(Path root) {
        // Table Print Variables

        ScriptRunnerContext ctx = ProjectConfig.getCurrentContext();

        var ptheme = (String) ctx.getProperty("printtheme");
        PrintTheme setTheme;
        if (ptheme != null) {
            setTheme = PrintTheme.getTheme(ptheme);
        } else
            setTheme = PrintTheme.getDefault();

        messagesLists.clear();
        writeMessageRowHeader();
        // Keys in groupMessages are already lowercase, so the lowercased lookups below find the
        // same entries.
        for (var group : groupMessages.keySet()) { // Iterate through running results
            for (var service : groupMessages.get(group.toLowerCase()).keySet()) {
                for (var message : groupMessages.get(group.toLowerCase()).get(service.toLowerCase())) {
                    writeMessageRow(group, service, message, root);
                }
            }
        }
        var terminalTableFormatter = new TerminalTableFormatter(messagesLists, setTheme, true, ctx.getSQLPlusConsoleReader().getWidth());
        var formattedTable = terminalTableFormatter.format();
        String renderedMessages = terminalTableFormatter.renderToString(formattedTable);
        ctx.writeln(renderedMessages);
    }

    /**
     * The four headers line up with the four cells that writeMessageRow adds for each message.
     */
    private void writeMessageRowHeader() {
        List<String> headers = new ArrayList<>();
        headers.add("Level");
        headers.add("Group Name");
        headers.add("Test Name");
        headers.add("Message");
        messagesLists.add(headers);
    }

    /**
     * HIDDEN messages never become rows, though printMessageSummary still counts them. ERROR is
     * red, WARN is yellow and any other level is green. The reset code follows the level text so
     * the colour does not carry into the other cells.
     */
    private void writeMessageRow(String group, String service, ServiceMessage message, Path root) {

        if (message.getLevel() == MessageLevel.HIDDEN) return;
        String color;
        if (message.getLevel().equals(MessageLevel.ERROR)) {
            color = ConsoleColors.RED.code;
        } else if (message.getLevel().equals(MessageLevel.WARN)) {
            color = ConsoleColors.YELLOW.code;
        } else {
            color = ConsoleColors.GREEN.code;
        }
        var messageComplete = message.getMessage();
        // A type of "file" in any case appends the detail as a path relative to root, and
        // "exception" expects the detail to be an Exception. Other types leave the message text
        // unchanged.
        if (message.getType() != null && message.getType().equalsIgnoreCase("file")) {
            messageComplete = messageComplete + "\n  FILE: path=" + relativizeFileDetail(root, message.getDetail());
        } else if (message.getType() != null && message.getType().equalsIgnoreCase("exception")) {
            var exception = (Exception) message.getDetail();
            messageComplete = messageComplete + "\n  EXCEPTION: Cause=" + exception.getCause() + "\tMessage=" + exception.getMessage();
        }
        List<String> messageRow = new ArrayList<>();
        messageRow.add(color + message.getLevel() + ConsoleColors.RESET.code);
        // Falls back to the key passed in when no loaded service supplied a display name for it.
        messageRow.add(groupDisplayNames.getOrDefault(group.toLowerCase(), group));
        messageRow.add(serviceDisplayNames.getOrDefault(service.toLowerCase(), service));
        messageRow.add(messageComplete);
        messagesLists.add(messageRow);
    }

    /**
     * Accepts a File, a Path or any other object through String.valueOf, so a null detail becomes
     * the relative path "null". Relative paths are only normalized, for example "a/./b.sql"
     * becomes "a/b.sql". With root /proj, /proj/src/x.sql becomes src/x.sql and /other/y.sql
     * becomes ../other/y.sql. When relativize throws because the two paths share no common root,
     * the absolute path is returned instead.
     */
    private Path relativizeFileDetail(Path root, Object detail) {
        final Path file = detail instanceof File detailFile
                ? detailFile.toPath()
                : detail instanceof Path detailPath
                ? detailPath
                : Paths.get(String.valueOf(detail));
        if (!file.isAbsolute()) return file.normalize();

        final Path normalizedRoot = root.toAbsolutePath().normalize();
        final Path normalizedFile = file.toAbsolutePath().normalize();
        try {
            return normalizedRoot.relativize(normalizedFile);
        } catch (IllegalArgumentException e) {
            return normalizedFile;
        }
    }

    // Services
    @SuppressWarnings("Lombok")
    public List<String> getAllServiceNames() {
        // List.copyOf returns an unmodifiable snapshot, so callers cannot change the registry
        // through it.
        return List.copyOf(services.keySet());
    }

    @SuppressWarnings("Lombok")
    public List<String> getAllGroupNames() {
        return List.copyOf(groups.keySet());
    }

    @SuppressWarnings("Lombok")
    public List<String> getGroupServiceNames(@NonNull String group) {
        // The group must exist (see groupExists); for an unknown name get returns null and this
        // call throws NullPointerException.
        return List.copyOf(groups.get(group.toLowerCase()).keySet());
    }

    @SuppressWarnings("Lombok")
    private VerifyServiceInterface getService(@NonNull String serviceName) {
        // Returns null for an unknown name; @NonNull checks only the argument, not the result.
        return services.get(serviceName.toLowerCase());
    }

    @SuppressWarnings("Lombok")
    private List<VerifyServiceInterface> getGroupServices(@NonNull String group) {
        return List.copyOf(groups.get(group.toLowerCase()).values());
    }

    private boolean runService(String serviceName, HashMap<String, Object> params, boolean summary, boolean resetErrs) {
        @NonNull VerifyServiceInterface service = getService(serviceName.toLowerCase());
        return runService(service, params, summary, resetErrs);
    }

    /**
     * Public single-service run: it clears earlier messages and prints no summary.
     */
    public boolean runService(@NonNull VerifyServiceInterface service) {
        return runService(service, null, false, true);
    }

    public boolean runService(@NonNull String serviceName) {
        return runService(serviceName.toLowerCase(), null);
    }

    public boolean runService(@NonNull String serviceName, HashMap<String, Object> params) {
        @NonNull VerifyServiceInterface service = getService(serviceName.toLowerCase());
        return runService(service, params, false, true);
    }

    private boolean runService(@NonNull VerifyServiceInterface service, HashMap<String, Object> params) {
        return runService(service, params, false, true);
    }

    // If resetErrs is true, erase any previous service message logs
    private boolean runService(@NonNull VerifyServiceInterface service, HashMap<String, Object> params, boolean summary, boolean resetErrs) {
        boolean result = false;

        // Clearing first means a report after this call shows only this service's messages; group
        // runs pass false so messages from several services accumulate.
        if (resetErrs) groupMessages.clear();
        try {
            // InvalidCommandOptions yields false while messages are still collected; any other
            // exception propagates and skips both the collection and the summary.
            result = service.executeTest(params);
        } catch (InvalidCommandOptions e) {
            // invalid options leave the result as false
        }

        // Add service messages to group collection
        if (service.getMessages() != null) {
            // Messages are read from the service after executeTest and stored under its lowercase
            // group and name.
            for (var message : service.getMessages()) {
                addMessage(
                        service.getGroup().toLowerCase(),
                        service.getName().toLowerCase(),
                        message);
            }
        }
        // Passing a null group selects the per-service summary line, labelled with this service's
        // name.
        if (summary) printMessageSummary(null, service.getName().toLowerCase());
        return result;
    }

    /**
     * Counts every message currently in groupMessages, whatever name is passed; the names only
     * choose the format and label. For example, after a group run where one service logged 2
     * errors and another logged 1 warning, it prints 2, 1 and 0.
     */
    public void printMessageSummary(String groupName, String serviceName) {
        ScriptRunnerContext ctx = ProjectConfig.getCurrentContext();
        // Summary
        var levels = new HashMap<MessageLevel, Integer>();
        // Every level starts at zero, so the increment below finds a count for each of these four
        // levels.
        levels.put(MessageLevel.HIDDEN, 0);
        levels.put(MessageLevel.ERROR, 0);
        levels.put(MessageLevel.WARN, 0);
        levels.put(MessageLevel.INFO, 0);
        for (var group : groupMessages.keySet()) { // Iterate through running results
            for (var service : groupMessages.get(group.toLowerCase()).keySet()) {
                for (var message : groupMessages.get(group.toLowerCase()).get(service.toLowerCase())) {
                    levels.put(message.getLevel(), levels.get(message.getLevel()) + 1);
                }
            }
        }
        ctx.writeln("-------- Results Summary ----------");
        // A group name takes precedence over a service name; when both are null, the overall
        // summary format is used.
        if (groupName != null) {
            ctx.writeln(VerifyMessages.format("VERIFY_MESSAGE_GROUP",
                    groupDisplayNames.getOrDefault(groupName.toLowerCase(), groupName),
                    ConsoleColors.RED.code,
                    levels.getOrDefault(MessageLevel.ERROR, 0),
                    ConsoleColors.RESET.code,
                    ConsoleColors.YELLOW.code,
                    levels.getOrDefault(MessageLevel.WARN, 0),
                    ConsoleColors.RESET.code,
                    ConsoleColors.GREEN.code,
                    levels.getOrDefault(MessageLevel.INFO, 0),
                    ConsoleColors.RESET.code));
        } else if (serviceName != null) {
            ctx.writeln(VerifyMessages.format("VERIFY_MESSAGE_SERVICE",
                    serviceDisplayNames.getOrDefault(serviceName.toLowerCase(), serviceName),
                    ConsoleColors.RED.code,
                    levels.getOrDefault(MessageLevel.ERROR, 0),
                    ConsoleColors.RESET.code,
                    ConsoleColors.YELLOW.code,
                    levels.getOrDefault(MessageLevel.WARN, 0),
                    ConsoleColors.RESET.code,
                    ConsoleColors.GREEN.code,
                    levels.getOrDefault(MessageLevel.INFO, 0),
                    ConsoleColors.RESET.code));

        } else
            ctx.writeln(VerifyMessages.format("VERIFY_MESSAGE_SUMMARY",
                    ConsoleColors.RED.code,
                    levels.getOrDefault(MessageLevel.ERROR, 0),
                    ConsoleColors.RESET.code,
                    ConsoleColors.YELLOW.code,
                    levels.getOrDefault(MessageLevel.WARN, 0),
                    ConsoleColors.RESET.code,
                    ConsoleColors.GREEN.code,
                    levels.getOrDefault(MessageLevel.INFO, 0),
                    ConsoleColors.RESET.code));
        // The closing rule is written only when the project.debug property is false.
        if (!(boolean) ProjectConfig.getCurrentContext().getProperty("project.debug")) {
            ctx.writeln("---------------------------------\n");
        }
    }

    public boolean runGroup(@NonNull String group) {
        return runGroup(group.toLowerCase(), null);
    }

    public boolean runGroup(@NonNull String group, HashMap<String, HashMap<String, Object>> parmsSet) {
        return runGroup(group.toLowerCase(), parmsSet, true, true);
    }

    /**
     * Runs each service of the group in snapshot key order and gives each one its own parameters
     * keyed by lowercase service name, or null when none are given. The result is true only if
     * every service returns true, and a false result does not stop later services; for services
     * returning true and then false, both run and false is returned.
     */
    private boolean runGroup(@NonNull String group, HashMap<String, HashMap<String, Object>> parmsSet, boolean summary, boolean clearLog) {
        if (clearLog) groupMessages.clear();
        boolean retResult = true;
        // For an unknown group this throws after the log may already have been cleared, before any
        // service runs.
        List<String> serviceNames = getGroupServiceNames(group.toLowerCase());
        for (var serviceName : serviceNames) {
            VerifyServiceInterface service = getService(serviceName.toLowerCase());
            HashMap<String, Object> parms;
            if (parmsSet != null) {
                parms = parmsSet.getOrDefault(serviceName.toLowerCase(), null);
            } else {
                parms = null;
            }
            if (!runService(service, parms, false, false)) retResult = false;
        }
        if (summary) printMessageSummary(group.toLowerCase(), null);
        return retResult;
    }

    /**
     * Clears messages once, then runs each group without clearing so all messages accumulate, and
     * prints the overall summary. parmsSet maps group to service to parameters, each keyed in
     * lowercase.
     */
    public boolean runAllGroups(HashMap<String, HashMap<String, HashMap<String, Object>>> parmsSet) {
        boolean masterResult = true;
        groupMessages.clear();
        boolean retResult = true;
        List<String> groups = getAllGroupNames();
        for (var group : groups) {
            HashMap<String, HashMap<String, Object>> parms;
            if (parmsSet != null) {
                parms = parmsSet.getOrDefault(group.toLowerCase(), null);
            } else {
                parms = null;
            }
            boolean result = runGroup(group.toLowerCase(), parms, false, false);
            if (!result) masterResult = false;
        }
        printMessageSummary(null, null);
        return masterResult;
    }


    /**
     * The service's group and the service must both have messages from the latest run; otherwise a
     * lookup returns null and wrapping it throws. The returned view is read-only but reflects the
     * live list.
     */
    public List<ServiceMessage> getServiceMessages(String service) {
        return Collections.unmodifiableList(groupMessages
                .get(getService(service.toLowerCase()).getGroup().toLowerCase())
                .get(service.toLowerCase()));
    }

    public Map<String, List<ServiceMessage>> getGroupMessages(String group) {
        return Collections.unmodifiableMap(groupMessages
                .get(group.toLowerCase()));
    }

    /**
     * Returns the live map itself, so the next run's clear empties what the caller holds.
     */
    public HashMap<String, HashMap<String, List<ServiceMessage>>> getAllMessages() {
        return groupMessages;
    }

    /**
     * Appends in arrival order, creating the group and service entries on first use.
     */
    private void addMessage(String group, String service, ServiceMessage message) {
        // If Group is not in map, add it
        groupMessages.computeIfAbsent(group.toLowerCase(), k -> new HashMap<>());
        // If Service is not in map, add it
        groupMessages.get(group.toLowerCase()).computeIfAbsent(service.toLowerCase(), k -> new ArrayList<>());
        groupMessages.get(group.toLowerCase()).get(service.toLowerCase()).add(message);
    }

}
