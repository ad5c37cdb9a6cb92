/*
 * Holds the help message keys of the SKILLS command family, plus static accessors that look them
 * up through one shared instance. That instance is bound to the bundle named by BUNDLE_NAME and
 * loaded with this class's class loader, so every lookup goes to the same bundle.
 */
package oracle.dbtools.extension.skills.commands;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Help texts for the SKILLS command family.
 * Keys ending in _SH hold short help.
 */
public class Help extends MessagesBase {

    /** VERSION */
    public final static String VERSION = "VERSION";
    public final static String VERSION_SH = "VERSION_SH";

    /** VERBOSE */
    public final static String VERBOSE = "VERBOSE";
    public final static String VERBOSE_SH = "VERBOSE_SH";

    /** DEBUG */
    public final static String DEBUG = "DEBUG";
    public final static String DEBUG_SH = "DEBUG_SH";

    /** SKILLS */
    public final static String SKILLS = "SKILLS";
    /**
     * Unlike its siblings, SKILLS pairs with an _EX key, not an _SH short-help key.
     */
    public final static String SKILLS_EX = "SKILLS_EX";

    /** LIST */
    public final static String LIST = "LIST";
    public final static String LIST_SH = "LIST_SH";

    /** SYNC */
    public final static String SYNC = "SYNC";
    public final static String SYNC_SH = "SYNC_SH";
    public final static String FORCE_SH = "FORCE_SH";
    public final static String FORCE = "FORCE";

    /** SKILL NAME */
    public final static String SKILL_NAME_SH = "SKILL_NAME_SH";
    public final static String SKILL_NAME = "SKILL_NAME";

    private static final String BUNDLE_NAME = "oracle.dbtools.extension.skills.commands.Help";
    /**
     * Created eagerly when the class initialises; every static accessor below delegates to it, so
     * the bundle name and class loader are fixed from then on.
     */
    private static final Help INSTANCE = new Help();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private Help() {
        super(BUNDLE_NAME, Help.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Same lookup as getString, under a shorter name.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * Looks up the keyed message and fills its placeholders with the arguments, through the base
     * class's formatImpl.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Reads the keyed message as an Integer through the base class's getIntegerImpl.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
