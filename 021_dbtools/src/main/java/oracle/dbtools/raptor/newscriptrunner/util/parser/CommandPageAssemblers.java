package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.util.help.AbstractPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpStringExtension;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpStrings;
import oracle.dbtools.raptor.newscriptrunner.util.help.PageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.help.StructuredHelpPage;

/**
 * Command help page assemblers accessible as a collection.
 */
public class CommandPageAssemblers implements Iterable<PageAssembler>
{
    private static final String DOUBLE_NEW_LINE = "\n\n";
    private static final String NEW_LINE = "\n";
    private static final String BOLD_MARKER = "\\#";
    
    /**
     * Control characters used to delimit line position marker tokens within page content.
     */
    private static final char LINE_MARKER_OPEN = '\u0007'; // Bell character
    private static final char LINE_MARKER_CLOSE = '\u0008'; // Backspace character

    /**
     * Additional help id extensions.
     */
    public static enum Extensions implements HelpStringExtension
    {
        /**
         * Extension which holds the help text for examples of a type.
         */
        EXAMPLES
        {
            @Override
            public String getDefault()
            {
                return "EX"; //$NON-NLS-1$
            }
        }
    }
    
    private final Type rootType;
    private final Set<Type> excludedTypes;
    private List<PageAssembler> pages;

    public CommandPageAssemblers(Type rootType, Type... excludeTypes)
    {
        this.rootType = rootType;
        this.excludedTypes = new HashSet<>(Arrays.asList(excludeTypes));
    }
    
    @Override
    public Iterator<PageAssembler> iterator()
    {
        return getPages().iterator();
    }

    private List<PageAssembler> getPages()
    {
        if (pages == null)
        {
            pages = new ArrayList<>();
            addPages(Collections.singletonList(rootType), pages); 
        }
            
        return pages;
    }
    
    private void addPages(List<Type> typePath, List<PageAssembler> helpAssemblers)
    {
        Type type = typePath.get(typePath.size() - 1);
        
        if (type.getHelpId().isPresent() && !excludedTypes.contains(type))
        {
            helpAssemblers.add(new CommandPageAssembler(typePath));
            helpAssemblers.add(new ExamplesPageAssembler(typePath));
            helpAssemblers.add(new SyntaxPageAssembler(typePath));
        }
        
        for (Type nestedType: type.getNestedTypes())
        {
            List<Type> nestedTypePath = new ArrayList<>(typePath);
            nestedTypePath.add(nestedType);
            addPages(nestedTypePath, helpAssemblers);
        }
    }
    
    private static <T extends NamedItem> Collection<T> sortItemList(boolean alphaSort, Collection<T> items)
    {
        return alphaSort ? items.stream().sorted((left,right) -> left.getName().compareTo(right.getName())).collect(Collectors.toList()) : items;
    }

    private static void appendGrammarRules(Grammar<?> grammar, StringBuilder buff)
    {
        boolean first = true;
        for (Rule rule : grammar.getRules())
        {
            if (!rule.isFlattened())
            {
                if (first)
                {
                    buff.append(' ');
                    first = false;
                }
                else
                {
                    buff.append("\n\t\t"); //$NON-NLS-1$
                }
                buff.append(rule.asBNF());
            }
        }
    }
    
    private static String getIndentation(int size)
    {
        if (size <= 0)
        {
            return ""; //$NON-NLS-1$
        }
        StringBuilder indent = new StringBuilder(size);
        for (int i = 0; i < size; i++)
        {
            indent.append('\t');
        }
        return indent.toString();
    }
    
    private static class CommandPageAssembler extends AbstractPageAssembler
    {
        private final List<Type> typePath;
        private boolean alphaSort;
        private Locale locale;
        private HelpStrings helpStrings;
        private StringBuilder buff;
        private Map<String, Integer> linePositions;
        private String currentPath; // Current page path for nested content (e.g., "SET/EDITING")
        
        private CommandPageAssembler(List<Type> typePath)
        {
            this.typePath = typePath;
        }
        
        /**
         * Track the position of a section title for later lookup.
         * Inserts a hidden marker string into the buffer that will be tracked by LayoutHelper
         * and then stripped out using the known line breaks from LayoutHelper.
         * 
         * @param tag the section tag (e.g., "USAGE", "EXAMPLES")
         */
        private void trackLinePosition(String tag)
        {
            // Build the full path for this section
            String fullPath = currentPath.isEmpty() ? tag : currentPath + "/" + tag;
            // Insert hidden marker: bell + tag + backspace
            buff.append(LINE_MARKER_OPEN).append(fullPath.toUpperCase()).append(LINE_MARKER_CLOSE);
        }

        @Override
        public List<HelpContainer> getHelpContainers()
        {
            List<HelpContainer> helpContainers = new ArrayList<>();
       
            for (int t = typePath.size(); t-- > 0;)
            {
                helpContainers.addAll(typePath.get(t).getHelpContainers());
            }
            
            return helpContainers;
        }

        @Override
        public String getPagePath()
        {
            StringBuilder buff = new StringBuilder();
            
            for (Type type: typePath)
            {
                if (buff.length() > 0)
                {
                    buff.append('/');
                }
                buff.append(type.getName());
            }
            
            return buff.toString();
        }
        
        @Override
        public StructuredHelpPage getPage(int lineSize, boolean alphaSort, Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics, boolean enableColorCode)
        {
            String rawContent = buildRawPage(alphaSort, locale, helpStrings);
            
            // Use LayoutHelper to lay out the content
            LayoutHelper layoutHelper = new LayoutHelper(lineSize, enableColorCode);
            layoutHelper.layout(rawContent);
            
            // Extract line position markers and build clean content
            return new StructuredHelpPage(extractLinePositions(layoutHelper.get()), linePositions);
        }
        
        @Override
        protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics)
        {
            return buildRawPage(alphaSort, locale, helpStrings);
        }
        
        private String buildRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings)
        {
            // Store parameters for use by section builder methods
            this.alphaSort = alphaSort;
            this.locale = locale;
            this.helpStrings = helpStrings;
            
            // Build raw content WITHOUT line breaking
            buff = new StringBuilder(512);
            linePositions = new HashMap<>(16);
            currentPath = ""; // Initialize path for this command page
            
            Type type = typePath.get(typePath.size() - 1);
            
            buff.append(helpStrings.get(type.getHelpId().get()));
            
            if (!type.isBase())
            {
                appendUsage(buff, locale);
            }
            
            appendGrammarItems(alphaSort, helpStrings, buff);

            if (!type.getNestedTypes().isEmpty())
            {
                appendNestedTypesFlattened(type, 0);
            }
            
            // Options section
            appendAttributesSection(type, "", "\t", HelpMessages.Key.OPTIONS_TITLE, type.getOptions());
            
            // Parameters section
            appendAttributesSection(type, "", "\t", HelpMessages.Key.PARAMETERS_TITLE, type.getParameters());
            
            // Examples section
            appendExamplesSection(type, "", "\t");
            
            // Related settings
            appendRelatedSettingsSection(type, "", "\t");
            
            return buff.toString();
        }
        
        /**
         * Extract line position markers from laid-out content and build clean text.
         * Looks for hidden marker tokens (BELL + TAG + BACKSPACE) and tracks their line numbers.
         * Returns cleaned content with all marker strings removed.
         */
        private String extractLinePositions(String laidOutContent)
        {
            // Remove marker strings while tracking line positions
            StringBuilder cleanContent = new StringBuilder(laidOutContent.length());
            int lineNumber = 1; // Lines are 1-based
            
            for (int i = 0; i < laidOutContent.length(); i++)
            {
                char ch = laidOutContent.charAt(i);
                
                if (ch == LINE_MARKER_OPEN) {
                    // Found marker start, look for closing marker
                    int end = laidOutContent.indexOf(LINE_MARKER_CLOSE, i + 1);
                    if (end != -1) {
                        // Extract tag and record position
                        String marker = laidOutContent.substring(i + 1, end);
                        // Only record the first occurrence of each marker to avoid overwriting
                        linePositions.putIfAbsent(marker, lineNumber);
                        // Skip the marker in cleaned text
                        i = end;
                    }
                }
                else
                {
                    // Regular character - add to cleaned content
                    cleanContent.append(ch);
                    
                    if (ch == '\n') {
                        lineNumber++;
                    }
                }
            }
            
            return cleanContent.toString();
        }
        
        private void appendUsage(StringBuilder buff, Locale locale)
        {
            trackLinePosition("USAGE");
            buff.append(DOUBLE_NEW_LINE).
                append(HelpMessages.getString(HelpMessages.Key.USAGE_TITLE, locale)).
                append(NEW_LINE);
            
            boolean first = true;
            for (Type type: typePath)
            {
                if (first)
                {
                    buff.append(NEW_LINE).
                        append('\t');
                    first = false;
                }
                else
                {
                    buff.append(" ");
                }
                
                buff.append('$').append(type.getSyntax().get()).append('$');
            }
            
            Type type = typePath.get(typePath.size() - 1);
            
            if (!type.getNestedTypes().isEmpty())
            {
                buff.append(" {SUBCOMMAND}");
            }
            
            if (!type.getOptions().isEmpty())
            {
                buff.append(" {OPTIONS}"); // Options//$NON-NLS-1$
            }
            
            if (!type.getParameters().isEmpty())
            {
                buff.append(" {PARAMETERS}");
            }
            
            Grammar grammar = type.getGrammar();
            if (grammar != null)
            {
                appendGrammarRules(grammar, buff);
            }
        }
        
        private void appendGrammarItems(boolean alphaSort, HelpStrings helpStrings, StringBuilder buff)
        {
            Type type = typePath.get(typePath.size() - 1);
            Grammar<?> grammar = type.getGrammar();
            if (grammar != null)
            {
                Map<String, String> helpIdMap;
                
                if (alphaSort)
                {
                    helpIdMap = new TreeMap<>();
                }
                else
                {
                    helpIdMap = new LinkedHashMap<>();
                }
                                
                for (Rule rule : grammar.getRules())
                {
                    Optional<String> helpIdOptional = rule.getHelpId();
                    
                    if (helpIdOptional.isPresent())
                    {
                        helpIdMap.put(rule.getSyntax().get(), helpIdOptional.get());
                    }
                    
                    rule.getExpression().visitNamedExpressions(expression -> {
                        Optional<String> helpIdOptional1 = expression.getHelpId();
                        
                        if (helpIdOptional1.isPresent())
                        {
                            helpIdMap.put(expression.getSyntax().get(), helpIdOptional1.get());
                        }
                    });
                }
                
                for (String syntax: helpIdMap.keySet())
                {
                    buff.append(DOUBLE_NEW_LINE).
                        append("\t$").append(syntax).append("$"); //$NON-NLS-1$
                    buff.
                        append(NEW_LINE).
                        append("\t").append(helpStrings.get(HelpPagesBuilder.Extensions.SUMMARY, helpIdMap.get(syntax)));
                }
            }
        }
        
        /**
         * Append Related Settings section if namespace exists for this command.
         */
        private void appendRelatedSettingsSection(Type type, String pathIndent, String itemIndent)
        {
            // Get context and Settings service
            ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
            if (ctx == null)
            {
                return;
            }
            
            Settings settingsService = ctx.getService(Settings.class);
            if (settingsService == null)
            {
                return;
            }
            
            // Check if namespace exists for this command type
            Optional<Namespace> namespace = settingsService.getNamespace(type.getName());
            if (namespace.isPresent())
            {
                List<Option<?>> relatedSettings = new ArrayList<>(namespace.get().getSettings().values());
                
                if (relatedSettings.isEmpty())
                {
                    return;
                }
                
                // Sort if needed
                if (alphaSort)
                {
                    relatedSettings.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                }

                trackLinePosition("RELATED_SETTINGS");
                
                buff.append(DOUBLE_NEW_LINE).append("Related Settings:").append(DOUBLE_NEW_LINE);
                
                for (Option<?> s: relatedSettings)
                {
                    String optionName = s.getName();
                    buff.append(pathIndent).append(itemIndent).append("- ").append(SettingPath.of(namespace.get().getName(), optionName));
                    buff.append(NEW_LINE);
                }
            }
        }
        
        private void appendNestedTypesFlattened(Type type, int depth)
        {
            String titleIndent = getIndentation(depth); 
            String commandIndent = getIndentation(depth + 1); 
            String itemIndent = getIndentation(depth + 2); 
            
            trackLinePosition("SUBCOMMANDS");

            buff.append(DOUBLE_NEW_LINE).
                append(titleIndent).append(HelpMessages.getString(HelpMessages.Key.SUBCOMMANDS_TITLE, locale));
            
            boolean first = true;
            for (Type nestedType : sortItemList(alphaSort, type.getNestedTypes()))
            {
                if (nestedType.getHelpId().isEmpty())
                {
                    continue;
                }
                
                if (first)
                {
                    first = false;
                }
                else
                {
                    buff.append(NEW_LINE);
                }
                
                appendCommandContent(nestedType, commandIndent, itemIndent, depth);
            }
        }
        
        private void appendCommandContent(Type type, String contentIndent, String itemIndent, int depth)
        {
            // Track this command's position
            trackLinePosition(type.getName());
            
            // Save current path and update for this command
            String previousPath = currentPath;
            currentPath = currentPath.isEmpty() ? type.getName() : currentPath + "/" + type.getName();

            // Title
            buff.append(DOUBLE_NEW_LINE).append(contentIndent).append(BOLD_MARKER).append(type.getName()).append(BOLD_MARKER);
            
            // Content
            String fullDescription = helpStrings.get(type.getHelpId().get());
            
            if (fullDescription != null)
            {
                buff.append(DOUBLE_NEW_LINE).
                    append(contentIndent).append(fullDescription.replace(NEW_LINE, NEW_LINE + contentIndent));
            }

            appendUsageSection(type, contentIndent, itemIndent);
            
            // Nested types section
            if (!type.getNestedTypes().isEmpty())
            {
                appendNestedTypesFlattened(type, depth + 1);
            }

            // Options
            appendAttributesSection(type, contentIndent, itemIndent, HelpMessages.Key.OPTIONS_TITLE, type.getOptions());
            
            // Parameters
            appendAttributesSection(type, contentIndent, itemIndent, HelpMessages.Key.PARAMETERS_TITLE, type.getParameters());
            
            // Examples
            appendExamplesSection(type, contentIndent, itemIndent);
            
            // Restore parent path
            currentPath = previousPath;
        }
        
        private void appendUsageSection(Type type, String contentIndent, String itemIndent)
        {
            if (!type.getNestedTypes().isEmpty() || !type.getOptions().isEmpty() || !type.getParameters().isEmpty())
            {
                trackLinePosition("USAGE");

                buff.append(DOUBLE_NEW_LINE).
                    append(contentIndent).append(HelpMessages.getString(HelpMessages.Key.USAGE_TITLE, locale)).append(NEW_LINE);
                
                buff.append(NEW_LINE).append(itemIndent).append("$").append(type.getSyntax().get().replace("|", "$|$")).append('$');
            
                if (!type.getNestedTypes().isEmpty())
                {
                    buff.append(" {SUBCOMMAND}"); //$NON-NLS-1$
                }
                
                if (!type.getOptions().isEmpty())
                {
                    buff.append(" {OPTIONS}"); //$NON-NLS-1$
                }
                
                if (!type.getParameters().isEmpty())
                {
                    buff.append(" {PARAMETERS}");
                }
            }
        }
        
        private void appendExamplesSection(Type type, String contentIndent, String itemIndent)
        {
            String examples = helpStrings.get(Extensions.EXAMPLES, type.getHelpId().get());
            if (examples != null && !examples.isBlank())
            {
                trackLinePosition("EXAMPLES");

                buff.append(DOUBLE_NEW_LINE).
                    append(contentIndent).append("Examples:").append(NEW_LINE);
                
                buff.append(NEW_LINE).append(itemIndent).append(examples.replace(NEW_LINE, NEW_LINE + itemIndent));
            }
        }
        
        private <T extends Attribute<?>> void appendAttributesSection(Type type, String contentIndent, String itemIndent,
            HelpMessages.Key titleKey, Collection<T> attributes)
        {
            if (attributes.isEmpty())
            {
                return;
            }
            
            // Determine section name for position tracking
            String sectionName = (titleKey == HelpMessages.Key.OPTIONS_TITLE) ? "OPTIONS" : "PARAMETERS";
            trackLinePosition(sectionName);
            
            buff.append(DOUBLE_NEW_LINE).
                append(contentIndent).append(HelpMessages.getString(titleKey, locale)).append(NEW_LINE);
            
            boolean first = true;
            for (T attribute: sortItemList(alphaSort, attributes))
            {
                if (attribute.getHelpId().isPresent())
                {
                    if (first)
                    {
                        first = false;
                    }
                    else
                    {
                        buff.append(NEW_LINE);
                    }
                    
                    appendAttributeItem(attribute, itemIndent, type);
                }
            }
        }
        
        private void appendAttributeItem(Attribute<?> attribute, String itemIndent, Type type)
        {
            // Item name
            buff.append(NEW_LINE).
                append(itemIndent).append("$");
            if (attribute instanceof Option)
            {
                buff.append(attribute.getSyntax().get().replace("|", "$|$-"));
            }
            else
            {
                buff.append(attribute.getSyntax().get());
            }
            buff.append('$');
            
            // Item syntax info
            if (attribute instanceof Option)
            {
                Option<?> option = (Option<?>)attribute;
                
                if (!option.isFlag())
                {
                    buff.append(" <").append(option.getName().toLowerCase()).append(">");
                }
            }
            
            if (attribute.getTransformer() != null && attribute.getTransformer().getFormat(locale) != null)
            {
                buff.append(" {").append(attribute.getTransformer().getFormat(locale)).append("}");
            }
            
            if (attribute.getDefaultValue() != null && ((attribute instanceof Parameter)
                || (attribute instanceof Option && !((Option<?>)attribute).isFlag())))
            {
                String defaultValueStr = attribute.getDefaultValueAsString();

                if (defaultValueStr != null)
                {
                    buff.append(" (").append(defaultValueStr.isEmpty() ? "\"\"" : defaultValueStr).append(")");
                }
            }
            
            if (attribute.isRequired())
            {
                buff.append(" [" + HelpMessages.getString(HelpMessages.Key.REQUIRED, locale) + "]");
            }
            
            appendMutualExclusivityInfo(buff, attribute, type, locale);
            
            // Item description
            String summary = helpStrings.get(HelpPagesBuilder.Extensions.SUMMARY, attribute.getHelpId().get());
            
            if (summary != null)
            {
                buff.append(NEW_LINE).
                    append(itemIndent).append(summary.replace(NEW_LINE, NEW_LINE + itemIndent));
            }
        }
        
        private void appendMoreTopics(boolean alphaSort, List<String> moreHelpCommands, StringBuilder buff, Locale locale)
        {
            buff.append(DOUBLE_NEW_LINE).
                append(HelpMessages.getString(HelpMessages.Key.MORE_TITLE, locale));
            for (String moreHelpCommand : sortStringList(alphaSort, moreHelpCommands))
            {
                buff.append(NEW_LINE).
                    append("\t").append(moreHelpCommand);
            }
        }
        
        private List<String> sortStringList(boolean alphaSort, List<String> items)
        {
            return alphaSort ? items.stream().sorted((left,right) -> left.compareTo(right)).collect(Collectors.toList()) : items;
        }
        
        private void appendMutualExclusivityInfo(StringBuilder buff, Attribute<?> attribute, 
                Type type, Locale locale)
        {
            Map<String, ContainerObjectsBuilder.MutexGroupMetadata> mutexGroupsMetadata = type.getMutexGroupsMetadata();
            for (ContainerObjectsBuilder.MutexGroupMetadata groupMetadata : mutexGroupsMetadata.values())
            {
                if (groupMetadata.getAttributeIds().contains(attribute.getId()))
                {
                    // Find the names of other attributes in this group from metadata
                    List<String> groupMembers = findGroupMembersFromMetadata(groupMetadata, type);
                    
                    // Remove self from list
                    groupMembers.removeIf(name -> name.equals(attribute.getName()));
                    
                    if (groupMetadata.isRequired())
                    {
                        buff.append(" [Required, exactly one of: ");
                    }
                    else
                    {
                        buff.append(" [Mutually exclusive with: ");
                    }
                    
                    buff.append(String.join(", ", groupMembers)).append(']');
                }
            }
        }
        
        /**
         * Find the names of all attributes in a mutex group by looking up Attribute objects.
         */
        private List<String> findGroupMembersFromMetadata(ContainerObjectsBuilder.MutexGroupMetadata groupMetadata, 
            Type type)
        {
            List<String> members = new ArrayList<>();
            
            // For each attribute ID in the group, find the corresponding Attribute and get its name
            for (Id attributeId : groupMetadata.getAttributeIds())
            {
                // Search in options
                for (Option<?> option : type.getOptions())
                {
                    if (option.getId().equals(attributeId))
                    {
                        members.add(option.getName());
                        break;
                    }
                }
                
                // Search in parameters
                for (Parameter<?> parameter : type.getParameters())
                {
                    if (parameter.getId().equals(attributeId))
                    {
                        members.add(parameter.getName());
                        break;
                    }
                }
            }
            
            // Sort alphabetically
            Collections.sort(members);
            
            return members;
        }
    }
    
    private static class ExamplesPageAssembler extends AbstractPageAssembler
    {
        private final List<Type> typePath;
        
        private ExamplesPageAssembler(List<Type> typePath)
        {
            this.typePath = typePath;
        }

        @Override
        public String getPagePath()
        {
            StringBuilder buff = new StringBuilder();
            
            for (Type type: typePath)
            {
                if (buff.length() > 0)
                {
                    buff.append('/');
                }
                buff.append(type.getName());
            }
            
            buff.append("/EXAMPLES");
            
            return buff.toString();
        }

        @Override
        protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics)
        {
            Type type = typePath.get(typePath.size() - 1);
            
            StringBuilder buff = new StringBuilder();

            buff.append(helpStrings.get(Extensions.EXAMPLES, type.getHelpId().get()));
            
            return buff.toString();
        }
    }

    private static class SyntaxPageAssembler extends AbstractPageAssembler
    {
        private final List<Type> typePath;
        
        private SyntaxPageAssembler(List<Type> typePath)
        {
            this.typePath = typePath;
        }

        @Override
        public String getPagePath()
        {
            StringBuilder buff = new StringBuilder();
            
            for (Type type: typePath)
            {
                if (buff.length() > 0)
                {
                    buff.append('/');
                }
                buff.append(type.getName());
            }
            
            buff.append("/SYNTAX");
            
            return buff.toString();
        }

        @Override
        protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics)
        {
            StringBuilder buff = new StringBuilder();

            appendSyntax(typePath, alphaSort, buff, locale);
            
            return buff.toString();
        }
        
        private static void appendSyntax(List<Type> typePath, boolean alphaSort, StringBuilder buff, Locale locale)
        {
            boolean first = true;
            for (Type type: typePath)
            {
                if (first)
                {
                    buff.append("\t");
                    first = false;
                }
                else
                {
                    buff.append(" ");
                }
                
                buff.append('$').append(type.getSyntax().get().replace("|", "$|$")).append('$');
            }
            
            Type type = typePath.get(typePath.size() - 1);
            
            if (!type.getNestedTypes().isEmpty())
            {
                if (!type.isBase())
                {
                    buff.append(" [");
                }
                
                boolean firstType = true;
                for (Type nestedType: sortItemList(alphaSort, type.getNestedTypes()))
                {
                    if (firstType)
                    {
                        firstType = false;
                    }
                    else
                    {
                        buff.append(" |");
                    }
    
                    buff.append(" ");
                    if (nestedType.getSyntax().get().contains("|")) {
                        buff.append("[");
                    }
                    buff.append("$").append(nestedType.getSyntax().get().replace("|", "$|$")).append("$");
                    if (nestedType.getSyntax().get().contains("|")) {
                        buff.append("]");
                    }
                }
                
                if (!type.isBase())
                {
                    buff.append(" ] | [");
                }
            }
            
            if (!type.getOptions().isEmpty())
            {
                for (Option<?> option: sortItemList(alphaSort, type.getOptions()))
                {
                    buff.append(" ");
                    if (!option.isRequired()) {
                        buff.append("[");
                    }
    
                    buff.append("$").append(option.getSyntax().get().replace("|", "$|$-")).append("$");
                    
                    if (!option.isFlag())
                    {
                        buff.append(" <").append(option.getName().toLowerCase()).append(">");
                    }
                    
                    if (!option.isRequired()) {
                        buff.append("]");
                    }
                }
            }
            
            if (!type.getParameters().isEmpty())
            {
                for (Parameter<?> parameter: sortItemList(alphaSort, type.getParameters()))
                {
                    buff.append(" ");
                    if (!parameter.isRequired()) {
                        buff.append("[");
                    }
                    
                    buff.append("<").append(parameter.getName().toLowerCase()).append(">");
                    
                    if (!parameter.isRequired()) {
                        buff.append("]");
                    }
                }
            }
            
            Grammar<?> grammar = type.getGrammar();
            
            if (grammar != null)
            {
                appendGrammarRules(grammar, buff);
            }
            
            if (!type.getNestedTypes().isEmpty() && ! type.isBase())
            {
                buff.append(" ]");
            }
        }
    }
}
