/*
 * Declares the grammar of the rest command as a tree of types, parameters and options for the
 * command parser. Symbol supplies the keys shared by that tree and by the export calls, which read
 * values back through getParameterValue and getOptionValue. Two option objects are built once and
 * reused by every subcommand that takes them, so their defaults are the same everywhere.
 */
package oracle.dbtools.extension.rest;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParameterBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * Command options for the rest command offered by this extension.
 * 
 */
public class RestOptions {
	
	

    public static enum Symbol implements Id {
        EXPORT, IMPORT, MODULES, PRIVILEGES, SCHEMAS, CLIENTS, SCHEMA, REST, MODULE, CLIENT, ITEM_NAME,
        JSON_FILE_PATH, SCHEMA_NAME, RUNNABLE_AS_ADMIN;

        /**
         * Every underscore in the inherited name becomes a hyphen, so SCHEMA_NAME,
         * RUNNABLE_AS_ADMIN and ITEM_NAME are named in hyphenated form.
         */
        @Override
        public String getName() {
            return Id.super.getName().replace("_", "-");
        }
         
        /**
         * The reverse mapping turns hyphens back into underscores when forming the help id.
         */
        @Override
        public String getHelpId() {
            return Id.super.getHelpId().replace("-", "_");
        }
        
        

    }
    /**
     * The empty-string default is the value the export calls test to choose the public package
     * over the admin one.
     */
    private static final Option<String> OPT_SCHEMA = Factory.option(Symbol.SCHEMA_NAME).defaultValue("").name(Symbol.SCHEMA_NAME.getName()).dataType(String.class).build();
    /**
     * Declared as a flag with a FALSE default, so when it is absent the admin calls pass
     * p_runnable_as_admin => false.
     */
    private static final Option<Boolean> OPT_RUNNABLE_AS_ADMIN = Factory.option(Symbol.RUNNABLE_AS_ADMIN).dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().name(Symbol.RUNNABLE_AS_ADMIN.getName()).build();
    /**
     * Under export, schema takes only options, while module and client each require ITEM_NAME;
     * export itself also accepts an ITEM_NAME defaulting to an empty string. import requires a
     * JSON file path. modules, privileges and clients accept the schema option, and schemas takes
     * no arguments.
     */
    public static final Type commandType = Factory.type(Symbol.REST).base().add(
            Factory.type(Symbol.EXPORT)
                    .add(Factory
                            .type(Symbol.SCHEMA)
                            .add(OPT_SCHEMA).add(OPT_RUNNABLE_AS_ADMIN)
                            .build())
                    .add(Factory.parameter(Symbol.ITEM_NAME).name("ITEM_NAME")
                            .dataType(String.class).defaultValue("").build())
                    .add(Factory
                            .type(Symbol.MODULE)
                            .add(Factory.parameter(Symbol.ITEM_NAME)
                                    .name("ITEM_NAME").dataType(String.class)
                                    .required().build()).add(OPT_SCHEMA)
                            .add(OPT_RUNNABLE_AS_ADMIN)
                            .build())
                    .add(Factory
                            .type(Symbol.CLIENT)
                            .add(Factory.parameter(Symbol.ITEM_NAME).name("ITEM_NAME")
                                    .dataType(String.class).required()
                                    .build())
                            .add(OPT_SCHEMA).add(OPT_RUNNABLE_AS_ADMIN)
                            .build())
                    .build())
        .add(Factory.type(Symbol.IMPORT)
                .add(Factory.parameter(Symbol.JSON_FILE_PATH).name("json_file_path").dataType(String.class).required().defaultValue(null).build())
                .build())
        .add(Factory.type(Symbol.MODULES)
                .add(OPT_SCHEMA)
                .build())
        .add(Factory.type(Symbol.PRIVILEGES)
                .add(OPT_SCHEMA)
                .build())
        .add(Factory.type(Symbol.CLIENTS)
                .add(OPT_SCHEMA)
                .build())
        .add(Factory.type(Symbol.SCHEMAS)
                .build())
        .helpId("REST").build();


}
