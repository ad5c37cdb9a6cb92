/*
 * Supplies the ServerKeyVerifier that decides whether an SSH server's host key is accepted. The
 * two default constants check keys against the default known-hosts file and either reject or
 * accept hosts not listed there. NONE accepts every key without any file, and knownHostsFor checks
 * against a given file.
 */
package oracle.dbtools.raptor.ssh.core;

import java.nio.file.Path;

import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;

public interface KnownHosts {
    /**
     * Nested holder, so the shared verifiers are created only when a constant's
     * getServerKeyVerifier first touches this class.
     */
    public static class Holder {
        private static ServerKeyVerifier DEFAULT_STRICT_VERIFIER =
            new DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE);
        private static ServerKeyVerifier DEFAULT_LENIENT_VERIFIER =
            new DefaultKnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        private static ServerKeyVerifier NO_VERIFIER = AcceptAllServerKeyVerifier.INSTANCE;
    }
    
    public ServerKeyVerifier getServerKeyVerifier();

    public static final KnownHosts DEFAULT_STRICT = new KnownHosts() {
        @Override
        public ServerKeyVerifier getServerKeyVerifier() {
            return KnownHosts.Holder.DEFAULT_STRICT_VERIFIER;
        }
    };

    public static final KnownHosts DEFAULT_LENIENT = new KnownHosts() {
        @Override
        public ServerKeyVerifier getServerKeyVerifier() {
            return KnownHosts.Holder.DEFAULT_LENIENT_VERIFIER;
        }
    };

    public static final KnownHosts NONE = new KnownHosts() {
        @Override
        public ServerKeyVerifier getServerKeyVerifier() {
            return KnownHosts.Holder.NO_VERIFIER;
        }
    };

    public static KnownHosts knownHostsFor(Path file, boolean strict) {
        // Builds a new verifier on every call instead of sharing one; strict chooses whether hosts
        // absent from the file are rejected or accepted.
        return () ->
            new KnownHostsServerKeyVerifier(
                    strict ? RejectAllServerKeyVerifier.INSTANCE : AcceptAllServerKeyVerifier.INSTANCE,
                    file);
    }
}
