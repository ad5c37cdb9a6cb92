// Stand-in for the option grammar of the maker's APEX extension (apex export); it lives here, not in
// stubs/, because its options are the shell's own parser types.
package oracle.dbtools.extension.apex.command;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringList;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.datetime.DateTransformer;

/**
 * The options of an APEX application export, shared with lb generate-apex-object.
 */
public final class ApexOptions {

    /** Option identifiers; the name typed is the lower-cased constant. */
    public enum Symbol implements Id {
        /**
         * Each constant's name decides both the option the user types and its help key, so
         * renaming a constant renames the option; getName turns APPLICATIONID into applicationid
         * and DISABLE_EXP_COMMENTS into disable-exp-comments.
         */
        APPLICATIONID, WORKSPACEID, INSTANCE, EXPWORKSPACE, EXPMINIMAL, EXPFILES, SKIPEXPORTDATE,
        EXPPUBREPORTS, EXPSAVEDREPORTS, EXPTYPE, AUDITTYPE, EXPIRNOTIF, LIST, EXPTRANSLATIONS,
        EXPFEEDBACK, EXPTEAMDEVDATA, DEPLOYMENTSYSTEM, EXPFEEDBACKSINCE, EXPORIGINALIDS,
        EXPNOSUBSCRIPTIONS, EXPCOMMENTS, EXPSUPPORTINGOBJECTS, EXPACLASSIGNMENTS, DIR, CHANGESSINCE,
        CHANGESBY, EXPCOMPONENTS, DEBUG, SPLIT, DISABLE_EXP_COMMENTS, OVERRIDE_APP_WORKSPACE,
        OVERRIDE_APP_ID, OVERRIDE_APP_ALIAS, OVERRIDE_APP_SCHEMA;

        @Override
        public String getName() {
            // Lower-casing plus swapping underscores for hyphens gives the typed form, e.g.
            // OVERRIDE_APP_SCHEMA becomes override-app-schema.
            return name().toLowerCase().replace('_', '-');
        }

        @Override
        public String getHelpId() {
            // Unlike getName, the help id keeps the constant's exact upper-case name.
            return name();
        }
    }

    /**
     * Pattern shared by the two date-valued options through DateTransformer: four-digit year,
     * month and day joined by hyphens. As a compile-time constant it is set before any option
     * field below is built.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Numeric ids are typed as BigDecimal, so any length of digits parses without overflow.
     */
    public static final Option<BigDecimal> APPLICATIONID_O = Factory.option(Symbol.APPLICATIONID).dataType(BigDecimal.class).build();
    public static final Option<BigDecimal> WORKSPACEID_O = Factory.option(Symbol.WORKSPACEID).dataType(BigDecimal.class).build();
    /**
     * Options built through flag() default to FALSE, so a switch the user leaves out reads as
     * false rather than null.
     */
    public static final Option<Boolean> INSTANCE_O = flag(Symbol.INSTANCE);
    public static final Option<Boolean> EXPWORKSPACE_O = flag(Symbol.EXPWORKSPACE);
    public static final Option<Boolean> EXPMINIMAL_O = flag(Symbol.EXPMINIMAL);
    public static final Option<Boolean> EXPFILES_O = flag(Symbol.EXPFILES);
    /**
     * Options built without a dataType call are declared here as plain String options.
     */
    public static final Option<String> SKIPEXPORTDATE_O = Factory.option(Symbol.SKIPEXPORTDATE).build();
    public static final Option<Boolean> EXPPUBREPORTS_O = flag(Symbol.EXPPUBREPORTS);
    public static final Option<Boolean> EXPSAVEDREPORTS_O = flag(Symbol.EXPSAVEDREPORTS);
    /**
     * Kept private and reached through getEXPTYPE_O; the StringList transformer turns the typed
     * value into a List of strings.
     */
    private static final Option<List<String>> EXPTYPE_O = Factory.option(Symbol.EXPTYPE).dataType(List.class)
            .transformer(new StringList()).build();
    public static final Option<String> AUDITTYPE_O = Factory.option(Symbol.AUDITTYPE).build();
    public static final Option<Boolean> EXPIRNOTIF_O = flag(Symbol.EXPIRNOTIF);
    public static final Option<Boolean> LIST_O = flag(Symbol.LIST);
    public static final Option<Boolean> EXPTRANSLATIONS_O = flag(Symbol.EXPTRANSLATIONS);
    public static final Option<Boolean> EXPFEEDBACK_O = flag(Symbol.EXPFEEDBACK);
    public static final Option<Boolean> EXPTEAMDEVDATA_O = flag(Symbol.EXPTEAMDEVDATA);
    public static final Option<String> DEPLOYMENTSYSTEM_O = Factory.option(Symbol.DEPLOYMENTSYSTEM).build();
    /**
     * The typed value is parsed with DATE_FORMAT into a java.util.Date; CHANGESSINCE_O below is
     * built the same way.
     */
    public static final Option<Date> EXPFEEDBACKSINCE_O = Factory.option(Symbol.EXPFEEDBACKSINCE).dataType(Date.class)
            .transformer(new DateTransformer(DATE_FORMAT)).build();
    public static final Option<Boolean> EXPORIGINALIDS_O = flag(Symbol.EXPORIGINALIDS);
    public static final Option<Boolean> EXPNOSUBSCRIPTIONS_O = flag(Symbol.EXPNOSUBSCRIPTIONS);
    public static final Option<Boolean> EXPCOMMENTS_O = flag(Symbol.EXPCOMMENTS);
    public static final Option<String> EXPSUPPORTINGOBJECTS_O = Factory.option(Symbol.EXPSUPPORTINGOBJECTS).build();
    public static final Option<Boolean> EXPACLASSIGNMENTS_O = flag(Symbol.EXPACLASSIGNMENTS);
    public static final Option<String> DIR_O = Factory.option(Symbol.DIR).build();
    public static final Option<Date> CHANGESSINCE_O = Factory.option(Symbol.CHANGESSINCE).dataType(Date.class)
            .transformer(new DateTransformer(DATE_FORMAT)).build();
    public static final Option<String> CHANGESBY_O = Factory.option(Symbol.CHANGESBY).build();
    public static final Option<String> EXPCOMPONENTS_O = Factory.option(Symbol.EXPCOMPONENTS).build();
    public static final Option<Boolean> DEBUG_O = flag(Symbol.DEBUG);
    public static final Option<Boolean> SPLIT_O = flag(Symbol.SPLIT);
    public static final Option<Boolean> DISABLE_EXP_COMMENTS_O = flag(Symbol.DISABLE_EXP_COMMENTS);
    public static final Option<String> OVERRIDE_APP_WORKSPACE_O = Factory.option(Symbol.OVERRIDE_APP_WORKSPACE).build();
    /**
     * The only override option typed as a number, like applicationid; the other override options
     * stay strings.
     */
    public static final Option<BigDecimal> OVERRIDE_APP_ID_O = Factory.option(Symbol.OVERRIDE_APP_ID).dataType(BigDecimal.class).build();
    public static final Option<String> OVERRIDE_APP_ALIAS_O = Factory.option(Symbol.OVERRIDE_APP_ALIAS).build();
    public static final Option<String> OVERRIDE_APP_SCHEMA_O = Factory.option(Symbol.OVERRIDE_APP_SCHEMA).build();

    private ApexOptions() {
    }

    /** The export types (a comma separated list). */
    public static Option<List<String>> getEXPTYPE_O() {
        // Returns the one shared instance built when the class loads, not a fresh option.
        return EXPTYPE_O;
    }

    private static Option<Boolean> flag(Symbol symbol) {
        // Boolean type, FALSE default and flag marking together make a switch that takes no value.
        return Factory.option(symbol).dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().build();
    }
}
