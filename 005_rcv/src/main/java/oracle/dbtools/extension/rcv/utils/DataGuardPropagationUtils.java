/*
 * Polls a standby database until a given user appears in the rows returned by a query, to confirm
 * that the user has propagated from the primary. The public method passes SQL*Plus row fetching
 * and the console spinner into a package-private overload that takes both as parameters. Each
 * attempt runs the query and matches the user case-insensitively, with the spinner run between
 * attempts. The result is true on the first match and false after retryCount misses, and the
 * optional messages are logged along the way.
 */
package oracle.dbtools.extension.rcv.utils;

import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.utils.console.ConsoleBase;
import oracle.dbtools.extension.rcv.utils.console.Processing;

/**
 * Helpers for verifying Data Guard metadata propagation from the primary to a standby.
 */
public final class DataGuardPropagationUtils {

    /**
     * Polls {@code databaseConfig} for {@code username}'s presence in the rows returned
     * by {@code sql} using SQL*Plus. Runs up to {@code retryCount} times with a spinner between attempts.
     */
    public static boolean checkUserPropagationOnStandby(DatabaseConfig databaseConfig,
                                                        String username,
                                                        String sql,
                                                        int retryCount,
                                                        String waitingMessage,
                                                        String foundMessage,
                                                        String notFoundMessage,
                                                        Logger logger) {
        return checkUserPropagationOnStandby(databaseConfig, username, sql, retryCount, waitingMessage,
                foundMessage, notFoundMessage, logger, SqlPlusUtils::getRowsFromSQLPlus,
                Processing::processingSpinner);
    }

    /**
     * If retryCount is zero or negative, no query runs and the method returns false. A null
     * databaseConfig or userQuery makes every attempt a miss.
     */
    static boolean checkUserPropagationOnStandby(DatabaseConfig databaseConfig, String username, String sql,
                                                 int retryCount, String waitingMessage, String foundMessage,
                                                 String notFoundMessage, Logger logger, UserQuery userQuery,
                                                 IntConsumer spinner) {
        // A null logger falls back to the command base logger.
        Logger effectiveLogger = logger == null ? RCVCommandBase.getLogger().getLogger() : logger;
        if (waitingMessage != null) {
            effectiveLogger.info(waitingMessage);
        }
        ConsoleBase.lineSpacer();

        for (int attempt = 0; attempt < retryCount; attempt++) {
            String[] users = null;
            // Only RuntimeException is caught. A failed query counts as a miss and the loop
            // continues; Errors still propagate.
            try {
                if (databaseConfig != null && userQuery != null) {
                    users = userQuery.query(databaseConfig.getOracleHome(), databaseConfig.getOracleSid(), sql);
                }
            } catch (RuntimeException e) {
                effectiveLogger.log(Level.FINE, "Standby user propagation check failed.", e);
            }

            if (containsUser(users, username)) {
                if (foundMessage != null) {
                    effectiveLogger.info(foundMessage);
                }
                return true;
            }
            // No wait follows the last attempt. With retryCount 3 the sequence is query, wait,
            // query, wait, query.
            if (attempt < retryCount - 1 && spinner != null) {
                spinner.accept(5);
            }
        }

        ConsoleBase.lineSpacer(2);
        if (notFoundMessage != null) {
            effectiveLogger.warning(notFoundMessage);
        }
        return false;
    }

    /**
     * Null entries are skipped and the match ignores case, so "scott" matches "SCOTT". A null list
     * or a null username never matches.
     */
    private static boolean containsUser(String[] users, String username) {
        if (users == null || username == null) {
            return false;
        }
        for (String user : users) {
            if (user != null && username.equalsIgnoreCase(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the shape of SqlPlusUtils::getRowsFromSQLPlus as it is passed above, so another row
     * source can replace it.
     */
    @FunctionalInterface
    interface UserQuery {
        String[] query(String oracleHome, String oracleSid, String sql);
    }
}
