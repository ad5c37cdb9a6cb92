package oracle.dbtools.extension.rcv.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.exceptions.SftpFileCopyException;
import oracle.dbtools.extension.rcv.exceptions.SshPasswordExpired;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.workflows.Result;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.client.fs.SftpFileSystemProvider;

/**
 * Wraps one Apache MINA sshd client for a fixed user, host and port. It runs remote commands over
 * exec channels and copies files over SFTP. The session is opened lazily by connect() and reused
 * until disconnect() clears it.
 */
public class SshHelper {

    private SshClient client;
    private ClientSession session;
    private String user;
    private String host;
    private String password;
    private String keyFile;

    private int port;

    private SftpClientFactory sftpClientFactory;

    private SftpFileSystemProvider provider;
    private FileSystem fs;

    /**
     * Creates a new SSHHelper with the remote server and a private key file.
     *
     * @param user           User account
     * @param host           Server host name or IP
     * @param port           Port
     * @param privateKeyFile Path to private key
     */
    public SshHelper(String user, String host, int port, String privateKeyFile) {
        this(user, host, port);
        this.keyFile = privateKeyFile;
        // Set on the client, so the SFTP file system's sessions use the key too
        if (keyFile != null) {
            client.setKeyIdentityProvider(new FileKeyPairProvider(Paths.get(keyFile)));
        }
    }

    /**
     * Instantiates a sshd client and SFTP client factory. The SSH session needs to be established with
     * {@link #connect()}.
     *
     * @param user           User account
     * @param host           Server host name or IP
     * @param port           Port
     */
    public SshHelper(String user, String host, int port) {
        // Define remote server
        this.user = user;
        this.host = host;
        this.port = port;

        // Setup SFTP client factory
        this.sftpClientFactory = SftpClientFactory.instance();

        // setup ssh session
        client = SshClient.setUpDefaultClient();
        // Check server host keys against the user's known_hosts file; hosts not yet listed are added
        client.setServerKeyVerifier(new DefaultKnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE));

        // The client must be started before connect() can open sessions. disconnect() only closes
        // the session and file system, so the client keeps running.
        client.start();
    }

    /**
     * Always connects as "oracle" on port 22. Exactly one id_* key with a matching .pub file is
     * used without asking. With none or several, the user is asked for a password or a key path. A
     * failed connect surfaces as Result.sshCreateConnectionException.
     */
    public static SshHelper generateSshHelperInteractive(String host, Logger logger) {
        // Initialise directory for private keys
        String homeDirectory = System.getProperty("user.home");
        File sshDirectory = new File(homeDirectory + File.separator + ".ssh");

        // Define a filter to get the private keys within the directory
        FilenameFilter privateKeyFileFilter = (dir, name) -> name.startsWith("id_") &&
                !name.endsWith(".pub") && Files.exists(Paths.get(sshDirectory + File.separator + name + ".pub"));
        // Only id_* files that have a sibling .pub count as private keys; for example, id_rsa
        // counts when id_rsa.pub exists. listFiles returns null when the directory is missing or
        // unreadable.
        File[] privateKeyFiles = sshDirectory.listFiles(privateKeyFileFilter);

        char[] sshPassword = null;
        String privateKeyFile = null;
        // A missing or unreadable .ssh directory counts as having no key files
        if (privateKeyFiles == null) {
            privateKeyFiles = new File[0];
        }
        // User has a single SSH key file
        if (privateKeyFiles.length == 1) {
            privateKeyFile = String.valueOf(privateKeyFiles[0]);
        } else {
            // Prompt the user to input ssh password or choose one of the valid key files
            Scanner scanner = new Scanner(System.in);
            String message;
            if (privateKeyFiles.length == 0) {
                message = String.format("Failed to locate SSH key files in %s. ", sshDirectory);
            } else {
                message = "Found multiple SSH key files. ";
            }
            message += """
                    Please choose one of the following ways to connect to remote node(s).
                    1. Password
                    2. SSH key
                    Please enter 1 or 2.""";

            // Asks again until 1 or 2 is entered. Scanner.nextLine throws NoSuchElementException
            // once stdin is exhausted, which ends the loop.
            while (true) {
                logger.log(Level.INFO, message);
                String choice = scanner.nextLine().strip();
                if (choice.equals("1")) {
                    sshPassword = Utils.promptForPassword("Please enter the oracle SSH password: ");
                    break;
                } else if (choice.equals("2")) {
                    while (true) {
                        logger.log(Level.INFO, "Please enter the full path to the oracle SSH private key file: ");
                        privateKeyFile = scanner.nextLine().strip();
                        // Only existence is checked here; the path is asked for again until it
                        // exists.
                        if (Files.exists(Paths.get(privateKeyFile))) {
                            break;
                        }
                        logger.log(Level.INFO, "The file you provided does not exist.");
                    }
                    break;
                }
                logger.log(Level.INFO, "Invalid option.");
            }
        }

        SshHelper sshHelper;
        // A password wins over any key: passing a null key path leaves no key provider on the
        // client.
        if (sshPassword != null) {
            sshHelper = new SshHelper("oracle", host, 22, /* ignoring key */ null);
            // The password is kept as a String because connect() and the SFTP URI both take it in
            // that form.
            sshHelper.setPassword(new String(sshPassword));
        } else {
            sshHelper = new SshHelper("oracle", host, 22, privateKeyFile);
        }

        try {
            sshHelper.connect();
        } catch (IOException e) {
            throw Result.sshCreateConnectionException("oracle", host, "22", e);
        }

        return sshHelper;
    }

    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Must be set before connect() and before the first SFTP copy. The password is added only when
     * a session is opened, and the file system URI is built only once.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Establishes a SSH session if none is open, adding the password identity when a password is set.
     *
     * @throws IOException
     */
    public void connect() throws IOException {
        // Only create a new ssh session is none is defined
        if (session == null || !session.isOpen()) {
            // connect
            session = client.connect(user, host, port)
                    .verify(10_000L)
                    .getSession();

            // set password only if defined
            if (password != null && !password.isEmpty()) {
                // The password is added before auth() so password authentication can be offered.
                // The connect step above waits at most 10 000 ms.
                session.addPasswordIdentity(password);
            }

            // authenticate
            session.auth().verify();
        }
    }

    /**
     * Close the SSH session and SFTP
     */
    public void disconnect() {
        // close(false) asks for a graceful close. Nulling the field makes the next connect() open
        // a fresh session.
        if (session != null) {
            session.close(false);
            session = null;
        }
        // The cached SFTP file system is dropped as well, so the next copy rebuilds it with the
        // current credentials. A failure to close is ignored and the field is still cleared.
        if (fs != null) {
            try {
                fs.close();
            } catch (IOException e) {
                // do nothing
            }
            fs = null;
        }
    }

    /**
     * Creates a new SFTP client but does not close it. The session is the caller's responsibility.
     *
     * @throws IOException
     */
    public SftpClient createSftpClient() throws IOException {
        // Uses the current session as it stands, so connect() must have run first.
        SftpClientFactory factory = SftpClientFactory.instance();
        SftpClient client = factory.createSftpClient(session);
        return client.singleSessionInstance();
    }

    /**
     * Built once and cached until disconnect(). The file system opens its own sessions through the
     * shared client, which is why the key provider is set on the client. The password goes into
     * the URI only when one is set.
     */
    private FileSystem getSftpFileSystem() throws IOException {
        if (provider == null) {
            provider = new SftpFileSystemProvider(client);
        }

        if (fs == null) {
            URI uri;
            if (password != null && !password.isEmpty()) {
                uri = SftpFileSystemProvider.createFileSystemURI(host, port, user, password);
            } else {
                uri = SftpFileSystemProvider.createFileSystemURI(host, port, user, null);
            }
            fs = provider.newFileSystem(uri, Collections.emptyMap());
        }
        return fs;
    }

    /**
     * Tells whether localDirectory is the same storage as on the remote host. A temp file created
     * locally is looked up at the same path over SFTP. Any IOException counts as not shared, and
     * the temp file is removed in every case.
     */
    public boolean isDirectoryShared(Path localDirectory, FileSystem remoteFileSystem) {
        Path testFile = null;
        try {
            // Create a temporary file in the localDirectory.
            testFile = Files.createTempFile(localDirectory, "rcv", String.valueOf(ProcessHandle.current().pid()));
            // The local path string is reused verbatim on the remote file system.
            Path remoteTestFile = remoteFileSystem.getPath(testFile.toString());

            // If the file is found on the remote SFTP file system, wallet_root points to a "shared" location.
            if (Files.exists(remoteTestFile)) {
                return true;
            }

        } catch (IOException e) {
            RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Failed to check if wallet_root points to a shared location", e);
        } finally {
            if (testFile != null) {
                try {
                    Files.deleteIfExists(testFile);
                } catch (IOException deleteException) {
                    RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Failed to remove temporary test file.", deleteException);
                }
            }
        }
        return false;
    }

    /**
     * Copies a file or directory to a remote host using SFTP. The connection information set
     * in the constructor (user, host, port) is used. A valid destination user with access to the
     * remote destination is assumed.
     *
     * @param src  Path
     * @param target Path
     */
    public void copy(String src, String target) {
        copy(src, target, true);
    }

    /**
     * When src equals target and its directory turns out to be shared, nothing is copied, because
     * the file is already visible at that path remotely. Any IOException becomes
     * SftpFileCopyException.
     */
    public void copy(String src, String target, boolean syncFilePermissions) {
        try {
            connect();

            Path srcPath = Paths.get(src);

            FileSystem remoteFileSystem = getSftpFileSystem();
            boolean directoryIsShared = false;
            // Only a copy to the same path can be skipped, so the shared check runs only then.
            if (src.equals(target)) {
                Path srcParentPath;
                if (Files.isDirectory(srcPath)) {
                    srcParentPath = srcPath;
                } else {
                    srcParentPath = srcPath.getParent();
                }

                directoryIsShared = isDirectoryShared(srcParentPath, remoteFileSystem);
            }

            if (directoryIsShared) {
                return;
            }

            copyFiles(srcPath, target, remoteFileSystem, syncFilePermissions);

        } catch (IOException e) {
            throw new SftpFileCopyException(host, src, e);
        }
    }

    /**
     * A directory source has its contents copied into target, which is created if missing. A file
     * source goes into target when target is a directory or ends with a separator; otherwise
     * target is the file path itself.
     */
    static void copyFiles(Path srcPath, String target, FileSystem remoteFileSystem, boolean syncFilePermissions) throws IOException {
        Path targetPath = remoteFileSystem.getPath(target);

        if (Files.isDirectory(srcPath)) {
            // A directory source whose target already exists as a regular file copies nothing.
            if (!Files.exists(targetPath) || Files.isDirectory(targetPath)) {
                copyDirectoryContents(srcPath, targetPath, syncFilePermissions);
            }
            return;
        }

        // Any trailing separator marks a directory. For example, a.txt copied to "/tmp/x/" becomes
        // /tmp/x/a.txt even if /tmp/x does not exist yet.
        boolean targetIsDirectory = Files.isDirectory(targetPath)
                || target.endsWith(remoteFileSystem.getSeparator())
                || target.endsWith("/")
                || target.endsWith("\\");
        if (targetIsDirectory) {
            // Source is single file to copy into target folder. Create folder if parameter didn't provide a separator.
            Files.createDirectories(targetPath);
            copyFile(srcPath, targetPath.resolve(srcPath.getFileName()), syncFilePermissions);
            return;
        }

        // getParent is null for a bare relative name such as "a.txt", so no directories are
        // created then.
        Path targetParentPath = targetPath.getParent();
        if (targetParentPath != null) {
            Files.createDirectories(targetParentPath);
        }
        copyFile(srcPath, targetPath, syncFilePermissions);
    }

    /**
     * Mirrors the tree recursively, creating every target directory, including empty ones.
     */
    private static void copyDirectoryContents(Path sourceDirectory, Path targetDirectory, boolean syncFilePermissions) throws IOException {
        Files.createDirectories(targetDirectory);

        // listFiles returns null when the directory cannot be read; the target directory is then
        // left empty.
        File[] filesInDirectory = sourceDirectory.toFile().listFiles();
        if (filesInDirectory == null) {
            return;
        }

        // Recursively get all files
        for (File sourceFile : filesInDirectory) {
            Path sourcePath = sourceFile.toPath();
            Path targetPath = targetDirectory.resolve(sourceFile.getName());
            if (Files.isDirectory(sourcePath)) {
                copyDirectoryContents(sourcePath, targetPath, syncFilePermissions);
            } else {
                copyFile(sourcePath, targetPath, syncFilePermissions);
            }
        }
    }

    private static void copyFile(Path sourcePath, Path targetPath, boolean syncFilePermissions) throws IOException {
        // An existing target is overwritten. Permissions are synced only after the content is
        // written.
        Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
        if (syncFilePermissions) {
            FilePermissions.syncUnixFilePermissions(sourcePath, targetPath);
        }
    }

    /**
     * Copies a file from a remote host using SFTP. The connection information set
     * in the constructor (user, host, port) is used. A valid destination user with access to the
     * remote source is assumed.
     *
     * @param remoteFilePath Path
     * @param localFilePath  Path
     */
    public void copyFrom(String remoteFilePath, String localFilePath) {

        // connect() is not called here, so a session must already be open.
        Path localPath = Paths.get(localFilePath);
        Path localParentPath = localPath.getParent();

        try (SftpClient sftpClient = sftpClientFactory.createSftpClient(session)) {

            // Ensure the parent directory exists
            if (localParentPath != null && !Files.exists(localParentPath)) {
                Files.createDirectories(localParentPath);
            }

            // newOutputStream with no options creates or truncates the local file.
            try (OutputStream out = Files.newOutputStream(localPath);
                 InputStream in = sftpClient.read(remoteFilePath)) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            throw new SftpFileCopyException(host, remoteFilePath, e);
        }
    }

    /**
     * Any stat failure is taken as "does not exist" and nothing is deleted. Directories are
     * emptied depth-first before rmdir.
     */
    public void deleteRemoteFile(SftpClient sftpClient, String remotePath) throws IOException {
        // Check if the remote path exists
        SftpClient.Attributes attrs;
        try {
            attrs = sftpClient.stat(remotePath);
        } catch (IOException e) {
            // Remote path does not exist, nothing to delete
            return;
        }

        if (attrs.isDirectory()) {
            // Recursively delete directory contents
            for (SftpClient.DirEntry entry : sftpClient.readDir(remotePath)) {
                String name = entry.getFilename();
                // Listings include "." and ".."; following them would recurse into the directory
                // itself or its parent.
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                // Avoids a double slash: "/a/" and "/a" with "b" both give "/a/b".
                String fullPath = remotePath.endsWith("/") ? remotePath + name : remotePath + "/" + name;
                if (entry.getAttributes().isDirectory()) {
                    deleteRemoteFile(sftpClient, fullPath); // recursive call
                } else {
                    sftpClient.remove(fullPath);
                }
            }
            // Remove the now-empty directory
            sftpClient.rmdir(remotePath);
        } else {
            // Remove a single file
            sftpClient.remove(remotePath);
        }
    }

    /**
     * Uses the current session without connecting. The SFTP client is closed after the delete.
     */
    public void deleteRemoteFile(String remotePath) throws IOException {
        try (SftpClient sftpClient = sftpClientFactory.createSftpClient(session)) {
            deleteRemoteFile(sftpClient, remotePath);
        }
    }


    /**
     * Executes an OS command.
     *
     * @param command OS command
     */
    public SystemCommand.ExecutionResult executeCommand(String command) {
        // default (run command with a timeout of 5 minutes)
        return executeCommand(command, 5);
    }

    /**
     * Executes an OS command.
     *
     * @param command OS command
     */
    public SystemCommand.ExecutionResult executeCommand(String command, int timeoutInMinutes) {
        try {
            return executeCommandWithRetry(command, timeoutInMinutes, 0);
        } catch (IOException e) {
            throw Result.sshCreateConnectionException(user, host, "" + port, e);
        }
    }

    /**
     * Up to two retries, three attempts in all, when the output reports an expired password. Each
     * retry first drops the session, so connect() opens a new one. After that, SshPasswordExpired
     * is thrown.
     */
    private SystemCommand.ExecutionResult executeCommandWithRetry(String command, int timeoutInMinutes, int retryCount) throws IOException {
        connect();

        try (ClientChannel channel = session.createChannel("exec", command);
             var out = new ByteArrayOutputStream();
             var err = new ByteArrayOutputStream()) {

            channel.setOut(out);
            channel.setErr(err);
            channel.open().verify(10, TimeUnit.SECONDS);
            // waitFor returns after the timeout even if the command is still running; 5 minutes
            // gives 300 000 ms.
            channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TimeUnit.MINUTES.toMillis(timeoutInMinutes));

            Integer status = channel.getExitStatus();
            // With no exit status, for example after a timeout, the code is -1.
            int exitCode = status == null ? -1 : status;

            String output = out.toString(StandardCharsets.UTF_8);
            String error = err.toString(StandardCharsets.UTF_8);

            // stdout and stderr are joined, so the expired-password check sees both.
            SystemCommand.ExecutionResult result = new SystemCommand.ExecutionResult(output + "\n" + error, exitCode);

            if (isPasswordExpired(result)) {
                if (retryCount < 2) {
                    disconnect();  // Disconnect the session
                    return executeCommandWithRetry(command, timeoutInMinutes, retryCount + 1);
                } else {
                    throw new SshPasswordExpired(host);
                }
            }

            return result;
        }
    }

    private boolean isPasswordExpired(SystemCommand.ExecutionResult result) {
        // Matched case-insensitively and only on a non-zero exit code.
        if (result.getReturnCode() != 0) {
            return result.getOutput().toLowerCase().contains("password has expired");
        }
        return false;
    }

    /**
     * Executes an OS command with input.
     *
     * @param command OS command
     * @param input   string to pass in via stdin
     */
    public SystemCommand.ExecutionResult executeCommand(String command, String input) {
        // default (run command with a timeout of 5 minutes)
        return executeCommand(command, input, 5);
    }

    /**
     * Executes an OS command with input.
     *
     * @param command OS command
     * @param input   string to pass in via stdin
     */
    public SystemCommand.ExecutionResult executeCommand(String command, String input, int timeoutInMinutes) {
        // Need to connect to ssh server
        try {
            connect();
        } catch (IOException e) {
            throw Result.sshCreateConnectionException(user, host, "" + port, e);
        }

        // Unlike the retrying variant, this one writes input to stdin and makes no
        // expired-password retry. Channel failures become Result.sshChannelException.
        try (ClientChannel channel = session.createChannel("exec", command)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            InputStream stdin = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
            channel.setIn(stdin);
            channel.setOut(out);
            channel.setErr(err);
            channel.open().verify(10, TimeUnit.SECONDS);
            channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TimeUnit.MINUTES.toMillis(timeoutInMinutes));

            Integer status = channel.getExitStatus();
            int exitCode = status == null ? -1 : status;

            String output = out.toString(StandardCharsets.UTF_8);
            String error = err.toString(StandardCharsets.UTF_8);
            // Returns stdout, or stderr only when stdout is empty; the two are never joined.
            return new SystemCommand.ExecutionResult(!output.isEmpty() ? output : error, exitCode);
        } catch (IOException e) {
            throw Result.sshChannelException(e);
        }
    }

    /**
     * Appends an exit so the session ends after the command. For a command text X, the input is
     * "X;\n\nexit;\n".
     */
    private static String getRcvCommandInput(RCVCommand rcvCommand) {
        String input = rcvCommand.toString() + ";\n";
        input += """

                exit;
                """;
        return input;
    }

    /**
     * Wraps the argument in single quotes. Each embedded quote becomes '"'"', so it's turns into
     * 'it'"'"'s'.
     */
    private static String quoteShellArgument(String argument) {
        return "'" + argument.replace("'", "'\"'\"'") + "'";
    }

    /**
     * bash -l reads the remote user's login profile before running the command. The command is
     * quoted once more, so quotes already inside it are escaped the same way.
     */
    private static String getLoginShellCommand(String command) {
        return "bash -l -c " + quoteShellArgument(command);
    }

    public SystemCommand.ExecutionResult executeRcvCommand(RCVCommand rcvCommand) {
        // SQL_HOME is read from the local process environment, and the path is built with the
        // local separator before it runs on the remote host.
        String sqlclHome = System.getenv("SQL_HOME");
        if (sqlclHome == null) {
            sqlclHome = String.join(File.separator, RCVCommandBase.getOracleHome(), "sqlcl");
        }
        String sqlPath = String.join(File.separator, sqlclHome, "bin", "sql");

        // /nolog starts sqlcl without a connection.
        String command = String.format("%s /nolog", quoteShellArgument(sqlPath));

        return executeCommand(getLoginShellCommand(command), getRcvCommandInput(rcvCommand));
    }

    public SystemCommand.ExecutionResult executeRcvCommand(String connectionName, RCVCommand rcvCommand) {
        String sqlclHome = System.getenv("SQL_HOME");
        if (sqlclHome == null) {
            sqlclHome = String.join(File.separator, RCVCommandBase.getOracleHome(), "sqlcl");
        }
        String sqlPath = String.join(File.separator, sqlclHome, "bin", "sql");

        String command = String.format("%s -name %s",
                quoteShellArgument(sqlPath),
                quoteShellArgument(connectionName));

        return executeCommand(getLoginShellCommand(command), getRcvCommandInput(rcvCommand));
    }

}
