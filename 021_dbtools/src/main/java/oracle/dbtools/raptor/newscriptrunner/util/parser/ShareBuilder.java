/*
 * Gathers options, parameters and help containers in the order they are added. On build, it
 * freezes a snapshot of each list into an anonymous Share. Later add calls do not change a Share
 * that was already built, so one builder can produce several shares that differ.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;

/**
 * Builds a {@link Share}: options, parameters and help containers used by several types.
 */
public final class ShareBuilder {
    private final List<Option<?>> options = new ArrayList<>();
    private final List<Parameter<?>> parameters = new ArrayList<>();
    private final List<HelpContainer> helpContainers = new ArrayList<>();

    public ShareBuilder add(Option<?> option) {
        options.add(option);
        return this;
    }

    public ShareBuilder add(Parameter<?> parameter) {
        parameters.add(parameter);
        return this;
    }

    public ShareBuilder addHelpContainer(HelpContainer helpContainer) {
        helpContainers.add(helpContainer);
        return this;
    }

    public Share build() {
        // List.copyOf makes unmodifiable copies and throws NullPointerException if a null was
        // added, so null entries fail here rather than in add.
        final List<Option<?>> sharedOptions = List.copyOf(options);
        final List<Parameter<?>> sharedParameters = List.copyOf(parameters);
        final List<HelpContainer> sharedHelpContainers = List.copyOf(helpContainers);
        return new Share() {
            @Override
            public List<Option<?>> getOptions() {
                return sharedOptions;
            }

            @Override
            public List<Parameter<?>> getParameters() {
                return sharedParameters;
            }

            @Override
            public List<HelpContainer> getHelpContainers() {
                return sharedHelpContainers;
            }
        };
    }

    /**
     * The class is final, so only code in the same package can create a builder.
     */
    protected ShareBuilder() {
    }
}
