/*
 * Prints each command back to the output before it runs when ECHO is on, and supplies hooks for
 * the echo setting. writeEchoedCommandBeforeExecution keeps the last seen script depth in a
 * context property, strips colour markup from the prompt and redacts passwords. It then picks a
 * layout by statement type: numbered lines for SQL and PL/SQL, "> " lines for G_C_SQLPLUS
 * commands, SQL> or DOC> lines for block comments, and prompt-prefixed lines otherwise. writeEcho
 * sends the result to the output stream and, at top level, to any spool buffer. Classic-mode and
 * stdin flags read from context properties change both the layout and the destination.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;

public final class EchoSettingSupport {

    static final String SETTING_NAME = "echo";
    private static final Logger LOGGER = Logger.getLogger(EchoSettingSupport.class.getName());
    /**
     * Number of spaces placed after each line number in echoed statements.
     */
    private static final int PADDING = 2;

    private EchoSettingSupport() {
    }

    /**
     * Puts Boolean.TRUE under script.setecho whenever this hook runs. The new value is not
     * examined, and the result is always true.
     */
    static boolean markEchoExplicitlySet(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        settingsContext.getScriptRunnerContext().putProperty("script.setecho", Boolean.TRUE);
        return true;
    }

    static boolean isEchoWatcherActive(SettingsContext settingsContext) {
        return settingsContext.getScriptRunnerContext().isEchoOn();
    }


    /**
     * Path and value are ignored; the only effect is the classic stdin prompt written below, and
     * the result is always true.
     */
    static boolean handleEchoWatcherEnd(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        writeClassicStdinPromptAfterTopLevelAtCommand(settingsContext.getScriptRunnerContext(), settingsContext.getCommand());
        return true;
    }

    private static void writeClassicStdinPromptAfterTopLevelAtCommand(ScriptRunnerContext ctx, ISQLCommand cmd) {
        // All three conditions must hold: classic mode, stdin read at script depth 1, and the
        // command is an @ run. The prompt is then written twice in a row.
        if (ctx.isSQLPlusClassic() && isClassicStdinActiveAtTopLevel(ctx) && cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_AT)) {
            ctx.write(ctx.getPrompt() + ctx.getPrompt());
        }
    }

    private static boolean isClassicStdinActiveAtTopLevel(ScriptRunnerContext ctx) {
        // The stdin-was-on flag goes through toString, so a Boolean or a string such as "true"
        // both count. The depth must be exactly 1.
        if (ctx.getProperty("script.runner.sqlcl.stdin.input.was.on") != null
                && Boolean.parseBoolean(ctx.getProperty("script.runner.sqlcl.stdin.input.was.on").toString())
                && ctx.getProperty("script.runner.script_depth") != null && ((Integer) ctx.getProperty("script.runner.script_depth")) == 1) {

            return true;

        }
        return false;
    }

    public static void writeEchoedCommandBeforeExecution(ScriptRunnerContext ctx, ISQLCommand cmd) {
        if (ctx.isEchoOn()) {

            // If the current depth is below the stored one, the difference counts how many script
            // levels ended since the last echo, e.g. stored 3 and current 1 give 2. The stored
            // depth then becomes the current depth.
            Object depthObj = ctx.getProperty("script.runner.script_depth");
            Integer lastScriptDepth = (Integer) ctx.getProperty("sqlcli.runner.echo.scriptdepth");
            if (lastScriptDepth == null) {
                lastScriptDepth = Integer.valueOf(0);
            }
            int scriptDepthChange = 0;
            if (depthObj != null) {
                int depth = ((Integer) depthObj).intValue();
                if (depth < lastScriptDepth) {
                    scriptDepthChange = lastScriptDepth - depth;
                }
                lastScriptDepth = Integer.valueOf(depth);
            }
            // An @ command raises the stored depth by one ahead of the script it starts, so
            // returning from that script later shows up as a depth drop.
            if (cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_ATNESTED || cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_AT) {
                lastScriptDepth = lastScriptDepth + 1;
            }
            ctx.putProperty("sqlcli.runner.echo.scriptdepth", lastScriptDepth);

            Boolean isSlashStatement = (Boolean) ctx.getProperty("script.runner.isslashstatement");

            // Nothing is echoed in silent mode, for a statement re-run by slash, or for old-style
            // comments. The depth property above is still updated.
            if (!ctx.isSQLPlusSilent() && ctx.isEchoOn() && ((isSlashStatement == null || isSlashStatement.equals(Boolean.FALSE)))
                    && !cmd.getStmtType().equals(SQLCommand.StmtType.G_C_OLDCOMMENT)) {
                // Fallback prompt used when the context has no prompt.
                String prompt = "> ";

                if (ctx.getPrompt() != null && !ctx.getPrompt().isEmpty()) { // remove coloring markup from the prompt
                    prompt = ctx.getPrompt();
                    // Example: the prompt @|red SQL> |@ becomes SQL> after both replacements. A
                    // prompt lacking either marker is kept as is.
                    if (prompt.indexOf("@|") >= 0 && prompt.indexOf("|@") > 0) {
                        prompt = prompt.replaceAll("@\\|\\w+\\s?", "");
                        prompt = prompt.replaceAll("\\|@", "");
                    }
                }
                try {
                    String toprint = getEmptyPromptLines(cmd, prompt);
                    // Passwords are redacted before the text is split, so every formatter and
                    // writer sees only redacted lines.
                    String redactedSql = redactEchoText(cmd.getSQLOrigWithOrigTerminator());
                    String[] bits = redactedSql.split("\n");

                    if (cmd.getStmtType().equals(SQLCommand.StmtType.G_C_SQL) || cmd.getStmtType().equals(SQLCommand.StmtType.G_C_PLSQL)) {
                        toprint = getEchoStatement(toprint, bits, cmd, ctx, prompt);
                    } else if (cmd.getStmtType().equals(SQLCommand.StmtType.G_C_SQLPLUS)) {
                        // SQL*Plus commands use > as the line prompt
                        toprint = getEchoStatement(toprint, bits, cmd, ctx, prompt, true);
                    } else if (cmd.getStmtType().equals(SQLCommand.StmtType.G_C_MULTILINECOMMENT)) {
                        toprint = getEchoComments(toprint, bits, cmd, ctx, prompt);
                    } else {
                        toprint = getEchoOtherStatements(toprint, bits, cmd, ctx, prompt, redactedSql);
                    }

                    // With output suppressed, one extra prompt is prepended for each script level
                    // that ended, e.g. two ended levels give two prompts before the echo.
                    if (ctx.isOutputSupressed()) {
                        if (scriptDepthChange != 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 1; i <= scriptDepthChange; i++) {
                                sb.append(prompt);
                            }
                            toprint = sb.toString() + toprint;
                        }
                    }
                    writeEcho(ctx, cmd, prompt, toprint);
                } catch (IOException e) {
                    LOGGER.log(java.util.logging.Level.WARNING, "Failed to write echoed command", e);
                }
            }
        }
    }

    /**
     * A missing property means zero lines. Example: a count of 2 with prompt SQL> gives two lines
     * holding just SQL>.
     */
    private static String getEmptyPromptLines(ISQLCommand cmd, String prompt) {
        Object emptyLines = cmd.getProperty("NUMEMPTYLIENSABOVE");
        int lines = emptyLines == null ? 0 : Integer.parseInt(emptyLines.toString());
        if (lines <= 0) {
            return "";
        }
        StringBuilder toPrint = new StringBuilder();
        // one prompt line per blank line above the command
        for (int i = 0; i < lines; i++) {
            toPrint.append(prompt).append("\n");
        }
        return toPrint.toString();
    }

    private static String getEchoStatement(String toprint, String[] bits, ISQLCommand cmd, ScriptRunnerContext ctx, String prompt) {
        return getEchoStatement(toprint, bits, cmd, ctx, prompt, false);
    }

    /**
     * In classic stdin mode the prompt is written twice before the first line's text. Each later
     * line adds only its label, and no newlines are added. Otherwise every line is written, the
     * first after the prompt and the rest after a label.
     */
    private static String getEchoStatement(String toprint, String[] bits, ISQLCommand cmd, ScriptRunnerContext ctx, String prompt, boolean greaterThan) {
        StringBuilder echoString = new StringBuilder(toprint);

        if (isStdIn(ctx) && isClassicCompatibilityMode(ctx)) {
            // Just print out the prompt on the first line contained.
            echoString.append(prompt);
            int x = 1;
            for (String bit : bits) {
                // Only the first line's text is appended.
                if (x == 1) {
                    echoString.append(prompt).append(bit);
                } else {
                    echoString.append(getIndex(x, greaterThan));
                }
                x++;
            }
        } else { // add line ids to each line of statement
            int x = 1;
            for (String bit : bits) {
                if (x == 1) {
                    echoString.append(prompt).append(bit);
                } else {
                    echoString.append(getIndex(x, greaterThan)).append(bit);
                }
                if (x < bits.length) { // if more so append \n, if not keep them together in case of no terminator added
                    echoString.append("\n");
                }
                x++;
            }
        }
        // Outside classic stdin mode the echo is made to end with a newline, adding one only if it
        // is missing.
        if (!(isStdIn(ctx) && isClassicCompatibilityMode(ctx))) {
            if (echoString.length() == 0 || (echoString.charAt(echoString.length() - 1) != '\n')) {
                echoString.append("\n");
            }
        }
        // For an incomplete command whose source spans at least as many lines as were echoed, the
        // next line's label is added. Example: two echoed lines give "  3", or "  >" for
        // G_C_SQLPLUS commands.
        if (!cmd.isComplete()) {
            if (cmd.getEndLine() - cmd.getStartLine() >= bits.length) {
                if (greaterThan) {
                    echoString.append("  >\n");
                } else {
                    echoString.append("  ").append(bits.length + 1).append("\n");
                }
            }
        }
        return echoString.toString();
    }

    /**
     * Labels are right-aligned to three columns and followed by PADDING spaces: 2 gives "  2  ",
     * 10 gives " 10  " and 100 gives "100  ". With greaterThan every label is "> ".
     */
    private static String getIndex(int lineNumber, boolean greaterThan) {
        if (greaterThan) {
            return "> ";
        } else {
            return getFiller(lineNumber) + lineNumber + getPad();
        }
    }

    /**
     * Counts the digits of lineNumber by turning it into a string. Three or more digits get no
     * filler, so wider numbers widen the label.
     */
    private static String getFiller(int lineNumber) {
        String padding = "";
        int numChars = (lineNumber + padding).length();
        if (numChars < 3) {
            if (numChars == 1) {
                return "  ";
            } else {
                return " ";
            }
        } else {
            return "";
        }
    }

    private static String getPad() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < PADDING; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * The first line uses the context prompt as returned, not the stripped prompt parameter. Later
     * lines get SQL>, or DOC> when the compatibility property equals 9.2.0 in any case.
     */
    private static String getEchoComments(String toprint, String[] bits, ISQLCommand cmd, ScriptRunnerContext ctx, String prompt) {
        StringBuilder echoString = new StringBuilder(toprint);
        if (bits.length > 0) {
            echoString.append(ctx.getPrompt()).append(bits[0]).append("\n");

            String docPrompt = "SQL>";
            if (ctx.getProperty("script.runner.set_sqlpluscompat") != null
                    && ctx.getProperty("script.runner.set_sqlpluscompat").toString().equalsIgnoreCase("9.2.0")) {
                docPrompt = "DOC>";
            }

            for (int i = 1; i < bits.length; i++) {
                echoString.append(docPrompt).append(bits[i]).append("\n");
            }
        }
        return echoString.toString();
    }

    private static String getEchoOtherStatements(String toprint, String[] bits, ISQLCommand cmd, ScriptRunnerContext ctx, String prompt, String sqlOrig) {
        StringBuilder echoString = new StringBuilder(toprint);
        // Only @ and EXIT commands read from classic stdin take the else branch. Any other
        // command, or any other mode, gets the prompt on every line.
        if ((!cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_AT) && !cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_EXIT))
                || !isClassicCompatibilityMode(ctx) || !isStdIn(ctx)) {
            // Prefix every line with the prompt.
            for (String bit : bits) {
                echoString.append(prompt).append(bit).append("\n");
            }

        } else {
            // @ and EXIT from classic stdin get the prompt twice.
            echoString.append(prompt).append(prompt).append(sqlOrig).append("\n");
        }
        return echoString.toString();
    }

    /**
     * On the command line at top level, the echo reaches the output stream only in classic stdin
     * mode, while a spool buffer found in the context receives it in either mode. Nested scripts
     * and runs outside the command line write straight to the output stream. Compound SET commands
     * go to echoCompoundSetCommands instead of using the prepared text.
     */
    private static void writeEcho(ScriptRunnerContext ctx, ISQLCommand cmd, String prompt, String toprint) throws IOException {
        if (ctx.isCommandLine()) {
            if (ctx.getTopLevel()) {
                if (isStdIn(ctx) && isClassicCompatibilityMode(ctx)) {
                    if (cmd.isSqlPlusSetCmd() && cmd.isSetCompoundCmd()) {
                        echoCompoundSetCommands(ctx, cmd, prompt);
                    } else {
                        ctx.getOutputStream().write(ctx.stringToByteArrayForScriptRunnerNonStatic(toprint));
                        ctx.getOutputStream().flush();
                    }
                }
                ctx.getOutputStream().flush();
                // The spool buffer is read from a context property and cast to
                // BufferedOutputStream; when it is absent nothing is spooled.
                BufferedOutputStream spool = (BufferedOutputStream) ctx.getProperty("Spool.out.buffer");
                if (spool != null) {
                    if (cmd.isSqlPlusSetCmd() && cmd.isSetCompoundCmd()) {
                        echoCompoundSetCommands(ctx, cmd, prompt);
                    } else {
                        spool.write(ctx.stringToByteArrayForScriptRunnerNonStatic(toprint));
                    }
                }
            } else {

                if (cmd.isSqlPlusSetCmd() && cmd.isSetCompoundCmd()) {
                    echoCompoundSetCommands(ctx, cmd, prompt);
                    return;
                }
                ctx.getOutputStream().write(ctx.stringToByteArrayForScriptRunnerNonStatic(toprint));
                ctx.getOutputStream().flush();
            }
        } else {
            if (cmd.isSqlPlusSetCmd() && cmd.isSetCompoundCmd()) {
                echoCompoundSetCommands(ctx, cmd, prompt);
            } else {
                ctx.getOutputStream().write(ctx.stringToByteArrayForScriptRunnerNonStatic(toprint));
                ctx.getOutputStream().flush();
            }
        }
    }

    /**
     * Writes the prompt, the redacted compound SET text, the terminator if the text doesn't
     * already end with it, then a newline. Example: set echo on with terminator ; gives set echo
     * on;. Nothing is written without compound text, and write failures are logged, not thrown.
     */
    private static void echoCompoundSetCommands(ScriptRunnerContext ctx, ISQLCommand cmd, String prompt) {
        try {
            if (cmd.getCompoundSetcmd() != null) {
                ctx.write(prompt);
                ctx.getOutputStream().write(ctx.stringToByteArrayForScriptRunnerNonStatic(redactEchoText(cmd.getCompoundSetcmd())));
                if (cmd.getStatementTerminator() != null && !cmd.getCompoundSetcmd().endsWith(cmd.getStatementTerminator())) {
                    ctx.write(cmd.getStatementTerminator());
                }
                ctx.write("\n");
                ctx.getOutputStream().flush();
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to echo compound SET command", e);
        }
    }

    /**
     * Applies both SqlRecognizer redaction calls, the second on the result of the first.
     */
    private static String redactEchoText(String text) {
        String redacted = SqlRecognizer.reductPwd(text);
        redacted = SqlRecognizer.reductBTPwd(redacted);
        return redacted;
    }

    // this function determines if we are in the StdIn Mode
    private static boolean isStdIn(ScriptRunnerContext ctx) {
        // Both flags are parsed from their toString form, so a Boolean or a string such as "true"
        // both count. A true execute-file flag overrides stdin input.
        if (ctx != null && ctx.getProperty("script.runner.sqlcl.stdin.input") != null
                && Boolean.parseBoolean(ctx.getProperty("script.runner.sqlcl.stdin.input").toString())) {
            if (ctx.getProperty("script.runner.sqlcl.execute.file") != null
                    && Boolean.parseBoolean(ctx.getProperty("script.runner.sqlcl.execute.file").toString())) {
                // executing a script file
                return false;
            }
            return true;
        }
        return false;
    }

    // this function determines if we are in the CLASSIC
    // compatibility mode or not.
    private static boolean isClassicCompatibilityMode(ScriptRunnerContext ctx) {
        // The flag is parsed through toString and Boolean.parseBoolean, so a Boolean or the string
        // "true" in any case enables classic mode.
        if (ctx != null && ctx.getProperty("classicmode") != null
                && Boolean.parseBoolean(ctx.getProperty("classicmode").toString())) {
            return true;
        }
        return false;

    }
}
