/*
 * Caches two kinds of process-wide state in static fields: the local host name, short and fully
 * qualified, each looked up once on first request, and open SSH connections keyed by "user@host".
 * getSshConnection returns a cached connection when one exists. Otherwise it makes up to three
 * connection attempts, asks for a password on the console after each failure, and caches the
 * helper that connected.
 */
package oracle.dbtools.extension.rcv.models;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.utils.console.Prompts;

public class RCVContext {

    /**
     * Null until first requested, then filled by getLocalHost and reused.
     */
    private static String localHostName;
    private static String localHostFqdn;

    /**
     * Keyed by "username@hostName", so one host reached as two different users holds two separate
     * entries.
     */
    private static ConcurrentHashMap<String, SshHelper> hostToSshConnection = new ConcurrentHashMap<>();

    public static String getLocalHost() {
        return getLocalHost(false);
    }

    public static String getLocalHost(boolean fullName) {
        if (fullName) {
            if (localHostFqdn == null) {
                localHostFqdn = Utils.getFullHostName();
            }
            return localHostFqdn;
        } else {
            if (localHostName == null) {
                localHostName = Utils.getShortHostName();
            }
            return localHostName;
        }
    }

    /**
     * Uses the JVM's user.name system property as the SSH user.
     */
    public static SshHelper getSshConnection(String hostName, Logger logger) {
        return getSshConnection(hostName, System.getProperty("user.name"), logger);
    }

    public static SshHelper getSshConnection(String hostName, String username, Logger logger) {
        String key = username + "@" + hostName;
        // A cached helper is returned as is; its connection state is not checked here.
        if (hostToSshConnection.containsKey(key)) {
            return hostToSshConnection.get(key);
        }

        SshHelper sshHelper = new SshHelper(username, hostName, 22);
        // Retry connection with password
        int maxAttempts = 3;
        // Three attempts in total. The first uses a helper with no password set; later attempts
        // use a fresh helper carrying the password just typed. A success breaks out before the
        // decrement, so maxAttempts stays above zero. After three failures it reaches 0 and the
        // exception below is thrown.
        while (maxAttempts > 0) {
            try {
                sshHelper.connect();
                break;
            }
            catch (IOException e) {
                sshHelper.disconnect();
                String error = String.format("\nFailed to establish ssh connection to remote host %s as %s: %s",
                        hostName,
                        username,
                        e.getMessage());
                if (logger == null) {
                    System.out.println(error);
                } else {
                    logger.log(Level.INFO, error);
                }
                // The prompt runs after every failure, including the third.
                char[] sshPasswordArray = Prompts.promptForPassword(RcvMessages.format("PROMPT_SSH_PASSWORD", username, hostName));
                String sshPassword = new String(sshPasswordArray);
                sshHelper = new SshHelper(username, hostName, 22);
                sshHelper.setPassword(sshPassword);
            }
            --maxAttempts;
        }
        if (maxAttempts == 0) {
            throw new RuntimeException("Failed to establish ssh connection to remote host " + hostName);
        }
        // If another thread cached the same key in the meantime, putIfAbsent keeps that entry, but
        // this call still returns its own helper.
        hostToSshConnection.putIfAbsent(key, sshHelper);
        return sshHelper;
    }

}
