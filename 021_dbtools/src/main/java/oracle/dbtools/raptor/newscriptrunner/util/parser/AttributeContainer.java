package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;

/**
 * A holder of options, parameters and help containers that a type takes over with
 * {@link TypeBuilder#with(AttributeContainer)}.
 */
public interface AttributeContainer {

    List<Option<?>> getOptions();

    List<Parameter<?>> getParameters();

    List<HelpContainer> getHelpContainers();
}
