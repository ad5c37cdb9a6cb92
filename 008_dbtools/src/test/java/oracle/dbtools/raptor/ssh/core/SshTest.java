package oracle.dbtools.raptor.ssh.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.transfer.location.SshLocation;

/** SFTP transfer (SshLocation) and port-forward tunnels (Client, Tunnel) against an in-process sshd on loopback. */
class SshTest {

    @TempDir
    static Path dir;
    static Path root;
    static SshServer sshd;

    @BeforeAll
    static void server() throws Exception {
        root = Files.createDirectories(dir.resolve("sftp"));
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
        sshd.setPasswordAuthenticator((u, p, s) -> "scott".equals(u) && "tiger".equals(p));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    @AfterAll
    static void stop() throws IOException {
        sshd.stop();
    }

    @Test
    void sftpCopiesReadsRangesAndChecksSizes() throws Exception {
        SshLocation loc = new SshLocation("127.0.0.1", sshd.getPort(), "scott", null);
        loc.setPassword("tiger");
        loc.connect();
        try {
            assertEquals(16, loc.copy(new ByteArrayInputStream("hello over sftp\n".getBytes()), "/up.txt"));
            assertEquals("hello over sftp\n", Files.readString(root.resolve("up.txt")));
            try (InputStream in = loc.asInputStream(Paths.get("/up.txt"), 6, 4)) {
                assertEquals("over", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertTrue(loc.verifySize("/up.txt", 16));
            assertFalse(loc.verifySize("/up.txt", 15));
        } finally {
            loc.disconnect();
        }
        SshLocation wrong = new SshLocation("127.0.0.1", sshd.getPort(), "scott", null);
        wrong.setPassword("nope");
        assertThrows(IOException.class, wrong::connect);
    }

    @Test
    void disconnectBeforeConnect() throws Exception {
        SshLocation loc = new SshLocation("127.0.0.1", sshd.getPort(), "scott", null);
        loc.setPassword("tiger");
        loc.disconnect();
    }

    /** A client keeping no store on disk, authenticating with the host's password property. */
    public static class MemClient extends Client {
        @Override
        protected Store createStore() {
            return new Store() {
                public Collection<String> listHosts() { return List.of(); }
                public HostDescriptor getHostDescriptor(String h) { return null; }
                public Collection<String> listTunnels(String h) { return List.of(); }
                public TunnelDescriptor getTunnelDescriptor(String h, String t) { return null; }
                public void addHost(HostDescriptor h) { }
                public void removeHost(String h) { }
                public void updateHost(HostDescriptor o, HostDescriptor n) { }
                public void addTunnel(HostDescriptor h, TunnelDescriptor t) { }
                public void removeTunnel(HostDescriptor h, String t) { }
                public void updateTunnel(HostDescriptor h, TunnelDescriptor o, TunnelDescriptor n) { }
            };
        }

        @Override
        protected URL getStoreURL() {
            return null;
        }

        @Override
        protected void initSSHClient() {
        }

        @Override
        protected void initSession(ClientSession s, HostDescriptor h) {
            s.addPasswordIdentity(h.getProperty("password"));
        }
    }

    @Test
    void localTunnelForwardsUntilClosed() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    new PrintWriter(s.getOutputStream(), true).println("echo: " + line);
                } catch (IOException e) {
                    // the test's assertion reports it
                }
            });
            t.start();
            Client.setImplementationClass(MemClient.class);
            HostDescriptor host = new HostDescriptor.Builder("local").username("scott").hostname("127.0.0.1")
                    .port(sshd.getPort()).setProperty("password", "tiger").getDescriptor();
            TunnelDescriptor td = new TunnelDescriptor.Builder("db", TunnelDescriptor.Type.LOCAL).port(0).host("127.0.0.1")
                    .hostPort(echo.getLocalPort()).getDescriptor();
            td.setHost(host);
            Tunnel tunnel = Client.getInstance().openTunnel(td);
            assertTrue(Client.getInstance().isTunnelOpen(td));
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), tunnel.getPort())) {
                new PrintWriter(s.getOutputStream(), true).println("hello through tunnel");
                assertEquals("echo: hello through tunnel", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
            Client.getInstance().closeTunnel(td);
            assertFalse(Client.getInstance().isTunnelOpen(td));
        }
    }
}
