// Stand-in for the maker's configuration library interface (oracle.dbtools.common.config.IEnvironmentConfig).
package oracle.dbtools.common.config;

/**
 * Configuration of the environment the tools run in, read through the inherited
 * {@link ICommonConfig.Storage}. ENV_LINE_TERMINATOR defaults to the platform's line separator.
 */
public interface IEnvironmentConfig extends ICommonConfig {
    String ENV_LINE_TERMINATOR = "ENV_LINE_TERMINATOR";
}
