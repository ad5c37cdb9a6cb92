package oracle.dbtools.rag.utils;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;
import com.oracle.bmc.auth.InstancePrincipalsAuthenticationDetailsProvider;
import com.oracle.bmc.model.BmcException;

import java.io.IOException;

import oracle.dbtools.rag.core.config.ChatModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;
import oracle.dbtools.rag.exceptions.OciCompartmentAccessException;

/// <p> Cloud authentication helpers
///
/// Turns the authentication a model configuration names into a cloud SDK provider, and cloud
/// service errors into messages a user can act on.
public final class OciAuthUtils {
    /// The OCI config file used when a configuration names none.
    public static final String DEFAULT_CONFIG_PATH = "~/.oci/config";
    public static final String DEFAULT_PROFILE = "DEFAULT";

    private OciAuthUtils() {}

    public static BasicAuthenticationDetailsProvider resolveAuthProvider(ChatModelConfig config) {
        boolean profile = config.getAuthMode() == ChatModelConfig.AuthMode.PROFILE;
        return resolve(profile, config.getConfigPath(), config.getProfileName());
    }

    public static BasicAuthenticationDetailsProvider resolveAuthProvider(EmbeddingOciModelConfig config) {
        boolean profile = config.getAuthMode() == EmbeddingOciModelConfig.AuthMode.PROFILE;
        return resolve(profile, config.getConfigPath(), config.getProfileName());
    }

    // PROFILE reads the named profile of the config file; anything else (INSTANCE_PRINCIPAL or
    // no mode at all) authenticates as the instance the shell runs on.
    private static BasicAuthenticationDetailsProvider resolve(boolean profile, String configPath, String profileName) {
        if (!profile) {
            return InstancePrincipalsAuthenticationDetailsProvider.builder().build();
        }
        String path = configPath == null || configPath.isBlank() ? DEFAULT_CONFIG_PATH : configPath;
        String name = profileName == null || profileName.isBlank() ? DEFAULT_PROFILE : profileName;
        try {
            return new ConfigFileAuthenticationDetailsProvider(path, name);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException(UtilMessages.format("OCI_AUTH_PROFILE_FAILED", name, path,
                    e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), e);
        }
    }

    /// Explains a service error met while doing ```operation``` in ```compartmentId```.
    public static OciCompartmentAccessException mapBmcException(BmcException e, String compartmentId, String operation) {
        String message;
        int status = e.getStatusCode();
        if (status == 401) {
            message = UtilMessages.format("OCI_NOT_AUTHENTICATED", operation);
        } else if (status == 403 || status == 404) {
            message = UtilMessages.format("OCI_COMPARTMENT_ACCESS_DENIED", operation, compartmentId);
        } else if (status == 429) {
            message = UtilMessages.format("OCI_TOO_MANY_REQUESTS", operation);
        } else {
            message = UtilMessages.format("OCI_SERVICE_ERROR", operation, status, e.getServiceCode(),
                    e.getMessage());
        }
        return new OciCompartmentAccessException(message, e);
    }

    /// Throttling, time-outs and server-side failures may pass; other errors will not.
    public static boolean isRetryable(BmcException e) {
        int status = e.getStatusCode();
        return e.isTimeout() || status == 409 || status == 429 || status >= 500;
    }
}
