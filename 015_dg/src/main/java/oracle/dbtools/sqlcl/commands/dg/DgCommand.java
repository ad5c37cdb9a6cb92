/*
 * Registers a SQLcl command extension for the DG keyword and parses each DG statement with
 * case-insensitive regular expressions. handleEvent accepts a statement whose lowered text begins
 * with the keyword and switches on its second word. It then tries that subcommand's patterns in a
 * fixed order. Captured names are passed through DgUtils.trimQuotes and handed to a new
 * DgCmdConfig, DgCmdRole or DgCmdValidate built from the same context and connection. A statement
 * with no second word, or one that fits none of the patterns, gets the DGCmd.SYNTAX message; HELP
 * and SET are answered here. The compiled patterns are static and shared, and the class keeps no
 * instance fields.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.sql.Connection;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;

public class DgCommand extends CommandListener implements IHelp, SQLCLService {

   
    /**
     * Keyword that starts every statement this listener takes. Every pattern string below is built
     * from it, getCommand returns it, and its lowercase form is the prefix test in handleEvent.
     */
    public static String COMMAND = "DG";

    
    protected final static Logger LOGGER = 
                    Logger.getLogger(DgCommand.class.getName());
       
        
    
/****************************  DG Subcommands *******************************/
    protected final static String SHOW        = "SHOW";
    /**
     * Each word here is compared with the uppercased second token of the statement. They must stay
     * compile-time constants because handleEvent uses them as case labels; a subcommand must be
     * typed in full, since no abbreviation reaches the switch.
     */
    protected final static String ADD         = "ADD";
    protected final static String ENABLE      = "ENABLE";
    protected final static String DISABLE     = "DISABLE";
    protected final static String REMOVE      = "REMOVE";
    protected final static String EDIT        = "EDIT";
    protected final static String CREATE      = "CREATE";
    protected final static String FAILOVER    = "FAILOVER";
    protected final static String REINSTATE   = "REINSTATE";
    protected final static String SWITCHOVER  = "SWITCHOVER";
    protected final static String VALIDATE    = "VALIDATE";
    protected final static String SET         = "SET";
    protected final static String HELP        = "HELP";
    
    
/****************************  String Patterns ******************************/
    private final static String CONFIGURATION = "conf(?:i(?:g(?:u(?:r(?:a(?:t(?:i(?:o(?:n)?)?)?)?)?)?)?)?)?";
    private final static String WSs = "\\s+";     // white space
 
    
        
/*************** Complete DG Command String Patterns ************************/    
    static String addMemStr           = COMMAND + "\\s+" + ADD + "\\s+(database|far_sync|recovery_appliance)\\s+(\\S+)\\s+as\\s+connect\\s+identifier\\s+is\\s+(\\S+)$";
    /**
     * CONFIGURATION, spliced into this and later patterns, accepts any prefix of the word from
     * "conf" to "configuration", so "DG CREATE CONFIG c1 AS PRIMARY DATABASE IS p CONNECT
     * IDENTIFIER IS p_ci" fits. Groups: 1 is the configuration name, 2 the primary, 3 the connect
     * identifier, and 4 is non-null only when "include current destinations" is present.
     */
    static String createCfgStr        = COMMAND + "\\s+" + CREATE + "\\s+" + CONFIGURATION + "\\s+(\\S+)\\s+as\\s+primary\\s+database\\s+is\\s+(\\S+)\\s+connect\\s+identifier\\s+is\\s+(\\S+)(\\s+include\\s+current\\s+destinations)?$";

    static String disableCfgStr       = COMMAND + "\\s+" + DISABLE + "\\s+" + CONFIGURATION + "$";
    /**
     * Group 1 is the member type and group 2 the name; handleEvent uses only the name.
     */
    static String disableMemberStr    = COMMAND + "\\s+" + DISABLE + "\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)$";
    static String disableFSFOStr      = COMMAND + "\\s+" + DISABLE + "\\s+fast_start\\s+failover$";
    
    /**
     * The value group is ".*", so it may hold spaces or be empty, as in "prop =" with nothing
     * after it.
     */
    static String editAllMemPropStr   = COMMAND + "\\s+" + EDIT + "\\s+all\\s+members\\s+set\\s+property\\s+(\\S+)\\s*=\\s*(.*)$";
    static String editDbSyncSpfileStr = COMMAND + "\\s+" + EDIT + "\\s+database\\s+(\\S+)\\s+sync\\s+spfile(\\s+exclude\\s+parameters\\s+(.+))?$";
    /**
     * With no spaces around "=", backtracking splits at the last "=": "DG EDIT CONFIG SET PROPERTY
     * a=b=c" yields name "a=b" and value "c".
     */
    static String editCfgPropStr      = COMMAND + "\\s+" + EDIT + "\\s+" + CONFIGURATION + "\\s+set\\s+property\\s+(\\S+)\\s*=\\s*(.*)$";
    static String editMemPropStr      = COMMAND + "\\s+" + EDIT + "\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s+set\\s+property\\s+(\\S+)\\s*=\\s*(.*)$";
    static String editMemStateStr     = COMMAND + "\\s+" + EDIT + "\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s+set\\s+state\\s*=\\s*(.*)$";
    
    static String enableCfgStr        = COMMAND + "\\s+" + ENABLE + "\\s+" + CONFIGURATION + "$";
    static String enableFSFOStr       = COMMAND + "\\s+" + ENABLE + "\\s+fast_start\\s+failover$";
    static String enableMemberStr     = COMMAND + "\\s+" + ENABLE + "\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)$";
    
    /**
     * Group 2 is the whole optional clause including its leading whitespace, and group 3 the bare
     * keyword. "DG FAILOVER TO stby IMMEDIATE" gives group 1 "stby" and group 2 " IMMEDIATE";
     * without the clause group 2 is null.
     */
    static String failoverStr         = COMMAND + "\\s+" + FAILOVER + "\\s+to\\s+(\\S+)(\\s+(immediate|complete))?$";
    static String reinstateStr        = COMMAND + "\\s+" + REINSTATE + "\\s+database\\s+(\\S+)$";
    
    /**
     * Configuration removal takes "destinations", as the usage shows, or "destination"; member
     * removal takes "destinations" only.
     */
    static String removeCfgStr        = COMMAND + "\\s+" + REMOVE + "\\s+" + CONFIGURATION + "(\\s+preserve\\s+destinations?)?$";
    static String removeMemStr        = COMMAND + "\\s+" + REMOVE + "\\s+(database|far_sync|member)\\s+(\\S+)(\\s+preserve\\s+destinations)?$";
    
    /**
     * The tag name is optional: for configuration it is group 2, and for members (next line) it is
     * group 4, with the member name in group 2.
     */
    static String resetCfgTagStr      = COMMAND + "\\s+" + EDIT + "\\s+" + CONFIGURATION + "\\s+reset\\s+tag(\\s+(\\S+))?$";
    static String resetMemTagStr      = COMMAND + "\\s+" + EDIT + "\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s+reset\\s+tag(\\s+(\\S+))?$";
    static String setStr              = COMMAND + "\\s+" + SET + "\\s+(\\S+)\\s+(\\S+)$";
    static String setCfgTagStr        = COMMAND + "\\s+" + EDIT + "\\s+" + CONFIGURATION + "\\s+set\\s+tag\\s+(\\S+)\\s*=\\s*(.*)$";
    static String setMemTagStr        = COMMAND + "\\s+" + EDIT + "\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s+set\\s+tag\\s+(\\S+)\\s*=\\s*(.*)$";
    
    /**
     * The optional trailing word here also matches "verbose" and "tag". "DG SHOW CONFIG TAG"
     * therefore fits both this pattern and the tag pattern, which is why handleEvent tests the tag
     * and verbose forms first.
     */
    static String showCfgStr          = COMMAND + "\\s+" + SHOW + "\\s+" + CONFIGURATION + "(\\s+(\\S+))?$";
    static String showCfgVerboseStr   = COMMAND + "\\s+" + SHOW + "\\s+" + CONFIGURATION + "\\s+verbose$";
    static String showCfgTagStr       = COMMAND + "\\s+" + SHOW + "\\s+" + CONFIGURATION + "\\s+tag(\\s+(\\S+))?$";
    /**
     * SHOW accepts only database, far_sync or member as the type word. "DG SHOW DATABASE VERBOSE
     * stby" also fits this pattern, with member "VERBOSE" and property "stby", and "DG SHOW
     * DATABASE x TAG" fits with property "TAG"; handleEvent therefore checks the verbose and tag
     * patterns first.
     */
    static String showMemStr          = COMMAND + "\\s+" + SHOW + "\\s+(database|far_sync|member)\\s+(\\S+)(\\s+(\\S+))?$";
    static String showMemVerboseStr   = COMMAND + "\\s+" + SHOW + "\\s+(database|far_sync|member)\\s+verbose\\s+(\\S+)$";
    /**
     * The single captured word is the property to read from all members.
     */
    static String showAllMemPropStr   = COMMAND + "\\s+" + SHOW + "\\s+all\\s+members\\s+(\\S+)$";
    static String showMemTagStr       = COMMAND + "\\s+" + SHOW + "\\s+(database|far_sync|member)\\s+(\\S+)\\s+tag(\\s+(\\S+))?$";
    /**
     * Group 2 is the whole optional "wait" clause and group 4 its digits. "DG SWITCHOVER TO stby
     * WAIT 30" gives stby, a wait clause and 30.
     */
    static String switchoverStr       = COMMAND + "\\s+" + SWITCHOVER + "\\s+to\\s+(\\S+)(\\s+wait(\\s+([0-9]+))?)?$";
    /**
     * Group 1 is non-null when "verbose" precedes the name, and group 3 is non-null when "ignore
     * optouts" follows "spfile".
     */
    static String validateSpfileStr   = COMMAND + "\\s+" + VALIDATE + "\\s+database\\s+(verbose\\s+)?(\\S+)\\s+spfile(\\s+ignore\\s+optouts)?$";
    
    
    
/**************************   Pattern Objects    ****************************/   
    static Pattern pnAddMem           = Pattern.compile(addMemStr,          Pattern.CASE_INSENSITIVE);
    /**
     * Patterns are compiled once at class load with CASE_INSENSITIVE, so keywords may be in any
     * case while captured names keep the user's case. handleEvent uses matches(), so the whole
     * trimmed statement must fit.
     */
    static Pattern pnCreateCfg        = Pattern.compile(createCfgStr,       Pattern.CASE_INSENSITIVE);

    static Pattern pnDisableCfg       = Pattern.compile(disableCfgStr,      Pattern.CASE_INSENSITIVE);
    static Pattern pnDisableMem       = Pattern.compile(disableMemberStr,   Pattern.CASE_INSENSITIVE);
    static Pattern pnDisableFSFO      = Pattern.compile(disableFSFOStr,     Pattern.CASE_INSENSITIVE);
    
    static Pattern pnEditDbSyncSpfile = Pattern.compile(editDbSyncSpfileStr, Pattern.CASE_INSENSITIVE);
    static Pattern pnEditCfgProp      = Pattern.compile(editCfgPropStr,      Pattern.CASE_INSENSITIVE);
    static Pattern pnEditAllMemProp   = Pattern.compile(editAllMemPropStr,   Pattern.CASE_INSENSITIVE);
    static Pattern pnEditMemProp      = Pattern.compile(editMemPropStr,      Pattern.CASE_INSENSITIVE);
    static Pattern pnEditMemState      = Pattern.compile(editMemStateStr,      Pattern.CASE_INSENSITIVE);
    
    static Pattern pnEnableCfg        = Pattern.compile(enableCfgStr,        Pattern.CASE_INSENSITIVE);
    static Pattern pnEnableFSFO       = Pattern.compile(enableFSFOStr,       Pattern.CASE_INSENSITIVE);
    static Pattern pnEnableMem        = Pattern.compile(enableMemberStr,     Pattern.CASE_INSENSITIVE);
    
    static Pattern pnFailover         = Pattern.compile(failoverStr,         Pattern.CASE_INSENSITIVE);
    static Pattern pnReinsate         = Pattern.compile(reinstateStr,        Pattern.CASE_INSENSITIVE);
    
    static Pattern pnRemoveCfg        = Pattern.compile(removeCfgStr,        Pattern.CASE_INSENSITIVE);
    static Pattern pnRemoveMem        = Pattern.compile(removeMemStr,        Pattern.CASE_INSENSITIVE);
    
    static Pattern pnResetCfgTag      = Pattern.compile(resetCfgTagStr,      Pattern.CASE_INSENSITIVE);
    static Pattern pnResetMemTag      = Pattern.compile(resetMemTagStr,      Pattern.CASE_INSENSITIVE);
    
    static Pattern pnSet              = Pattern.compile(setStr,              Pattern.CASE_INSENSITIVE);
    static Pattern pnSetCfgTag        = Pattern.compile(setCfgTagStr,        Pattern.CASE_INSENSITIVE);
    static Pattern pnSetMemTag        = Pattern.compile(setMemTagStr,        Pattern.CASE_INSENSITIVE);
    
    static Pattern pnShowCfg          = Pattern.compile(showCfgStr,          Pattern.CASE_INSENSITIVE);
    static Pattern pnShowCfgVerbose   = Pattern.compile(showCfgVerboseStr,   Pattern.CASE_INSENSITIVE);
    static Pattern pnShowCfgTag       = Pattern.compile(showCfgTagStr,       Pattern.CASE_INSENSITIVE);
    static Pattern pnShowAllMemProp   = Pattern.compile(showAllMemPropStr,   Pattern.CASE_INSENSITIVE);
    static Pattern pnShowMem          = Pattern.compile(showMemStr,          Pattern.CASE_INSENSITIVE);
    static Pattern pnShowMemVerbose   = Pattern.compile(showMemVerboseStr,   Pattern.CASE_INSENSITIVE);
    static Pattern pnShowMemTag       = Pattern.compile(showMemTagStr,       Pattern.CASE_INSENSITIVE);
    
    static Pattern pnSwitchover       = Pattern.compile(switchoverStr,       Pattern.CASE_INSENSITIVE);
    static Pattern pnValidateSpfile   = Pattern.compile(validateSpfileStr,   Pattern.CASE_INSENSITIVE);
    
    
    public DgCommand() {

        super();
    }

    

    /**
     * No per-statement setup or teardown is needed; all work happens in handleEvent.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /**
     * Only logs at INFO level when a script starts and ends; no state is opened or released.
     */
    @Override
    public void beginScript(Connection conn, ScriptRunnerContext ctx) {
        
        LOGGER.info("dgcommand - begin");
    }

    @Override
    public void endScript(Connection conn, ScriptRunnerContext ctx) {
        
        LOGGER.info("dgcommand - end");
    }

    
    @Override
    public String getCommand() {
        return COMMAND;
    }

    /**
     * Looks up help text keyed by the command word in the named bundle, through the shared
     * HelpMessages helper.
     */
    @Override
    public String getHelp() {
        String BUNDLE_NAME = "oracle.dbtools.sqlcl.commands.dg.HelpMessages";
        return HelpMessages.getString(getCommand(), BUNDLE_NAME);
    }

    @Override
    public boolean isSqlPlus() {
       return false;
    }

    @Override
    public String getDescription() {
        return Messages.getString("DGCmd.EXTENSIONDESCRIPTION");
    }

    /**
     * Returns the runtime class, so a subclass reports itself as the listener.
     */
    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return this.getClass();
    }

    @Override
    public String getExtensionDescription() 
    {
        return Messages.getString("DGCmd.EXTENSIONDESCRIPTION");
    }

    @Override
    public String getExtensionName() 
    {
        String name = "Data Guard";
        
        return "Data Guard";

    }

    @Override
    public String getExtensionVersion() {
        return Messages.getString("DGCmd.VERSION");
    }

    
    /**
     * The return value tells the runner whether the statement was consumed. Every path past the
     * prefix test returns true, so any statement beginning with the keyword letters is consumed,
     * either by a subcommand or with the syntax message.
     */
    @Override
    public boolean handleEvent(Connection sqlConn, ScriptRunnerContext ctx, ISQLCommand cmd) 
    {
        // Only the prefix is tested here; the second word decides the subcommand.
        if (!cmd.getLoweredTrimmedSQL().startsWith(COMMAND.toLowerCase()))
            return false;
            
        // The original text, trimmed but with its case kept, feeds the matchers so that captured
        // names keep their spelling.
        String sql = cmd.getSql().trim();
        
        String[] tokens = sql.split("\\s+");
        // A bare "DG" has one token and only gets the syntax message.
        if (tokens.length == 1) {
            ctx.write(Messages.getString("DGCmd.SYNTAX"));
            return true;
        }

        // For example, "dg show config" gives "SHOW".
        String dg_cmd = tokens[1].trim().toUpperCase();
        switch (dg_cmd) {
        case HELP:
            ctx.write(getHelp());
            return true;
            
        // The order of the checks below settles overlaps. Tag and verbose forms must come before
        // the general configuration and member forms, whose optional trailing word would otherwise
        // capture "TAG" or "VERBOSE" as a property name.
        case SHOW : {
            Matcher mShowCfgVerbose  = pnShowCfgVerbose.matcher(sql);
            Matcher mShowCfg         = pnShowCfg.matcher(sql); 
            Matcher mShowMemVerbose  = pnShowMemVerbose.matcher(sql);
            Matcher mShowMem         = pnShowMem.matcher(sql);
            Matcher mShowCfgTag      = pnShowCfgTag.matcher(sql);
            Matcher mShowMemTag      = pnShowMemTag.matcher(sql);
            Matcher mShowAllMemProp  = pnShowAllMemProp.matcher(sql);
            
            String tag, member, prop;
            
            if (mShowCfgTag.matches()) {
                tag = DgUtils.trimQuotes(mShowCfgTag.group(2));
                // A null member selects the configuration-level tag listing; the tag name may be
                // null when none was given.
                new DgCmdConfig( ctx, sqlConn).runShowTag(null, tag);
                return true;
            }
           
            if (mShowCfgVerbose.matches()) {
                new DgCmdConfig( ctx, sqlConn).runShowConfig(true);
                return true;
            }
            
            // A trailing word selects one configuration property; without it, the non-verbose
            // summary is shown.
            if (mShowCfg.matches()) {
                prop = DgUtils.trimQuotes(mShowCfg.group(2));
                
                if (prop != null) 
                    new DgCmdConfig( ctx, sqlConn).runShowConfigProp(prop);
                else
                    new DgCmdConfig( ctx, sqlConn).runShowConfig(false);
                
                return true;
            }
            
            if (mShowMemVerbose.matches()) {
                member = DgUtils.trimQuotes(mShowMemVerbose.group(2));
                new DgCmdConfig( ctx, sqlConn).runShowMember(member, true);
                return true;
            }
            
            if (mShowMemTag.matches()) {
                member = DgUtils.trimQuotes(mShowMemTag.group(2));
                tag    = DgUtils.trimQuotes(mShowMemTag.group(4));
                new DgCmdConfig( ctx, sqlConn).runShowTag(member, tag);
                return true;
            }
            
            
            // When group 4 is present the member's named property is shown; otherwise the member
            // summary is shown.
            if (mShowMem.matches()) {
                member = DgUtils.trimQuotes(mShowMem.group(2));
                prop   = DgUtils.trimQuotes(mShowMem.group(4));
                
                LOGGER.info("show database");
                if (member != null) { 
                    if (prop != null)
                        new DgCmdConfig( ctx, sqlConn).runShowMemberProp(member, prop);
                    else
                        new DgCmdConfig( ctx, sqlConn).runShowMember(member, false);
                    
                    return true;
                }

            } else if (mShowAllMemProp.matches()) {
                prop   = DgUtils.trimQuotes(mShowAllMemProp.group(1));
                new DgCmdConfig( ctx, sqlConn).runShowAllMemberProp(prop);
                return true;
                
            }
            // Reached when no SHOW form fit; the break leads to the syntax message at the end of
            // handleEvent.
            LOGGER.info("show no matches");
            break;
            
        }       
        case ADD: {
            Matcher m = pnAddMem.matcher(sql);
            if (m.matches()) {
                // Group 1 is the member type (database, far_sync or recovery_appliance), group 2
                // the name and group 3 the connect identifier. The type is passed last to
                // runAddMember.
                String mtype   = DgUtils.trimQuotes(m.group(1));
                String mname   = DgUtils.trimQuotes(m.group(2));
                String ci      = DgUtils.trimQuotes(m.group(3));
                
                if (mtype != null) {
                    new DgCmdConfig(ctx, sqlConn).runAddMember(mname, ci, mtype);
                    return true;
                }
                
            }
            break;
        
        }
        
        case ENABLE: {
            Matcher mCfg  = pnEnableCfg.matcher(sql);
            Matcher mMem  = pnEnableMem.matcher(sql);
            Matcher mFSFO = pnEnableFSFO.matcher(sql);

            // The three ENABLE forms differ by their fixed words (configuration, a member type, or
            // fast_start failover).
            if (mCfg.matches()) {
                new DgCmdConfig( ctx, sqlConn).runEnableConfig();
                return true;
            }
            
            if (mMem.matches()) { 
                String mname = DgUtils.trimQuotes(mMem.group(2));
                new DgCmdConfig(ctx, sqlConn).runEnableMember(mname);
                return true;
            }
            
            if (mFSFO.matches()) { 
                new DgCmdConfig(ctx, sqlConn).runEnableFSFO();
                return true;
            }            
            break;
        }
        
        case DISABLE : {
            
            Matcher mCfg  = pnDisableCfg.matcher(sql);
            Matcher mMem  = pnDisableMem.matcher(sql);
            Matcher mFSFO = pnDisableFSFO.matcher(sql);
            
            // Logs the full statement text at INFO level before matching.
            LOGGER.info("sql: "+sql);
            
            if (mCfg.matches()) {
                new DgCmdConfig( ctx, sqlConn).runDisableConfig();
                return true;
            }
            
            if (mMem.matches()) { 
                String mname = DgUtils.trimQuotes(mMem.group(2));
                new DgCmdConfig(ctx, sqlConn).runDisableMember(mname);
                return true;
            }
            
            if (mFSFO.matches()) { 
                new DgCmdConfig(ctx, sqlConn).runDisableFSFO();
                return true;
            }            
            break;
        }
        
        case REMOVE : {
            Matcher mCfg = pnRemoveCfg.matcher(sql);
            Matcher mMem = pnRemoveMem.matcher(sql);
            
            if (mCfg.matches()) {
                // Group 1 is the optional "preserve destinations" clause. Its presence alone sets
                // the flag.
                boolean pdest = mCfg.group(1) != null;
                new DgCmdConfig(ctx, sqlConn).runRemoveConfig(pdest);
                return true;
            }
            
            if (mMem.matches()) {
                String mname = DgUtils.trimQuotes(mMem.group(2));
                // Member removal passes the "preserve destinations" choice as 1 or 0, unlike
                // configuration removal, which passes a boolean.
                int  p_dest  = (mMem.group(3) == null ? 0 : 1);
                new DgCmdConfig(ctx, sqlConn).runRemoveMember(mname, p_dest);
                return true;
            }
            
            break;
        }
        
        case EDIT : {
            Matcher mEditDbSyncSpfile = pnEditDbSyncSpfile.matcher(sql);
            Matcher mEditCfgProp      = pnEditCfgProp.matcher(sql);
            Matcher mEditMemProp      = pnEditMemProp.matcher(sql);
            Matcher mEditAllMemProp   = pnEditAllMemProp.matcher(sql);
            Matcher mEditMemState = pnEditMemState.matcher(sql);
            
            Matcher mSetCfgTag   = pnSetCfgTag.matcher(sql);
            Matcher mSetMemTag   = pnSetMemTag.matcher(sql);
            Matcher mResetCfgTag = pnResetCfgTag.matcher(sql);
            Matcher mResetMemTag = pnResetMemTag.matcher(sql);
            
            String mname, prop, val;
            
            // Every EDIT statement is logged at INFO level before matching.
            LOGGER.info(String.format("edit command: '%s'", sql));
                       
            if (mEditDbSyncSpfile.matches()) { 
                mname = DgUtils.trimQuotes(mEditDbSyncSpfile.group(1));
                // Group 3 is only the parameter list after "exclude parameters"; it is null when
                // that clause is absent.
                String excludeClause = DgUtils.trimQuotes(mEditDbSyncSpfile.group(3));
                new DgCmdConfig( ctx, sqlConn).runEditDatabaseSyncSpfile(mname, excludeClause);
                return true;
            }
            
            if (mEditCfgProp.matches()) {
                prop = DgUtils.trimQuotes(mEditCfgProp.group(1));
                val  = DgUtils.trimQuotes(mEditCfgProp.group(2));
                new DgCmdConfig( ctx, sqlConn).runEditConfigProp(prop, val);
                return true;
            }

            if (mEditMemProp.matches()) { 
                // Group 1, the member type, is dropped, so "DATABASE x" and "MEMBER x" reach
                // runEditMemberProp identically.
                mname= DgUtils.trimQuotes(mEditMemProp.group(2));
                prop = DgUtils.trimQuotes(mEditMemProp.group(3));
                val  = DgUtils.trimQuotes(mEditMemProp.group(4));
                
                LOGGER.info(String.format("edit member property: '%s', '%s', '%s'", mname, prop, val));
                new DgCmdConfig( ctx, sqlConn).runEditMemberProp(mname, prop, val);
                return true;
            }
            
            if (mEditAllMemProp.matches()) {
                prop    = DgUtils.trimQuotes(mEditAllMemProp.group(1));
                val     = DgUtils.trimQuotes(mEditAllMemProp.group(2));
                new DgCmdConfig( ctx, sqlConn).runEditAllMemberProp(prop, val);
                return true;
            }
            
            if (mEditMemState.matches()) {
                mname = DgUtils.trimQuotes(mEditMemState.group(2));
                val   = DgUtils.trimQuotes(mEditMemState.group(3));
                LOGGER.info(String.format("edit member state: '%s', '%s'", mname, val));
                new DgCmdConfig( ctx, sqlConn).runEditMemberState(mname, val);
                return true;
            }
            
            
            String mem, tag;
            // runEditTag takes a null member for the configuration-level forms and a null value
            // for the reset forms, so all four tag commands share one entry point.
            if (mSetCfgTag.matches()) {
                tag = DgUtils.trimQuotes(mSetCfgTag.group(1));
                val = DgUtils.trimQuotes(mSetCfgTag.group(2));
                LOGGER.info(String.format("edit config tag: '%s', '%s'", tag, val));
                new DgCmdConfig( ctx, sqlConn).runEditTag(null, tag, val);
                return true;
            }
            
            if (mSetMemTag.matches()) {
                mem = DgUtils.trimQuotes(mSetMemTag.group(2));
                tag = DgUtils.trimQuotes(mSetMemTag.group(3));
                val = DgUtils.trimQuotes(mSetMemTag.group(4));
                new DgCmdConfig( ctx, sqlConn).runEditTag(mem, tag, val);
                return true;
            }
            
            if (mResetCfgTag.matches()) {
                tag = DgUtils.trimQuotes(mResetCfgTag.group(2));
                // "DG EDIT CONFIG RESET TAG" with no name passes a null tag as well as a null
                // value.
                new DgCmdConfig( ctx, sqlConn).runEditTag(null, tag, null);
                return true;
            }
            
            if (mResetMemTag.matches()) {
                mem = DgUtils.trimQuotes(mResetMemTag.group(2));
                tag = DgUtils.trimQuotes(mResetMemTag.group(4));
                new DgCmdConfig( ctx, sqlConn).runEditTag(mem, tag, null);
                return true;
            }
            
            break;
            
        }
        
        case CREATE : {
            Matcher m = pnCreateCfg.matcher(sql);
            if (m.matches()) {
                String cfgname = DgUtils.trimQuotes(m.group(1));
                String pdbun   = DgUtils.trimQuotes(m.group(2));
                String pdgci   = DgUtils.trimQuotes(m.group(3));
                // The include-destinations choice is set only by the presence of group 4.
                boolean incl_dest = m.group(4) != null;
                
                new DgCmdConfig(ctx, sqlConn).runCreateConfig(cfgname, pdbun, pdgci, incl_dest);
                return true;
            }
            break;
        }
        
        
        case FAILOVER : {
            Matcher m = pnFailover.matcher(sql);
            if (m.matches()) {
                String dbun = DgUtils.trimQuotes(m.group(1));
                // Group 2 keeps the clause's leading whitespace, so fo_type is whatever trimQuotes
                // makes of " IMMEDIATE" or " COMPLETE", or of null when no type was given.
                String fo_type = DgUtils.trimQuotes(m.group(2));
                new DgCmdRole(ctx, sqlConn).runFailover(dbun, fo_type);
                return true;
            }
            break;
        }

        case REINSTATE : {
            Matcher m = pnReinsate.matcher(sql);
            if (m.matches()) {
                String dbun         = DgUtils.trimQuotes(m.group(1));
                new DgCmdRole(ctx, sqlConn).runReinstate(dbun);
                return true;
            }
            break;
        }
        
        case SWITCHOVER : {
            Matcher m = pnSwitchover.matcher(sql);
            if (m.matches()) {
                String dbun = DgUtils.trimQuotes(m.group(1));
                // wait is 1 when any wait clause is present; wait_time stays -1 unless digits
                // follow. "TO stby" gives 0 and -1, "TO stby WAIT" gives 1 and -1, and "TO stby
                // WAIT 30" gives 1 and 30.
                int wait    = (m.group(2) != null) ? 1 : 0;
                int wait_time = -1;
                if ((wait > 0) && (m.group(4) != null))
                	wait_time = Integer.valueOf(m.group(4).trim()).intValue();

                new DgCmdRole(ctx, sqlConn).runSwitchover(dbun, wait, wait_time);
                return true;
            }
            break;
        }   
            
        case VALIDATE : {
            Matcher m = pnValidateSpfile.matcher(sql);
            if (m.matches()) {
            	// Both flags are set only by the presence of their optional words; the database
            	// name is group 2.
            	boolean verbose = (m.group(1) != null);
                String dbun = DgUtils.trimQuotes(m.group(2));
                boolean ignoreOptouts = (m.group(3) != null);
                
                new DgCmdValidate(ctx, sqlConn).runValidateDatabaseSpfile(dbun, verbose, ignoreOptouts);
                return true;
            }
            break;
        }
        
        // SET returns true whether or not runSet recognised the line, so it never produces the
        // syntax message.
        case SET :
            runSet(ctx, sql);
            return true;
        default :
            // An unlisted second word throws AssertionError when assertions are enabled; otherwise
            // control falls through to the syntax message below.
            assert false;
        }

        // Reached after any case that breaks because none of its patterns fit.
        ctx.write(Messages.getString("DGCmd.SYNTAX"));
        return true;
    }
    
    

    /**
     * Only "DG SET DEBUG x" writes anything: an x of ON in any case reports debug on, and any
     * other word reports off. Other names, or a line not of exactly two words after SET, write
     * nothing.
     */
    private void runSet(ScriptRunnerContext ctx, String sql) {
        Matcher m = pnSet.matcher(sql.trim());
        if (m.matches()) {
            String arg1 = DgUtils.trimQuotes(m.group(1));
            String arg2 = DgUtils.trimQuotes(m.group(2));
            if ("DEBUG".equalsIgnoreCase(arg1)) {
                if ("ON".equalsIgnoreCase(arg2))
                    ctx.write("DG Debug mode is turned on\n");
                else
                    ctx.write("DG Debug mode is turned off\n");
            }
        }
    }
}
