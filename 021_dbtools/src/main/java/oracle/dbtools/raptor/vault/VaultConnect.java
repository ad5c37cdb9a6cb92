package oracle.dbtools.raptor.vault;

import java.sql.Connection;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;

/**
 * Offers {@code CONNECT <vault path>} to the VAULT command ahead of the regular connect, which
 * cannot open a vault path. It is registered for the CONNECT statement type; the VAULT command
 * itself only sees statements that start with VAULT. When the vault is not configured or holds no
 * such path, the statement is left to the regular connect.
 */
@Restricted(level = Restricted.Level.R4)
public class VaultConnect extends CommandListener {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Returning false leaves every other statement to the other listeners.
        if (!matches("connect", cmd.getSql())) { //$NON-NLS-1$
            return false;
        }
        // The registered VAULT command is used when there is one; otherwise a new one.
        VaultCmd vault = CommandRegistry.getListener(VaultCmd.class);
        if (vault == null) {
            vault = new VaultCmd();
        }
        // Parses the fixed text "vault", not the statement, to get a VAULT command. The empty
        // handler drops any parse errors.
        Optional<ParsedCommand> parsed = new Parser(VaultType.commandType(), ctx.getEnvironment()).parse("vault", e -> { //$NON-NLS-1$
        });
        // True only when both the parse and the VAULT command succeed; anything else falls back to
        // the regular connect.
        return parsed.isPresent() && vault.handleEvent(conn, ctx, cmd, parsed.get());
    }
}
