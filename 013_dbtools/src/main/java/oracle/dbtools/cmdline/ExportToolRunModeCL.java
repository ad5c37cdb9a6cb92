/*
 * Holds the settings of an export run mode, each only stored and returned. It starts as NO_GUI
 * with the platform line separator and no tool logger. ExportCL takes its logger from here, and
 * while the logger is null, ExportCL's messages are dropped and its errors go to
 * java.util.logging.
 */
package oracle.dbtools.cmdline;

import oracle.dbtools.raptor.utils.IToolRunMode;
import oracle.dbtools.raptor.utils.ToolLogger;

/**
 * The run mode of an export started from the command line: no GUI, messages to the tool logger.
 */
public class ExportToolRunModeCL implements IToolRunMode {
    private RunMode runMode = RunMode.NO_GUI;
    private Object parms;
    private String encoding;
    /**
     * The platform separator, for example \r\n on Windows, until setLineTerminator changes it.
     */
    private String lineTerminator = System.lineSeparator();
    private boolean showELog;
    /**
     * Null until setToolLogger is called.
     */
    private ToolLogger toolLogger;

    @Override
    public void setRunMode(RunMode runMode) {
        this.runMode = runMode;
    }

    @Override
    public RunMode getRunMode() {
        return runMode;
    }

    @Override
    public void setParms(Object parms) {
        this.parms = parms;
    }

    @Override
    public Object getParms() {
        return parms;
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public void setLineTerminator(String lineTerminator) {
        this.lineTerminator = lineTerminator;
    }

    @Override
    public String getLineTerminator() {
        return lineTerminator;
    }

    @Override
    public void isShowELog(boolean show) {
        this.showELog = show;
    }

    @Override
    public boolean isShowELog() {
        return showELog;
    }

    @Override
    public void setToolLogger(ToolLogger logger) {
        this.toolLogger = logger;
    }

    @Override
    public ToolLogger getToolLogger() {
        return toolLogger;
    }
}
