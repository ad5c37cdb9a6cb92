/*
 * Parses SET XQUERY option/value pairs and stores each accepted value as a context property under
 * one of the four xquery keys. handleEvent tokenizes the command and walks the tokens after the
 * first two in pairs, handing each pair to handleProperty, which validates and stores it and
 * returns a Handling outcome. The first outcome other than OK stops the walk, and the final
 * outcome picks the message written; pairs stored before the failure stay set. unQuote strips
 * quoting from the free-text BASEURI and CONTEXT values.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

@Restricted(level=Restricted.Level.R4)
public class SetXQuery extends CommandListener {

    public static final String XQUERY_BASEURI = "xquery.baseuri";
    public static final String XQUERY_ORDERING = "xquery.ordering";
    public static final String XQUERY_NODE = "xquery.node";
    public static final String XQUERY_CONTEXT = "xquery.context";

    /**
     * Usage text printed when no options are given or a value is missing or not allowed.
     */
    public static final String help = "Usage: SET XQUERY {BASEURI text | CONTEXT text |\n" + " NODE {BYVALUE | BYREFERENCE | DEFAULT} |\n" + " ORDERING {UNORDERED | ORDERED | DEFAULT}}\n";

    /**
     * Outcome of parsing one option; the last outcome seen drives the message and the return value
     * of handleEvent.
     */
    private enum Handling {
        OK,
        NOOPTIONS,
        BADOPTION,
        BADVALUE
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        boolean retVal = false;
        // The whitespace-free check is a fast reject; the token check below confirms the first two
        // tokens themselves join to "setxquery".
        if (!cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("setxquery")) {
            return false;
        }

        String[] parts = ScriptParser.getTokens(cmd.getSql().trim());

        Handling handle = Handling.NOOPTIONS;
        // nothing to handle, pass it back
        if (parts.length < 2) {
            return false;
        }
        if (parts.length >= 2 && !(parts[0] + parts[1]).trim().toLowerCase().equals("setxquery")) {
            return false;
        }

        String current = "";

        // With any option token present the default becomes BADOPTION, and tokens are consumed two
        // at a time, e.g. "set xquery node byvalue ordering" stores NODE, then finds "ordering"
        // last and handles it with a null value, giving BADVALUE.
        if (parts.length > 2) {
            handle = Handling.BADOPTION;
            for (int i = 2; i < parts.length; i++) {
                if ((i + 1) >= parts.length) {
                    if (i != parts.length) {
                        current = parts[i];
                        handle = handleProperty(ctx, current, null);
                    }
                    break;
                }
                current = parts[i];
                // The pre-increment consumes the value token, so together with the loop's
                // increment each pass advances by two.
                String value = parts[++i];
                handle = handleProperty(ctx, current, value);
                if (handle != Handling.OK) {
                    break;
                }
            }
        }
        // NOOPTIONS has no break, so the message is followed by the usage text of the BADVALUE
        // case.
        switch (handle) {
            case NOOPTIONS:// no options set just returns options
                ctx.write(Messages.getString("SetXQuery.1"));
            case BADVALUE:
                retVal = true;
                ctx.write(help);
                break;
            case BADOPTION:
                retVal = true;
                // current holds the last option name examined, which is the one that failed.
                ctx.write(MessageFormat.format(Messages.getString("SETUNKNOWNOPTION"), current));
                break;
            case OK:
                retVal = true;
            // OK writes nothing; the property has already been stored.
            default:    
        }
        return retVal;
    }

    private Handling handleProperty(ScriptRunnerContext ctx, String property, String value) {
        // BADVALUE is the default so a known NODE or ORDERING option with a disallowed value falls
        // through to it; only an unrecognized name becomes BADOPTION.
        Handling result = Handling.BADVALUE; //anything else does not return set unknown option
        String lowerValue = (value != null) ? value.toLowerCase() : "";
        property = property.toLowerCase();
        if ("baseuri".equals(property)) { //string
            ctx.putProperty(XQUERY_BASEURI, unQuote(value));
            result = Handling.OK;
        }
        else if ("context".equals(property)) { //quoted string
            ctx.putProperty(XQUERY_CONTEXT, unQuote(value));
            result = Handling.OK;
        }
        else if ("node".equals(property)) {
            if ("byvalue".equals(lowerValue) || "byreference".equals(lowerValue) || "default".equals(lowerValue)) {
                // The accepted value is stored uppercased, e.g. "ByValue" becomes "BYVALUE".
                ctx.putProperty(XQUERY_NODE, value.toUpperCase());
                result = Handling.OK;
            }
        }
        else if ("ordering".equals(property)) {
            if ("unordered".equals(lowerValue) || "ordered".equals(lowerValue) || "default".equals(lowerValue)) {
                ctx.putProperty(XQUERY_ORDERING, value.toUpperCase());
                result = Handling.OK;
            }
        }
        else {
            result = Handling.BADOPTION;
        }
        // A recognized option with no value is downgraded from OK to BADVALUE.
        return (result == Handling.OK && value == null) ? Handling.BADVALUE : result;
    }

    /**
     * Removes a leading single or double quote, then deletes the matching closing quote and one of
     * each doubled pair, e.g. 'a''b' becomes a'b; unquoted text is returned unchanged and null or
     * empty gives "".
     */
    private String unQuote(String quoted) {
        StringBuilder sb;
        if (quoted != null && quoted.length() != 0) {
            sb = new StringBuilder(quoted);
            char firstChar = sb.charAt(0);
            if (firstChar == '\'' || firstChar == '"') {
                sb.deleteCharAt(0);
                for (int i = 0; i < sb.length(); i++) {
                    if (sb.charAt(i) == firstChar && ((i == sb.length() - 1) || (sb.charAt(i + 1) == firstChar))) {
                        sb.deleteCharAt(i);
                    }
                }
            }
        } else {
            sb = new StringBuilder();
        }
        return sb.toString();
    }
}
