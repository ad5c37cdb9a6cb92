package oracle.dbtools.raptor.utils;

/**
 * How a tool (export, unload...) runs: with or without a user interface, with which parameters,
 * encoding and line terminator, and where it logs.
 */
public interface IToolRunMode {

    /** Whether the tool may show anything beyond its log. */
    enum RunMode {
        GUI,
        NO_GUI
    }

    void setRunMode(RunMode runMode);

    RunMode getRunMode();

    /** The tool's own parameter object. */
    void setParms(Object parms);

    Object getParms();

    void setEncoding(String encoding);

    String getEncoding();

    void setLineTerminator(String lineTerminator);

    String getLineTerminator();

    /** Whether the error log is shown when the tool ends. */
    void isShowELog(boolean show);

    /**
     * Reads the flag set by the one-argument isShowELog, which shares this name instead of having
     * a set prefix.
     */
    boolean isShowELog();

    void setToolLogger(ToolLogger logger);

    ToolLogger getToolLogger();
}
