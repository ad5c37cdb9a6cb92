/*
 * Builds the parser Type for the dependency command, which DependencyCommand returns from
 * createType.
 */
package oracle.dbtools.extension.dependency.command;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;

/** Grammar of the dependency command. */
final class DependencyGrammar {
    private DependencyGrammar() {
    }

    /** Builds the parser grammar: a target parameter plus object, type, direction and format options. */
    static Type commandType() {
        // DEPENDENCY is added as an abbreviation. The type option is free text. Direction and
        // format are restricted by StringEnum transformers to the listed words and default to
        // UPSTREAM and TREE. The object option uses DependencyObjectCompleter, which reads the
        // type option to narrow its suggestions.
        return Factory.type(DependencySymbols.DEP)
                .abbrevs("DEPENDENCY")
                .add(Factory.parameter(DependencySymbols.OBJECT).name("target").build())
                .add(Factory.option(DependencySymbols.OBJECT_OPTION).name("object")
                        .completer(new DependencyObjectCompleter()).build())
                .add(Factory.option(DependencySymbols.TYPE).build())
                .add(Factory.option(DependencySymbols.DIRECTION)
                        .defaultValue("UPSTREAM")
                        .transformer(new StringEnum(new String[] { "upstream", "downstream" }))
                        .build())
                .add(Factory.option(DependencySymbols.FORMAT).defaultValue("TREE")
                        .transformer(new StringEnum(new String[] { "tree", "table", "json" }))
                        .build())
                .build();
    }
 
}
