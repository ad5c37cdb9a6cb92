/*
 * Builds help pages for the settings that carry a given capability, such as SET. The constructor
 * walks every namespace from the Settings service once. For each, it adds a namespace page, unless
 * a top-level setting has the same name, and then one page per setting that has the capability.
 * Iteration returns the pages in that order. Each page builds its text only when getRawPage is
 * called, and its path is the upper-cased root type name joined directly to the namespace or
 * setting path.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.Capability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.util.help.AbstractPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpStrings;
import oracle.dbtools.raptor.newscriptrunner.util.help.PageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public final class SettingHelpPageAssembler implements Iterable<PageAssembler> {

    private final Type rootType;
    private final List<PageAssembler> pages;
    private final Class<? extends Capability> capabilityClass;

    public SettingHelpPageAssembler(Type type, Class<? extends Capability> capabilityClass, ScriptRunnerContext context) {
        this.rootType = type;
        this.capabilityClass = capabilityClass;

        pages = new LinkedList<>();
        // Pages are built eagerly here, so namespaces or settings registered after construction
        // are not listed.
        Settings settingsService = context.getService(Settings.class);
        for (Namespace namespace : settingsService.getNamespaces()) {
            // A one-part path is the form getPagePath uses for global settings, so skipping the
            // namespace page keeps the two pages from competing for the same name.
            Optional<Option<?>> settingWithSameNamespaceName = settingsService.getSetting(SettingPath.of(namespace.getName()));
            // We will not create a Namespace help page if there is an top level setting with the same name.
            if (settingWithSameNamespaceName.isEmpty()) {
                // The namespace page is added even when none of its settings carries the
                // capability.
                pages.add(new NamespaceHelpPage(type, namespace, capabilityClass, context));
            }
            for (Option<?> setting : namespace.getSettings().values()) {
                if (isVisibleForCurrentCommand(setting)) {
                    pages.add(new SettingHelpPage(type, namespace, setting, capabilityClass, context));
                }
            }
        }
    }

    @Override
    public Iterator<PageAssembler> iterator() {
        return getPages().iterator();
    }

    private List<PageAssembler> getPages() {
        return pages;
    }

    private boolean isVisibleForCurrentCommand(Option<?> setting) {
        return setting.hasCapability(capabilityClass);
    }

    /**
     * Renders a namespace's intro text, then one entry for each of its settings that has the
     * capability.
     */
    private static final class NamespaceHelpPage extends AbstractPageAssembler {

        private static final String NEW_LINE = "\n";
        private static final String TAB = "\t";

        private final Type rootType;
        private final Namespace namespace;
        private final Class<? extends Capability> capabilityClass;
        private final ScriptRunnerContext context;

        public NamespaceHelpPage(Type rootType, Namespace namespace,
                final Class<? extends Capability> capabilityClass, ScriptRunnerContext context) {
            this.rootType = rootType;
            this.namespace = namespace;
            this.capabilityClass = capabilityClass;
            this.context = context;
        }

        @Override
        protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings,
                List<String> moreHelpTopics) {
            StringBuilder buffer = new StringBuilder();

            // This local variable hides the field: it is the namespace's own root type, not the
            // command type passed to the constructor.
            Type rootType = namespace.getRoot();
            // If the root declares no help id, its name is used as the lookup key.
            String rootHelpId = rootType.getHelpId().orElse(rootType.getName());

            // Containers are tried in order, and only the first non-blank text is used.
            for (HelpContainer helpContainer : namespace.getHelpContainers()) {
                Optional<String> text = helpContainer.get(rootHelpId, context.getEnvironment());
                if (text.isPresent() && !text.get().isBlank()) {
                    buffer.append(NEW_LINE).append(text.get()).append(NEW_LINE).append(NEW_LINE);
                    break;
                }
            }

            buffer.append(NEW_LINE);
            for (Option<?> setting : namespace.getSettings().values()) {
                if (setting.hasCapability(capabilityClass)) {
                    // For example, namespace foo and setting bar give the entry $FOO BAR$ followed
                    // by a tab and the description.
                    String topic = namespace.getName() + " " + setting.getName();
                    topic = topic.toUpperCase();
                    buffer.append(TAB)
                        .append('$').append(topic).append('$')
                        .append(":").append(TAB)
                        .append(namespace.getSettingDescription(setting.getName(), context.getEnvironment())
                                .orElse("").replace(NEW_LINE, NEW_LINE + TAB))
                        .append(NEW_LINE).append(NEW_LINE);
                }
            }
            return buffer.toString();
        }

        @Override
        public String getPagePath() {
            // For example, root type SET and namespace foo give SETFOO, with no separator.
            return rootType.getName().toUpperCase() + namespace.getName().toUpperCase();
        }

    }

    /**
     * Renders a syntax line, the tab-indented description and, for SET help only, the default
     * value.
     */
    private static final class SettingHelpPage extends AbstractPageAssembler {

        private static final String NEW_LINE = "\n";
        private static final String DOUBLE_NEW_LINE = "\n\n";
        private static final String TAB = "\t";

        private final Type rootType;
        private final Option<?> setting;
        private final Namespace namespace;
        private final Class<? extends Capability> capabilityClass;
        private final ScriptRunnerContext context;

        public SettingHelpPage(Type rootType, Namespace namespace, Option<?> setting, final Class<? extends Capability> capabilityClass, ScriptRunnerContext context) {
            this.rootType = rootType;
            this.namespace = namespace;
            this.setting = setting;
            this.capabilityClass = capabilityClass;
            this.context = context;
        }

        @Override
        protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings,
                List<String> moreHelpTopics) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(rootType.getName()).append(" ");
            // Global settings leave out the namespace part, so the syntax reads like "SET BAR"
            // rather than "SET FOO BAR".
            if (!namespace.getName().equalsIgnoreCase("global")) {
                buffer.append(namespace.getRoot().getSyntax().get().toUpperCase()).append(" ");
            }
            // Only the first hyphen is removed before upper-casing, so "-bar" becomes "BAR".
            buffer.append(setting.getSyntax().get().replaceFirst("-", "").toUpperCase());
            // if this is a 'set' help we need to add the <value> syntax as well
            if (SetCapability.class.equals(capabilityClass)) {
                final Transformer<String, ?> transformer = setting.getTransformer();
                final String transformerFormat = transformer != null ? transformer.getFormat(locale) : null;
                buffer.append(" ");
                if (transformerFormat == null || transformerFormat.isBlank()) {
                    buffer.append("<value>");
                } else {
                    buffer.append(transformerFormat);
                }
            }
            buffer.append(DOUBLE_NEW_LINE);
            buffer.append(TAB);
            // Newlines in the description are followed by a tab so every line stays indented; a
            // missing description prints nothing.
            buffer.append(namespace.getSettingDescription(setting.getName(), context.getEnvironment(), getCommandSpecificHelpId())
                    .orElse("")
                    .replace(NEW_LINE, NEW_LINE + TAB)
                    );
            buffer.append(NEW_LINE);

            if (SetCapability.class.equals(capabilityClass)) {
                buffer.append(NEW_LINE);
                buffer.append(TAB).append("Default Value:").append(TAB);
                String defaultValue = setting.getDefaultValueAsString();
                // String defaults are quoted when needed and other types print as they are; a null
                // default is appended by StringBuilder as the text "null".
                buffer.append(defaultValue != null && String.class.equals(setting.getDataType()) ? SQLPLUSTokenizer.quoteIfNeeded(defaultValue) : defaultValue);
                buffer.append(NEW_LINE);
            }
            return buffer.toString();
        }

        private String getCommandSpecificHelpId() {
            // Locale.ROOT keeps the id, such as SET_BAR, the same whatever the default locale is.
            return rootType.getName().toUpperCase(Locale.ROOT)
                    + "_"
                    + setting.getName().toUpperCase(Locale.ROOT);
        }

        @Override
        public String getPagePath() {
            SettingPath settingPath;
            // Global settings get a one-part path so the page path holds only the setting name,
            // for example SETBAR.
            if (namespace.getName().equalsIgnoreCase("global")) {
                settingPath = SettingPath.of(setting.getName());
            }
            else {
                settingPath = SettingPath.of(namespace.getName(), setting.getName());
            }
            return rootType.getName().toUpperCase() + settingPath.fullPath().toUpperCase();
        }

    }
}
