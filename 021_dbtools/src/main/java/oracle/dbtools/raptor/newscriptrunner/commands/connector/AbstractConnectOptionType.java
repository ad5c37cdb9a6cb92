/*
 * Base for connect option types that hold an ordered list of properties headed by a selector flag.
 * The static factory createSelectorProperty builds that flag and registers three help-text
 * generators in a map shared by every subclass. selectorHelpContainer answers help lookups from
 * that map, and each generator fills a template from the Help bundle, which is found lazily
 * through the current ScriptRunnerContext. Subclasses pass the selector to the constructor, then
 * append their own properties with addProperty or swap them with replaceProperty.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectOptionType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorTypeCache;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.HelpContainerRef;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

public abstract class AbstractConnectOptionType implements ConnectOptionType {
    
    /**
     * Keyed by help id, static and never cleared, so two selectors with the same name overwrite
     * each other's entries and the later registration wins.
     */
    protected static final Map<String, Function<Environment, String>> selectorHelpMap = new HashMap<>();
    protected static final HelpContainer selectorHelpContainer = new HelpContainer() {               
        @Override
        public String getContainerName() {
            return "";
        }
        @Override
        public Optional<String> get(String key, Environment environment) {
            Function<Environment, String> function = selectorHelpMap.get(key);
            if (function != null) {
                return Optional.ofNullable(function.apply(environment));
                
            } else {
                return Optional.empty();
            }

            
        }
    };

    /**
     * Cached after the first successful search; while no matching container is found it stays null
     * and the search is repeated on each call.
     */
    private static HelpContainer helpBundle;

    protected static FlagProperty createSelectorProperty(String name, String shortName) {
        return createSelectorProperty(name, shortName, false);
    }
    
    protected static FlagProperty createSelectorProperty(String name, String shortName, boolean mandatory) {
        FlagProperty selector = new FlagProperty() {
            
            @Override
            public String getName() {
                return name;
            }
            
            @Override
            public String getShortName() {
                return shortName;
            }

            @Override
            public String getHelpId() {
                // For a selector named KERBEROS this gives KERBEROS_SELECTOR, and the help keys
                // registered below become KERBEROS_SELECTOR, KERBEROS_SELECTOR_SH and
                // KERBEROS_SELECTOR_EX.
                return getName()+"_SELECTOR";
            }

            @Override
            public HelpContainerRef getHelpContainer() {
                return HelpContainerRef.create(selectorHelpContainer);
            }

            @Override
            public boolean matchesNull() {
                // True unless the selector was created as mandatory; the two-argument overload
                // always creates a non-mandatory one.
                return !mandatory;
            }
            
            @Override
            public boolean isFlag() {
                return true;
            }

        };
        // Generators run only when help is requested, so no bundle lookup happens at registration
        // time; each template must exist in the bundle because the Optional is unwrapped with
        // get().
        selectorHelpMap.put(selector.getHelpId(), environment -> MessageFormat.format(getHelpBundle().get("SELECTOR_PROPERTY", environment).get(), name.toUpperCase()));
        selectorHelpMap.put(selector.getHelpId()+"_SH", environment -> MessageFormat.format(getHelpBundle().get("SELECTOR_PROPERTY_SH", environment).get(), name.toUpperCase()));
        // The example template also receives the lower-case name as its second argument.
        selectorHelpMap.put(selector.getHelpId()+"_EX", environment -> MessageFormat.format(getHelpBundle().get("SELECTOR_PROPERTY_EX", environment).get(), name.toUpperCase(), name.toLowerCase()));
        return selector;
    }
    
    protected static HelpContainer getHelpBundle() {
        if (helpBundle == null) {
            // The bundle is identified by container name: the package name of ConnectorTypeCache
            // followed by ".Help". The first container with exactly that name is kept.
            String bundleName = ConnectorTypeCache.class.getPackageName() + ".Help";
            // The first call needs a current ScriptRunnerContext that provides a
            // ConnectorTypeCache service.
            for (HelpContainer helpContainer : ScriptRunnerContext.getCurrentContext().getService(ConnectorTypeCache.class).getHelpContainers()) {
                if (bundleName.equals(helpContainer.getContainerName())) {
                    helpBundle = helpContainer;
                    break;
                }
            }
        }
        return helpBundle;
    }   

    private final List<Property<?>> properties = new ArrayList<>();
    protected final FlagProperty selector;

    /**
     * The selector is added before any subclass property, so it is always first in getProperties.
     */
    protected AbstractConnectOptionType(FlagProperty selector) {
        addProperty(selector);
        this.selector = selector;
    }

    protected void addProperty(Property<?> property) {
        properties.add(property);
    }

    protected void replaceProperty(Property<?> property) {
        // Matches by name, so the replacement moves to the end of the list instead of keeping the
        // old position; with no match it simply appends.
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }

    @Override
    public List<Property<?>> getProperties() {
        // Read-only view over the live list, so later addProperty calls show through a view
        // already handed out.
        return Collections.unmodifiableList(properties);
    }
   
}
