/*
 * Connects to a remote host over SSH, authenticates with a password or a key passphrase, and
 * exposes the host's files through an SFTP file system. Through that file system it reads byte
 * ranges, copies streams in (resuming by appending), checks sizes and runs uploaded shell scripts.
 * Calls must come in order: a constructor, then setPassword to open the session, then connectImpl
 * to authenticate and mount SFTP; only then can the I/O methods use sftpFileSystem. Pre- and
 * post-processing generate scripts, hand them to logExecuteScript with a transfer-specific script
 * name, and feed the output to DataFileScriptGenerator.evaluate to update the file list.
 */
package oracle.dbtools.transfer.location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import oracle.dbtools.raptor.ssh.core.ConfigFile;
import oracle.dbtools.raptor.ssh.core.KnownHosts;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.InputStreamProgressWrapper;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.transfer.utility.SimpleByteProgressMonitor;
import oracle.dbtools.transfer.validation.DataFileScriptGenerator;
import oracle.dbtools.util.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.config.keys.ClientIdentitiesWatcher;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.io.BuiltinIoServiceFactoryFactories;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.util.io.IoUtils;
import org.apache.sshd.sftp.client.fs.SftpFileSystem;
import org.apache.sshd.sftp.client.fs.SftpFileSystemProvider;

/**
 * A remote server location accessed over SSH/SFTP.
 */
public class SshLocation extends Location {

  private final static Class<?> clazz = SshLocation.class;
  
    /**
     * Built and started in the no-argument constructor; used both to open the session and to back
     * the SFTP file system provider.
     */
    private SshClient sshClient;
    private String host;
    private int port;
    private String user;
    private String keyFile;
    /**
     * The password or passphrase given to setPassword, kept so clone can open a fresh session with
     * the same credential.
     */
    private String userData;
    /**
     * Milliseconds, applied separately to connecting and to authenticating.
     */
    private int timeout = 15000;
    /**
     * Null until setPassword succeeds or a subclass assigns it; connectImpl refuses to run while
     * it is null.
     */
    protected ClientSession session;
    /**
     * Mounted lazily by connectImpl and reset to null by disconnect; every path-based method
     * resolves paths through it.
     */
    private SftpFileSystem sftpFileSystem;


    
  /**
   * Constructor when using password-based authentication.
   * 
   * @param host DNS name or IPv4 address
   * @param port 1-65535
   * @param user Name of login user
   * @param keyFile either null or a private key file.
   */
  public SshLocation(String host, int port, String user, String keyFile) {
    // Runs the no-argument constructor first, so each location gets its own started client before
    // the fields are set.
    this();
    this.host = host;
    this.port = port;
    this.user = user;
    this.keyFile=keyFile;
  }

  protected SshLocation() {
      // create insecure/lenient client
      this.sshClient = SshClient.setUpDefaultClient();
      this.sshClient.setServerKeyVerifier(KnownHosts.DEFAULT_LENIENT.getServerKeyVerifier());
      // Host entries are resolved through ConfigFile.DEFAULT, and I/O uses the NIO2 service
      // factory.
      this.sshClient.setHostConfigEntryResolver(ConfigFile.DEFAULT.getHostConfigEntryResolver());
      this.sshClient.setIoServiceFactoryFactory(BuiltinIoServiceFactoryFactories.NIO2.create());
      // start it
      sshClient.start();// will need to stop
  }

  /**
   * Host and port are copied only when the connect address is an InetSocketAddress; otherwise they
   * keep their defaults (null and 0).
   */
  protected void init(ClientSession session) {
    SocketAddress connectAddress = session.getConnectAddress();
    if (connectAddress instanceof InetSocketAddress) {
      InetSocketAddress inetAddr = (InetSocketAddress) connectAddress;
      this.host = inetAddr.getHostString();
      this.port = inetAddr.getPort();
    }
    
    this.user = session.getUsername();
  }
  
    @Override
    protected void connectImpl()  throws IOException{

      if (null == session) {
        throw new UnsupportedOperationException("Password must be set before calling connect");
      }

      // Authenticates only once per session, so repeated connects reuse it; verify throws if
      // authentication does not finish within timeout.
      if (!session.isAuthenticated()) {

          session.auth().verify(timeout);
          Logger.info(clazz, String.valueOf(this));
      }

      // Looks up a file system registered under the session's identifier first and creates one
      // only if none is found.
      if (null == sftpFileSystem) {

          SftpFileSystemProvider fsProvider = new SftpFileSystemProvider(sshClient);
          String fsIdentifier = SftpFileSystemProvider.getFileSystemIdentifier(session);
          this.sftpFileSystem = fsProvider.getFileSystem(fsIdentifier);
          if (null == sftpFileSystem) {
              this.sftpFileSystem = fsProvider.newFileSystem(session);
          }
      }
    }

  
  /**
   * Sets the password. This can only be called once. Password can be either an interactive user
   * password or a key pass phrase.
   * 
   * @param password i.e. interactive user password or a key pass phrase.
   */
  public void setPassword(String password) throws IOException {

    try {
      // Only the first call connects; later calls change nothing, which is why the password can be
      // set only once.
      if (null == session) {
          ConnectFuture future = sshClient.connect(this.user, host, port).verify(this.timeout);            
          this.session = (ClientSession) future.getSession();
          // With a non-empty key file, the password serves as that key's passphrase; otherwise it
          // is a password identity and the empty key provider leaves password authentication as
          // the only option.
          if (keyFile!=null && !keyFile.isEmpty()) {
              KeyIdentityProvider kip = sshClient.getKeyIdentityProvider();
              // The key file path is made absolute against the current working directory.
              Path p = Paths.get((new File(keyFile).getAbsolutePath()));
              kip = new ClientIdentitiesWatcher(Collections.singletonList(p), sshClient::getClientIdentityLoader, ()->FilePasswordProvider.of(password), true);
              session.setKeyIdentityProvider(kip);
          }else {
              session.addPasswordIdentity(password);
              session.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
          }
          this.userData = password;
          Logger.fine(clazz, "Session created: " +  session);
      }
    } catch (Exception e) {
      // Any failure, including a connect timeout from verify, is logged and rethrown as one
      // IOException.
      String msg = "Unable to create session";
      Logger.severe(clazz, msg, e);
      throw new IOException(msg, e);
    }
  }


    
  /**
   * The copy has its own client and session but is not yet authenticated, so connectImpl must
   * still run on it; null is returned if the new session cannot be created.
   */
  @Override
  public SshLocation clone() {

    // The session is closed when locations are 'disconnected' and therefore cannot be reused.
    SshLocation clone = new SshLocation(this.host, this.port, this.user, this.keyFile);
    try {
        clone.setPassword(userData);
    } catch (IOException e) {
        Logger.severe(clazz, "Unable to get new session");
        clone = null;
    }

    return clone;
  }
  
  @Override
  public void disconnect() {
    // Does nothing when no session was ever opened. The session is closed gracefully
    // (close(false)) before the file system, and the file system field is cleared so a later
    // connectImpl mounts a new one.
    if (this.session != null) {
        this.session.close(false);
        try {
            if (this.sftpFileSystem != null) {
                this.sftpFileSystem.close();
            }
        } catch (IOException e) {
            Logger.ignore(clazz, e);
        }
        this.sftpFileSystem = null;
        Logger.fine(clazz, String.valueOf(this));
    }
  }

  /**
   * A skip result of zero is not taken as end of stream: one byte is read to tell a stall from
   * EOF. For n=10, if skip returns 4 and then 0, a successful read leaves n=5; the loop ends
   * quietly if EOF comes first.
   */
  private static void skipFully(InputStream in, long n) throws IOException {
    while (n > 0) {
      long skipped = in.skip(n);
      if (skipped > 0) {
        n -= skipped;
      } else if (in.read() < 0) {
        break;
      } else {
        n--;
      }
    }
  }

    @Override
    public InputStream asInputStream(Path path, long position, long size) throws IOException {
        return asInputStream(path, position, size, null);
    }

    private InputStream asInputStream(Path path, long position, long size, TransferTaskProgressMonitor progressMonitor) throws IOException {

        InputStream in = null;
        try {

            // The path's text is resolved against the remote file system, so a local Path object
            // names a file on the SSH host.
            Path tgtPath = sftpFileSystem.getPath(path.toString() /* created on SSH target machine */);

            in = Files.newInputStream(tgtPath);
            in = new InputStreamChunk(in, position, size);
            // Progress total is size when positive; otherwise it is whatever available() reports
            // on the chunk stream.
            if (progressMonitor != null) {
                in = new InputStreamProgressWrapper(in, progressMonitor, (size > 0) ? size : in.available());
            }
        } catch (Exception e) {
            throw asIOException(e);
        }

        return in;
    }
    
    
    
    /**
     * Chunk wrapper with support for mark and reset.
     *
     */
    static class InputStreamChunk extends FilterInputStream {

        /**
         * A size of zero or less means no limit; count is bytes consumed since position; mark
         * holds count at the last mark.
         */
        private long size;
        private long count = 0;
        private long mark = -1;
        private static final int EOF = -1;

        public InputStreamChunk(InputStream in, long position, long size) throws IOException {
            super(in);

            skipFully(in, position);
            this.size = size;
        }

        @Override
        public int read() throws IOException {

            // Once count reaches size, EOF is returned without touching the underlying stream.
            if ((size > 0) && (count >= size)) {
                return EOF;
            }

            int result = super.read();
            count++;
            return result;

        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {

            if ((size > 0) && (count >= size)) {
                return EOF;
            }
            // Caps the request at the bytes left; for size=100, count=90 and len=64, at most 10
            // bytes are read.
            long max = (size > 0) ? Math.min(len, size - count) : len;
            int actual = super.read(b, off, (int) max);
            count += actual;
            return actual;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skips are capped the same way so count never passes size.
            long max = (size > 0) ? Math.min(n, size - count) : n;
            long actual = super.skip(max);
            count += actual;
            return actual;
        }

        @Override
        public int available() throws IOException {

            if ((size > 0) && (count >= size)) {
                return 0;
            }

            return super.available();
        }

        @Override
        public synchronized void mark(int readlimit) {

            // Saving count lets reset rewind the byte limit together with the underlying stream;
            // it works only if that stream supports mark.
            super.mark(readlimit);
            this.mark = count;

        }

        @Override
        public synchronized void reset() throws IOException {

            super.reset();
            this.count = mark;
        }
    }
  
  @Override
  public MD5 getMd5(Path path, long offset, long size) {
    // Always throws, so this location cannot supply checksums.
    throw new UnsupportedOperationException("Target usage only! TODO: Support as source?");
  }

  public long copy(InputStream in, String target, CopyOption... options) throws IOException {
      // Copies with a null progress monitor.
      return this.copy(in, target, null, options);
  }
  /**
   * Execute a shell script on the target. The script is first copied to the target, then run.
   * 
   * @param scriptName The name of the script to be executed. Must match what is named in script,
   *        but not includes target dir.
   * @param script The script to be executed.
   * @param targetScratch The directory where script will be created and executed. Must end in '/'.
   */
  @Override
  public ScriptOutput executeScript(String script, String scriptName, String targetScratch) {

    assert ((script != null));
    Logger.finer(clazz, "script = \"" + script + "\"");
    // The appended exit makes the shell end with the last command's status.
    String myScript = script + "\nexit $?\n";
    ScriptOutput scriptOutput = new ScriptOutput();
    // try-with-resources closes the shell channel even when a step fails.
    try (ClientChannel shell = session.createChannel("shell");) {
        
        //Step 1 Copy the script to a file on the remote system.
        InputStream input = new ByteArrayInputStream(myScript.getBytes());
        String fqScriptName = targetScratch + scriptName;
        // Uploads with REPLACE_EXISTING and then makes the file executable.
        this.copyExecutable(input, fqScriptName);
        
        //Step 2 run the script
        myScript = fqScriptName + "\nexit $?\n";
        input = new ByteArrayInputStream(myScript.getBytes());
        ByteArrayOutputStream stdout = new ByteArrayOutputStream(2048);
        ByteArrayOutputStream stderr = new ByteArrayOutputStream(2048);
        shell.setIn(input);
        shell.setOut(stdout);
        shell.setErr(stderr);

        shell.open();
        // Polls every 125 ms; the loop ends only when the channel signals EOF.
        do {
            Thread.sleep(125);
        } while (!shell.isEofSignalled());
        scriptOutput.stdout = stdout.toString();
        scriptOutput.stderr = stderr.toString();
        scriptOutput.rc = shell.getExitStatus();
        shell.close();
        
    } catch (Exception e) {
        // Failures are logged, and the ScriptOutput is returned with whatever fields were filled
        // before the error.
        Logger.severe(clazz, "Unable to execute script.", e);
    }
    
    return scriptOutput;
  }

  /**
   * Copy the stream to the target path. Without REPLACE_EXISTING in a non-empty option list,
   * an existing target is appended to, skipping the bytes already present.
   * 
   * @return number of bytes written.
   * @throws IOException
   */
    @Override
    public long copy(InputStream in, String target, TransferTaskProgressMonitor aMonitor, CopyOption... options)
            throws IOException {
        Logger.fine(clazz, in + ", " + target + ", " + Arrays.toString(options));
        assert (session != null && session.isOpen());
        long written = 0;
        
        // available() serves as the length estimate for the log and for progress.
        long len = in.available();
        double size = len / (1024.0 * 1024.0);
        Logger.info(clazz, in + ", " + target + ", " + Arrays.toString(options) + ", len=" + size + " MiB");
        
        try {
            Path tgtPath = sftpFileSystem.getPath(target);

            // Support StandardCopyOption.REPLACE_EXISTING, and do not assume ADD.
            long alreadySent = 0;
            // Overwrite holds when no options are given, or when REPLACE_EXISTING is among them.
            // With options {COPY_ATTRIBUTES} it is false: a 4096-byte target makes alreadySent
            // 4096, so 4096 input bytes are skipped and the rest appended.
            boolean overwrite = (null == options) || (0 == options.length);
            if (null != options && options.length > 0) {
                for (CopyOption option : options) {
                    if (StandardCopyOption.REPLACE_EXISTING == option) {
                        overwrite = true;
                        break;
                    }
                }
            }
            // If reading the target's attributes fails, for example because it does not exist,
            // alreadySent stays 0 and a full copy follows.
            if (!overwrite) {
                try {
                    BasicFileAttributes attrs =
                            Files.readAttributes(tgtPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    alreadySent = attrs.size();
                } catch (Exception e) {
                    Logger.ignore(clazz, e);
                }
            }

            
            if (alreadySent > 0) {
                Logger.info(clazz, target + " exists, skipping " + alreadySent + " bytes.");
                // The bytes already on the target are taken as matching the start of the input;
                // they are not compared.
                skipFully(in, alreadySent);
                InputStream inw = new InputStreamProgressWrapper(in, aMonitor, in.available());
                try (OutputStream os = Files.newOutputStream(tgtPath, StandardOpenOption.APPEND)) {
                    // written counts only the appended bytes, not the full target length.
                    written = IoUtils.copy(inw, os);
                }
            } else {
                InputStream inw = new InputStreamProgressWrapper(in, aMonitor, in.available());
                // A full copy always replaces any existing target.
                written = Files.copy(inw, tgtPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            String msg = "Unable to copy to " + target;
            Logger.fine(clazz, msg, e);
            throw asIOException(e);
        }
        Logger.fine(clazz, written + " bytes written");
        return written;
    }

    private long copyExecutable(InputStream input, String fqScriptName) throws IOException {

        Logger.fine(clazz, input + ", " + fqScriptName);

        long written =
                this.copy(input, fqScriptName, new SimpleByteProgressMonitor(), StandardCopyOption.REPLACE_EXISTING);
        // Permissions resolve to owner read, write, execute and group read, execute.
        Path tgtPath = sftpFileSystem.getPath(fqScriptName);
        // Add execute permission
        Files.setPosixFilePermissions(tgtPath,
                EnumSet.of(PosixFilePermission.OWNER_EXECUTE,
                        new PosixFilePermission[] { PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                                PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_READ }));
        return written;
    }

  /**
   * Returns false both on a size mismatch and when the stat fails; NOFOLLOW_LINKS means a symbolic
   * link's own size is compared.
   */
  @Override
  public boolean verifySize(String path, long size) {
    Logger.fine(clazz, path + ", size=" + size);

    boolean verified = false;
    try {
            Path tgtPath = sftpFileSystem.getPath(path);
            BasicFileAttributes attrs =
                    Files.readAttributes(tgtPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            verified = (size == attrs.size());
    } catch (Exception e) {
      Logger.severe(clazz, "Unable to stat size.", e);
    }
    
    Logger.fine(clazz, String.valueOf(verified));
    return verified;
  }

  
  /**
   * Set the time to wait for connecting and authenticating before failing.
   * 
   * @param timeout in ms.
   */
  public void setTimeout(int timeout) {
      // Affects only later connect and authentication calls.
      this.timeout = timeout;
  }


    /**
     * Get the name of the script to be executed on the target.
     *
     * (Target only)
     *
     * @return name of target script, always null here.
     */
    public String getTargetScript(List<FileInfo> fileInfos) {
        // Always returns null here.
        String scriptName = null;
        return scriptName;
    }

  @Override
  public String toString() {
    return this.user + "@" + this.host + " " + super.toString();
  }

    @Override
    public boolean doPreProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException {

        // The log and script names come from the transfer id, so both scripts of one transfer
        // overwrite the same .bash file in targetDir.
        String logFile = transferId + ".log";
        String scriptName = transferId + ".bash";
        ScriptOutput result = null;
        try {
            // Do a quick check for resumable extents.
            String executeScriptStr = DataFileScriptGenerator.generatePreTransferScript(fileInfos, targetDir, logFile);
            result = logExecuteScript("doPreprocessingOnTarget", executeScriptStr, scriptName, targetDir);
            DataFileScriptGenerator.evaluate(fileInfos, result);

            // A return code of 5 asks for chunk checksum checks; any other code ends preprocessing
            // with true.
            if (result.rc != 5) {
                return true;// nothing else to do.
            }

            // Do chunk check sum checks.
            executeScriptStr = DataFileScriptGenerator.generateChunkCheckScript(fileInfos, targetDir, logFile);
            result = logExecuteScript("doRequestedChunkChecks", executeScriptStr, scriptName, targetDir);
            DataFileScriptGenerator.evaluate(fileInfos, result);

            // false tells the caller that some files still need transferring.
            return false;// everything else is handled, what's left needs to be transferred.

        } catch (Throwable t) {
            String msg = TransferMessages.getString("TransferControlTask.doPreprocessingOnTarget.fail");
            // Return codes are checked only if an exception occurred after a script had run. Code
            // 6 raises a no-space IOException, code 7 is passed over silently, and anything else
            // is logged as a warning; in each case except 6, false is returned.
            if ((result != null) && (result.rc == 6)) {
                msg = TransferMessages.getString("TransferControlTask.doPreprocessingOnTarget.noSpace");
                throw new IOException(msg, t);
            } else if ((result != null) && (result.rc == 7)) {
                //Already logged script outcome otherwise warn here.
            } else {
                Logger.warn(clazz, msg, t);
            }
            return false;
        }
    }

    @Override
    public void doPostProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException, TransferRestartRequest {

        String logFile = transferId + ".log";
        String scriptName = transferId + ".bash";

        // Exceptions from building, running or evaluating the script reach the caller.
        String executeScriptStr = DataFileScriptGenerator.generatePostTransferScript(fileInfos, targetDir, logFile);

        ScriptOutput result =
                logExecuteScript("doPostprocessingOnTarget", executeScriptStr, scriptName, targetDir);
        DataFileScriptGenerator.evaluate(fileInfos, result);
    }
}
