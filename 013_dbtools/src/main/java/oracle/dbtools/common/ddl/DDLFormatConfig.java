package oracle.dbtools.common.ddl;

import oracle.dbtools.common.config.ICommonConfig;

/**
 * Configuration keys of DDL generation and their defaults.
 */
public interface DDLFormatConfig extends ICommonConfig {
    /** Constraints are written as separate ALTER TABLE statements. */
    String DDL_ALTER = "DDL_ALTER"; //$NON-NLS-1$
    String DDL_SCHEMA = "DDL_SCHEMA"; //$NON-NLS-1$
    String DDL_STORAGE = "DDL_STORAGE"; //$NON-NLS-1$
    String DDL_TABLESPACE = "DDL_TABLESPACE"; //$NON-NLS-1$
    String DDL_TERMINATOR = "DDL_TERMINATOR"; //$NON-NLS-1$
    String DDL_PRETTY = "DDL_PRETTY"; //$NON-NLS-1$

    class DefaultInitializer {
        private static boolean defaultsInitialized = false;

        /** Registers the defaults once; true from then on. */
        public static synchronized boolean init() {
            if (!defaultsInitialized) {
                defaultsInitialized = true;
                // By default constraints stay inline in the CREATE statement while the other
                // options are on.
                ICommonConfig.Defaults.put(DDL_ALTER, false);
                ICommonConfig.Defaults.put(DDL_SCHEMA, true);
                ICommonConfig.Defaults.put(DDL_STORAGE, true);
                ICommonConfig.Defaults.put(DDL_TABLESPACE, true);
                ICommonConfig.Defaults.put(DDL_TERMINATOR, true);
                ICommonConfig.Defaults.put(DDL_PRETTY, true);
            }
            return defaultsInitialized;
        }
    }
}
