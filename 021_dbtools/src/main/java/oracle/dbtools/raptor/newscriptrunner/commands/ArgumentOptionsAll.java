/*
 * Defines the grammar of the ARGUMENT command, abbreviated ARG: a required positive integer
 * argument number, a required DEFAULT or PROMPT keyword, a required value, and an optional COMMENT
 * keyword with its text. Symbol names these parameters for lookups by ArgumentCommand and for help
 * pages.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.number.PositiveIntegerTransformer;

public class ArgumentOptionsAll {

    public enum Symbol implements Id {
        ARGUMENT, // ARGUMENT
        ARG_NUM,
        ACTION, // DEFAULT or PROMPT
        ACTION_VALUE,
        COMMENT,
        COMMENT_VALUE;

        @Override
        public String getName() {
            // Replaces underscores in the inherited name with hyphens, so a name of ARG_NUM
            // becomes ARG-NUM.
            return Id.super.getName().replaceAll("_", "-");
        }
        
        @Override
        public String getHelpId() {
            // Undoes that mapping for help ids, turning hyphens back into underscores.
            return Id.super.getHelpId().replace("-", "_");
        }
    }

    // ARGUMENT {id} {DEFAULT|PROMPT} {value} [COMMENT {text}]
    public static Type getCommandType() {
        // Parameters are added in the order of the syntax above; the completers suggest upper-case
        // keywords, while StringEnum is given the lower-case forms.
        return
            Factory.type(Symbol.ARGUMENT)
            .abbrevs("ARG")
            .add(
                Factory.parameter(Symbol.ARG_NUM)
                    .required()
                    .dataType(Integer.class)
                    .transformer(new PositiveIntegerTransformer())
                    .build()
            )
            .add(
                Factory.parameter(Symbol.ACTION)
                    .required()
                    .transformer(new StringEnum(new String[]{"default", "prompt"}))
                    .completer(new ArgumentKeywordCompleter("DEFAULT", "PROMPT"))
                    .build()
            )
            .add(
                Factory.parameter(Symbol.ACTION_VALUE)
                    .required()
                    .build()
            )
            .add(
                Factory.parameter(Symbol.COMMENT)
                    .transformer(new StringEnum(new String[]{"comment"}))
                    .completer(new ArgumentKeywordCompleter("COMMENT"))
                    .build()
            )
            .add(
                Factory.parameter(Symbol.COMMENT_VALUE)
                    .dataType(String.class)
                    .build()
            )
            .build();
    }
}
