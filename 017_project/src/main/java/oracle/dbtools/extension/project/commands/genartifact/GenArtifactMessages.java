/*
 * Gives static access to the artifact command's localized texts through one shared instance. That
 * instance is bound to the GenArtifactMessages resource bundle, which is loaded with this class's
 * class loader.
 */
package oracle.dbtools.extension.project.commands.genartifact;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class GenArtifactMessages extends MessagesBase {

    /**
     * Each constant's value equals its name and serves as a bundle key.
     */
    public static final String ARTIFACT_NAME_NOT_FOUND = "ARTIFACT_NAME_NOT_FOUND";
    public static final String ARTIFACT_ALREADY_EXIST = "ARTIFACT_ALREADY_EXIST";
    public static final String ARTIFACT_FORMAT_NOT_SUPPORTED = "ARTIFACT_FORMAT_NOT_SUPPORTED";

    private final static String BUNDLE_NAME = "oracle.dbtools.extension.project.commands.genartifact.GenArtifactMessages";

    private static final GenArtifactMessages INSTANCE = new GenArtifactMessages();

    /**
     * Private, so the INSTANCE created when the class loads is the only one.
     */
    private GenArtifactMessages() {
        super(BUNDLE_NAME, GenArtifactMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) {
        return getString(key);
    }

    /**
     * Fills the key's text with the given arguments, as ARTIFACT_ALREADY_EXIST does with the
     * artifact name.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

}
