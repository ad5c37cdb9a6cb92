/*
 * Handles the DDL command, which prints or saves the DDL of a named database object through
 * DbmsMetadataDDLGenerator. handleEvent first checks that the connection is usable and records the
 * context. It then parses the SQL against a four-parameter grammar (object, object type, SAVE,
 * file name), adjusts the object type and the SAVE position, and hands object, type and file name
 * to processDDL. Problems are written to the context output, and every return in handleEvent
 * returns true. writeToCtx writes through the recorded context, so setContext has to run before
 * it.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.ddl.DbmsMetadataDDLGenerator;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class DDLCommand extends CommandListener implements IHelp, Connected {
    protected static final String CMD = "ddl";
    protected static final SQLCommand.StmtSubType s_cmdStmtSubType = SQLCommand.StmtSubType.G_S_DDL;

    /**
     * Four optional string parameters, in the positional order of the command: object, object
     * type, SAVE keyword, file name.
     */
    private final Type _typeCommand =
        Factory.type(TypeId.DDL)
                .name("DDL")
                .add(
                        Factory.parameter(TypeId.OBJECT)
                                .name("object")
                                .dataType(String.class)
                                .build())
                .add(
                        Factory.parameter(TypeId.OBJECT_TYPE)
                                .name("objectType")
                                .dataType(String.class)
                                .build())
                .add(
                        Factory.parameter(TypeId.SAVE)
                                .name("save")
                                .dataType(String.class)
                                .build())
                .add(
                        Factory.parameter(TypeId.FILENAME)
                                .name("filename")
                                .dataType(String.class)
                                .build())
                .build();

    /**
     * Null until handleEvent has seen a valid connection; writeToCtx without a writer needs it to
     * be set.
     */
    private ScriptRunnerContext _ctx = null;

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        DbmsMetadataDDLGenerator ddlGen = new DbmsMetadataDDLGenerator(conn, ctx);

        try {
            // isValid waits up to 10 seconds; a null or dead connection is reported and the
            // command still counts as handled.
            if (conn == null || !conn.isValid(10)) {
                ctx.write(Messages.getString("DDLCommand.71"));
                return true;
            }
            // Set only after the connection check, which the parse-error path at the end relies on
            // through writeToCtx.
            setContext(ctx);
        } catch (SQLException e) {
            ctx.write(Messages.getString("DDLCommand.72"));
            return true;
        }

        Type cType = _typeCommand;
        
        Parser parser = new Parser(cType, ctx.getEnvironment());
        // Each parse error is written to the context with its own newline; a failed parse leaves
        // the Optional empty.
        Optional<ParsedCommand> parsedCommand = parser.parse(cmd.getSql(), error -> ctx.write(error + "\n"));
        boolean correctlyParsed = parsedCommand.isPresent();
        if (correctlyParsed) {
            ParsedCommand command = parsedCommand.get();
            
            int keywords = command.getCommand().split(" ").length;

            String object = (String) command.getParameterValue(TypeId.OBJECT);
            String objectType = (String) command.getParameterValue(TypeId.OBJECT_TYPE);

            // An object type given as PACKAGE_BODY, in any case, is passed on as "package body".
            if (objectType != null && objectType.equalsIgnoreCase("package_body")) {
                objectType = "package body";
            }

            String save = (String) command.getParameterValue(TypeId.SAVE);
            String filename = (String) command.getParameterValue(TypeId.FILENAME);

            // When SAVE was given in place of the object type, shift the values into place.
            if (object != null) {
                // For "DDL emp SAVE emp.sql" the parser yields objectType "SAVE" and save
                // "emp.sql"; after the shift, filename is "emp.sql", save is "SAVE" and objectType
                // is null.
                if (objectType != null && objectType.equalsIgnoreCase("SAVE")) {
                    filename = save;
                    save = objectType;
                    objectType = null;
                }

                // "DDL emp SAVE" alone leaves filename null after the shift, so only the message
                // is written and no DDL is generated.
                if (save != null && filename == null) {
                    ctx.write("No file name specified for SAVE option.\n");
                } else {
                    // A null filename here means no SAVE was given.
                    ddlGen.processDDL(object, objectType, filename, false);
                }
                return true;
            }

        }
        // Reached when parsing fails or no object name was given.
        writeToCtx(MessageFormat.format(Messages.getString("DDL_PARSE_ERROR"), new Object[] {}));
        return true;
    }

    protected void setContext(ScriptRunnerContext ctx) {
        _ctx = ctx;
    }

    /**
     * With no writer, the message goes to the context and any IOException is swallowed.
     */
    protected void writeToCtx(String message) {
        try {
            writeToCtx(message, null);
        } catch (IOException e) {
        }
    }

    /**
     * A null message writes nothing; otherwise the message goes to bw when one is given, and to
     * the recorded context when it is not.
     */
    protected void writeToCtx(String message, BufferedWriter bw) throws IOException {
        if (message != null && bw == null) {
            _ctx.write(message);
            _ctx.write("\n");
        }
        if (message != null && bw != null) {
            bw.write(message);
            bw.newLine();
        }
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public String getCommand() {
        return "DDL";
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String str) {
        HelpPages pages = createHelpPages(ctx, _typeCommand);
        return pages.get(str);
    }

    private HelpPages createHelpPages(ScriptRunnerContext ctx, Type command) {
        // The linesize property is read from its string form; a missing property or non-numeric
        // text throws before any help is built.
        int lineSize = Integer.parseInt(ctx.getProperty("linesize").toString());
        return new HelpPagesBuilder(ctx.getEnvironment())
            .lineSize(lineSize)
            .enableColorCode(ctx.isCommandLine())
            .addHelpContainer(
                new HelpBundleBuilder("oracle.dbtools.raptor.newscriptrunner.commands.help.DDLHelp").build())
            .addPages(new CommandPageAssemblers(command))
            .build();
    }
    
    @Override
    public boolean isSqlPlus() {
        return false;
    }

    @Override
    public String getDescription() {
        return Messages.getString("DDL_DESCRIPTION");
    }

    @Override
    public boolean needsConnection() {
        // The command needs a connection, and handleEvent checks it again.
        return true;
    }

    /**
     * Ids for the command and its four parameters, used to build the grammar and to read the
     * parsed values.
     */
    public enum TypeId implements Id {
        DDL, // DDL
        OBJECT,
        OBJECT_TYPE,
        SAVE, // SAVE
        FILENAME,
    }

}
