/*
 * An abstract background task that runs a command against its own clone of a script-runner
 * context, sends that clone's output to a per-task log file and works on a cloned database
 * connection. setCtx must be called first with a non-null context: it clones the context, opens
 * the log and snapshots the caller's connection context, command and property values. getConn
 * later builds a new connection from that snapshot on first use, registers it in the global
 * connection store and caches it. setConn only records the URL and user of a given connection.
 * tearDown flushes the context output and closes the log stream.
 */
package oracle.dbtools.raptor.backgroundTask.command;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import oracle.dbtools.core.io.file.HomeFolder;
import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * CommandTask is a RaptorTask subclass used for scheduling or background compute operations on the RaptorTaskManager
 */
public abstract class CommandTask extends RaptorTask<Void>
{
    /**
     * Filled on the first getConn call and reused on later calls.
     */
    private Connection conn;
    /**
     * Recorded by setConn from connection metadata; getConn does not read these two fields.
     */
    private String     connUrl;
    private String     connUser;

    /**
     * Private clone of the caller's context made in setCtx, with its output redirected to the log
     * file.
     */
    private ScriptRunnerContext ctx;
    private String              cmd;

    private ParsedCommand parsedCmd;

    // output log file
    private File log;
    /**
     * Kept so tearDown can close the file under the buffered output wrapper.
     */
    private FileOutputStream ous;
    
    /**
     * Snapshot taken in setCtx from the caller's context; getConn copies these three into the
     * clone's connection context.
     */
    private ConnectionContext origConnectionContext;
    private ISQLCommand origCommand;
    private PropertyValues origPropertyValues;

    
    public CommandTask(final String name, final boolean isInDeterminate)
    {
        super(name, isInDeterminate, IRaptorTaskRunMode.NO_GUI);
    }

    /**
     * Returns the cached connection, or builds one when the original context has a connection
     * spec. Returns null if there is no spec or a SQLException occurs; the error message goes to
     * the task's context output, which is the log.
     */
    public Connection getConn()
    {
        if (conn == null && origConnectionContext.getCurrentConnectionSpec() != null) {
            try {
                // connections can't be shared, so clone to a new working connection for use here
                ConnectionContext clonedConnectionContext = ctx.getService(ConnectionContext.class);
                clonedConnectionContext.setCurrentConnectorType(origConnectionContext.getCurrentConnectorType());
                clonedConnectionContext.setCurrentConnectionSpec(origConnectionContext.getCurrentConnectionSpec());
                // Property values come from the copy saved in setCtx, then the original's current
                // values, then its context-level values; each is passed through createCopy.
                if (origPropertyValues != null) {
                    clonedConnectionContext.setCurrentPropertyValues(origPropertyValues.createCopy());
                }
                else if (origConnectionContext.getCurrentPropertyValues() != null) {
                    clonedConnectionContext.setCurrentPropertyValues(origConnectionContext.getCurrentPropertyValues().createCopy());
                }
                else {
                    clonedConnectionContext.setCurrentPropertyValues(origConnectionContext.getContextPropertyValues().createCopy());
                }
                // The command saved in setCtx is preferred; if both sources are null, the clone's
                // command is left as it was.
                ISQLCommand command = origCommand != null ? origCommand : origConnectionContext.getCurrentCommand();
                if (command != null) {
                    clonedConnectionContext.setCurrentCommand(command);
                }
                // Also set as the context's current connection so the script run by the task uses
                // it.
                conn = ctx.cloneCLIConnection();
                ctx.setCurrentConnection(conn);
                // add the connection details to the global store
                ConnectionDetails cdFinal = new ConnectionDetails(UUID.randomUUID().toString(), conn.getMetaData().getURL());
                cdFinal.setConn(conn);
                // A random UUID is the store key, giving each task its own entry; the URL is then
                // published as cli.conn.name.
                ConnectionStoreBridge connResolver = ConnectionStoreBridge.getBridge(ctx);
                connResolver.addConnection(cdFinal);

                ctx.putProperty("cli.conn.name", cdFinal.getUrl());
            }
            catch (SQLException e) {
                ctx.writeln(e.getMessage());
            }
        }
        return conn;
    }

    // Save connection information
    public void setConn(Connection conn)
    {
        // Only the URL and user name are stored; a null argument leaves the earlier values
        // unchanged.
        try {
            if (conn != null) {
                connUrl = conn.getMetaData().getURL();
                connUser = conn.getMetaData().getUserName();
            }
        }
        catch (SQLException e) {
            ctx.writeln(e.getMessage());
        }
    }

    public String getConnUrl()
    {
        return connUrl;
    }

    public String getConnUser()
    {
        return connUser;
    }

    public ScriptRunnerContext getCtx()
    {
        return ctx;
    }

    public void setCtx(ScriptRunnerContext ctx)
    {
        // A null context is ignored, leaving the task without a context.
        if (ctx != null) {
            this.ctx = ctx.clone();
            this.ctx.consumerRuning(true);
            // Removing the inherited wrapper property lets the clone's output be redirected to the
            // log below.
            this.ctx.getProperties().remove("output_stream_wrapper");

            // write to a log file
            try {
                String logPath = getLogPath();
                File logFolder = new File(logPath);
                Files.createDirectories(logFolder.toPath());
                boolean created = false;
                // try up to 10000 postfixes to find an unused log file name
                int postfix = 0;
                // Non-alphanumeric runs are stripped from the task name, and a counter is added
                // after the first try: "my job!" tries myjob.log, then myjob1.log and myjob2.log
                // until createFile succeeds. If every attempt fails, log keeps the last name
                // tried.
                while (!created && postfix < 10000) {
                    String fname = getDescriptor().getName().replaceAll("[^a-zA-Z0-9]+", "")
                            + ((postfix == 0) ? "" : postfix) + ".log";
                    log = new File(logPath + File.separator + fname);
                    try {
                        Files.createFile(log.toPath());
                        created = true;
                    }
                    catch (IOException e) {
                        postfix++;
                    }
                }
                ous = new FileOutputStream(log);
                // Buffered, so text reaches the file only when the buffer fills or tearDown
                // flushes it.
                this.ctx.setOutputStreamWrapper(new BufferedOutputStream(ous));
            }
            catch (IOException e) {
                // If the folder or the file can't be created, setup continues past this point.
                e.printStackTrace();
            }

            this.ctx.setSQLPlusBuffer(ctx.getSQLPlusBuffer());
            this.ctx.setSQLPlusConsoleReader(ctx.getSQLPlusConsoleReader());
            
            // Save the original connection context, command and properties
            origConnectionContext = ctx.getService(ConnectionContext.class);
            origCommand = origConnectionContext.getCurrentCommand();
            PropertyValues currentValues = origConnectionContext.getCurrentPropertyValues();
            if (currentValues != null) {
                origPropertyValues = currentValues.createCopy();
            }
        }
    }

    public String getCmd()
    {
        return cmd;
    }

    public void setCmd(String cmd)
    {
        this.cmd = cmd;
    }

    public ParsedCommand getParsedCmd()
    {
        return parsedCmd;
    }

    public void setParsedCmd(ParsedCommand parsedCmd)
    {
        this.parsedCmd = parsedCmd;
    }

    public File getLog()
    {
        return log;
    }

    /**
     * Folder jobslogs under the home folder's sqlclPath; JobsProcessor.deleteLogs deletes the
     * regular files in it.
     */
    public static String getLogPath()
    {
        return HomeFolder.ofSystem().sqlclPath().resolve("jobslogs").toString();
    }

    @Override
    protected void tearDown()
    {
        super.tearDown();
        try {
            getCtx().getOutputStream().flush();
            if (ous != null) {
                ous.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

}
