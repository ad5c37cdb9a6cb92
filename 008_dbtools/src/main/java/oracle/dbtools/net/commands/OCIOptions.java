/*
 * Defines the grammar of the OCI command for the script runner's parser. A base OCI type has
 * subcommands for clear, compartments, region and profile, plus GET, PUT and DELETE. Each
 * subcommand is a Type built from Symbol ids, with parameters, completers for profile and region
 * names, and help keys. GET and DELETE share a host option and a required qualifier. PUT reuses
 * the host option but declares its own file and qualifier parameters.
 */
package oracle.dbtools.net.commands;

import static oracle.dbtools.net.commands.OCIOptions.Symbol.COMPARTMENT_PARAMETER;
import static oracle.dbtools.net.commands.OCIOptions.Symbol.CONFIG_FILE;
import static oracle.dbtools.net.commands.OCIOptions.Symbol.FILE;
import static oracle.dbtools.net.commands.OCIOptions.Symbol.HOST;
import static oracle.dbtools.net.commands.OCIOptions.Symbol.PROFILE_PARAMETER;
import static oracle.dbtools.net.commands.OCIOptions.Symbol.QUALIFIER;
import static oracle.dbtools.net.commands.OCIOptions.Symbol.REGION_PARAMETER;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Factory.option;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Factory.parameter;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Factory.share;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Factory.type;

import oracle.dbtools.net.commands.completers.ProfileCompleter;
import oracle.dbtools.net.commands.completers.RegionCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Share;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * 
 * OCI options for command parsing.
 *
 */
public final class OCIOptions {
    /**
     * Ids for commands, options and parameters. getName turns underscores into hyphens in the
     * inherited name, so CONFIG_FILE is parsed with a hyphen, and getHelpId turns any hyphens in
     * the inherited help id into underscores.
     */
    public enum Symbol implements Id {
        OCI,        
        CLEAR,
        COMPARTMENTS,
        REGION,
        PROFILE,
        DELETE,
        GET,
        PUT,
        HOST,
        PROFILE_PARAMETER,
        CONFIG_FILE,
        REGION_PARAMETER,
        COMPARTMENT_PARAMETER,
        QUALIFIER,
        FILE;
        

        @Override
        public String getName() {
            return Id.super.getName().replace("_", "-");
        }

        
        @Override
        public String getHelpId() {
            return Id.super.getHelpId().replace("-", "_");
        }

    }

    /**
     * Clear command
     */
    static final Type CLEAR_COMMAND = type(Symbol.CLEAR).build();
    
    /**
     * Profile command
     */
    static final Type PROFILE_COMMAND = type(Symbol.PROFILE)
            .add(parameter(PROFILE_PARAMETER).completer(new ProfileCompleter()).helpId(createHelpKey(Symbol.PROFILE, Symbol.PROFILE_PARAMETER)).build())
            .add(parameter(CONFIG_FILE).helpId(createHelpKey(Symbol.PROFILE, Symbol.CONFIG_FILE)).build())
            .build();

    /**
     * Compartments command
     */
    static final Type COMPARTMENTS_COMMAND = type(Symbol.COMPARTMENTS)
            .add(parameter(COMPARTMENT_PARAMETER).helpId(createHelpKey(Symbol.COMPARTMENTS, Symbol.COMPARTMENT_PARAMETER)).build())
            .build();

    /**
     * Region command
     */
    static final Type REGION_COMMAND = type(Symbol.REGION)
            .add(parameter(REGION_PARAMETER).completer(new RegionCompleter()).helpId(createHelpKey(Symbol.REGION, Symbol.REGION_PARAMETER)).build())
            .build();
    
    /**
     * Optional host option typed as a String, shared by GET, PUT and DELETE.
     */
    static final Share HOST_OPTION = share()
            .add(option(HOST).dataType(String.class).build())
            .build();
    
    /**
     * Required qualifier parameter shared by GET and DELETE; PUT instead declares an optional
     * qualifier after its required file parameter.
     */
    static final Share QUALIFIER_PARAM = share()
            .add(parameter(QUALIFIER).required().build())
            .build();
    
    /**
     * DELETE command
     */
    static final Type DELETE = type(Symbol.DELETE)
            .with(HOST_OPTION)
            .with(QUALIFIER_PARAM)
            .build();

    /**
     * GET command
     */
    static final Type GET = type(Symbol.GET)
            .with(HOST_OPTION)
            .with(QUALIFIER_PARAM)
             .build();
    
    /**
     * PUT command
     */
    static final Type PUT = type(Symbol.PUT)
            .with(HOST_OPTION)
            .add(parameter(FILE).helpId(createHelpKey(Symbol.PUT, Symbol.FILE)).required().build())
            .add(parameter(QUALIFIER).build())
            .build();

    /**
     * OCI command
     */
    static final Type COMMAND = type(Symbol.OCI).base()
            .helpId("OCI_COMMAND")
            .add(CLEAR_COMMAND)
            .add(COMPARTMENTS_COMMAND)
            .add(REGION_COMMAND)
            .add(PROFILE_COMMAND)
            .add(GET)
            .add(PUT)
            .add(DELETE)
            .build();

    /**
     * Builds help keys from enum constant names, e.g. (PROFILE, CONFIG_FILE) gives
     * PROFILE_CONFIG_FILE_P. It uses name(), not getName, so the underscores stay.
     */
    private static String createHelpKey(Symbol cmd, Symbol param) {
        return cmd.name() + "_" + param.name() + "_P";
    }
}
