/*
 * Assembles a help page lookup from fluent settings: line size, sort order, color codes, help
 * string key suffixes, page path renames, help string containers and page assemblers. build hands
 * the builder to HelpPagesImpl, which indexes assemblers by their possibly renamed paths. Each
 * lookup picks an assembler and joins the global containers with the assembler's own into an
 * AggregatingHelpStrings. It then asks the assembler for the page, along with the names of the
 * paths one level below it.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

public class HelpPagesBuilder {

    /**
     * Zero, the default, means the environment's console line size is read on every lookup.
     */
    private int lineSize;
    private boolean alphaSort;
    /**
     * Color codes are on unless turned off through enableColorCode.
     */
    private boolean enableColorCode = true;
    /**
     * Replaces the default suffix an extension adds to help string ids.
     */
    private final Map<HelpStringExtension, String> extensionMap = new HashMap<>();
    private final Map<String, String> helpPageRenames = new HashMap<>();
    private final List<HelpContainer> helpContainers = new ArrayList<>();
    private final List<PageAssembler> pageAssemblers = new ArrayList<>();
    private final Environment environment;

    public static enum Extensions implements HelpStringExtension {

        /**
         * Summary strings use the id with suffix SH unless the extension map gives another suffix,
         * e.g. id SET looks up SET_SH.
         */
        SUMMARY {
            @Override
            public String getDefault() {
                return "SH";
            }
        };

    }

    public HelpPagesBuilder(Environment environment) {
        this.environment = environment;
    }

    public HelpPagesBuilder lineSize(int lineSize) {
        this.lineSize = lineSize;
        return this;
    }

    public HelpPagesBuilder alphaSort() {
        this.alphaSort = true;
        return this;
    }

    /**
     * A later call for the same extension replaces the earlier suffix.
     */
    public HelpPagesBuilder addHelpIdExtension(HelpStringExtension extension, String extensionString) {
        this.extensionMap.put(extension, extensionString);
        return this;
    }

    /**
     * Maps the path an assembler reports to the path it is registered and looked up under.
     */
    public HelpPagesBuilder addHelpPageRename(String oldPagePath, String newPagePath) {
        helpPageRenames.put(oldPagePath, newPagePath);
        return this;
    }

    public HelpPagesBuilder addHelpContainer(HelpContainer container) {
        helpContainers.add(container);
        return this;
    }

    public HelpPagesBuilder addHelpContainerFor(Object forObject) {
        addHelpContainerFor(forObject, "Help");
        return this;
    }

    /**
     * The bundle name is the object's package plus the given name, e.g. a class in package a.b
     * gives a.b.Help, and it is loaded with that class's class loader.
     */
    public HelpPagesBuilder addHelpContainerFor(Object forObject, String bundleName) {
        StringBuilder buff = new StringBuilder();
        buff.append(forObject.getClass().getPackageName()).append(".").append(bundleName);
        helpContainers.add(new HelpBundleBuilder(buff.toString())
                .classLoader(forObject.getClass().getClassLoader()).build());
        return this;
    }

    public HelpPagesBuilder addPage(PageAssembler page) {
        this.pageAssemblers.add(page);
        return this;
    }

    public HelpPagesBuilder addPages(Iterable<PageAssembler> pages) {
        for (PageAssembler page: pages) {
            this.pageAssemblers.add(page);
        }
        return this;
    }

    public HelpPagesBuilder enableColorCode(boolean enable) {
        this.enableColorCode = enable;
        return this;
    }

    public HelpPages build() {
        return new HelpPagesImpl(this);
    }

    private static class HelpPagesImpl implements HelpPages {
        private final int lineSize;
        private final boolean alphaSort;
        private final boolean enableColorCode;
        private final List<HelpContainer> helpContainers;
        private final Map<HelpStringExtension, String> extensionMap;
        private final List<String> helpPaths = new ArrayList<>();
        private final Map<String, PageAssembler> pageAssemblerMap = new HashMap<>();
        private final Environment environment;

        private HelpPagesImpl(HelpPagesBuilder builder) {
            this.lineSize = builder.lineSize;
            this.alphaSort = builder.alphaSort;
            this.enableColorCode = builder.enableColorCode;
            // The builder's container list and extension map are used directly rather than copied,
            // so containers added to the builder later still take part in lookups.
            this.helpContainers = builder.helpContainers;
            this.extensionMap = builder.extensionMap;
            this.environment = builder.environment;
            for (PageAssembler assembler: builder.pageAssemblers) {
                String pagePath = assembler.getPagePath();
                // Renames apply to the path an assembler reports; two assemblers ending on the
                // same path make the constructor throw IllegalArgumentException.
                if (builder.helpPageRenames.containsKey(pagePath)) {
                    pagePath = builder.helpPageRenames.get(pagePath);
                }
                // Kept in registration order, which is the order more help topics are listed in.
                this.helpPaths.add(pagePath);
                if (this.pageAssemblerMap.containsKey(pagePath)) {
                    throw new IllegalArgumentException("duplicate page path '" + pagePath + "' detected for page of class '"+assembler.getClass().getSimpleName());
                }
                this.pageAssemblerMap.put(pagePath, assembler);
            }
        }

        @Override
        public Optional<String> get(String pagePath) {
            return getStructured(pagePath).map((page) -> page.getContent());
        }

        @Override
        public Optional<StructuredHelpPage> getStructured(String pagePath) {
            // Unless the full path is registered, only the text before the first '/' selects the
            // assembler: "set/echo" looks up "set".
            int firstSlashIndex = pagePath.indexOf('/');
            if (firstSlashIndex != -1 && !pageAssemblerMap.containsKey(pagePath)) {
                pagePath = pagePath.substring(0, firstSlashIndex);
            }
            PageAssembler pageAssembler = pageAssemblerMap.get(pagePath);
            if (pageAssembler != null) {
                // Global containers come first and lookup returns the first hit, so they override
                // a page's own containers for the same key.
                List<HelpContainer> pageHelpContainers = new ArrayList<>(helpContainers);
                pageHelpContainers.addAll(pageAssembler.getHelpContainers());
                HelpStrings helpStrings = new AggregatingHelpStrings(extensionMap, pageHelpContainers, environment);
                int ls = lineSize > 0 ? lineSize : environment.getConsoleLineSize();
                // An assembler returning null yields an empty Optional, as does an unregistered
                // path.
                return Optional.ofNullable(pageAssembler
                        .getPage(ls, alphaSort, environment.getLocale(),
                                helpStrings, getMoreHelpTopics(pagePath), enableColorCode));
            }
            return Optional.empty();
        }

        /**
         * Lists the registered paths exactly one level below the given path, written with spaces:
         * for "set", the path "set/echo" gives "set echo" while "set/echo/on" is skipped.
         */
        private List<String> getMoreHelpTopics(String pagePath) {
            List<String> moreHelpTopics = new ArrayList<>();
            String[] pathComponents = null;
            for (String otherPath : this.helpPaths) {
                // The slash after the prefix keeps "settings" from counting as a child of "set".
                if (otherPath.length() > pagePath.length() && otherPath.startsWith(pagePath + "/")) {
                    String tail = otherPath.substring(pagePath.length() + 1);
                    if (!tail.contains("/")) {
                        /* This is one deeper level of the given path */
                        if (pathComponents == null) {
                            // Split once, only when a child is found.
                            pathComponents = pagePath.split("/");
                        }
                        StringBuilder buff = new StringBuilder();
                        for (String pathComponent : pathComponents) {
                            buff.append(pathComponent).append(' ');
                        }
                        buff.append(tail);
                        moreHelpTopics.add(buff.toString());
                    }
                }
            }
            return moreHelpTopics;
        }

    }

    /**
     * Resolves help strings across an ordered list of containers, trying each until one has the
     * key.
     */
    private static class AggregatingHelpStrings implements HelpStrings {
        private final Map<HelpStringExtension, String> extensionMap;
        private final List<HelpContainer> helpContainers;
        private final Environment environment;

        private AggregatingHelpStrings(Map<HelpStringExtension, String> extensionMap,
                List<HelpContainer> helpContainer, Environment environment) {
            this.extensionMap = extensionMap;
            this.helpContainers = helpContainer;
            this.environment = environment;
        }

        @Override
        public String get(String id) {
            return this.lookup(id);
        }

        @Override
        public String get(HelpStringExtension extension, String id) {
            String extensionString = extensionMap.get(extension);

            if (extensionString == null) {
                extensionString = extension.getDefault();
            }

            String key = id + "_" + extensionString;

            String helpString = lookup(key);

            // Without a dedicated summary string, the summary falls back to the plain text up to
            // its first period: "Sets options. More." gives "Sets options". Text with no period,
            // or one at the very start, is used whole. Other extensions return null.
            if (helpString == null) {
                if (extension == HelpPagesBuilder.Extensions.SUMMARY) {
                    String defaultString = lookup(id);
                    if (defaultString != null) {
                        int period = defaultString.indexOf('.');
                        if (period > 0) {
                            helpString = defaultString.substring(0, period);
                        } else {
                            helpString = defaultString;
                        }
                    }
                }
            }
            return helpString;
        }

        /**
         * Returns null when no container has the key.
         */
        private String lookup(String key) {
            for (HelpContainer helpContainer: helpContainers) {
                Optional<String> textOpt = helpContainer.get(key, environment);
                if (textOpt.isPresent()) {
                    return textOpt.get();
                }
            }
            return null;
        }
    }
}
