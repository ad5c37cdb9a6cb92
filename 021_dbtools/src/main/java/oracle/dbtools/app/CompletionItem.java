/*
 * Holds one completion suggestion as its text and the kind of object it stands for. lspCode maps
 * that kind to an LSP CompletionItemKind number, and toJson emits only the label and that number.
 */
package oracle.dbtools.app;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * An entry displayed in a code completion list.
 */
public class CompletionItem implements Jsonable {

    public String entry;
    public Type type;

    /**
     * Kind of object a completion entry stands for.
     */
    public enum Type {
        TABLE,
        VIEW,
        COLUMN,
        USER,
        KEYWORD,
        TURLNET,
        SYNONYM,
        SEQUENCE,
        PROCEDURE,
        FUNCTION,
        PACKAGE,
        PACKAGE_BODY,
        INDEX,
        OTHER_DB_OBJECT,
        CONDITION,
        ARGUMENT,
        PARTIALLY_RECOGNIZED_SYNTAX,
        JAVA_PACKAGE,
        JAVA_CLASS,
        JAVA_METHOD,
        JAVA_VARIABLE,
        SNIPPET,
        FILE,
        OPTION,
        PARAMETER,
        STRING,
        BOOLEAN,
        UNKNOWN
    }

    /**
     * The one-argument form uses UNKNOWN, which lspCode reports as 1 (Text).
     */
    public CompletionItem(String e, Type t) {
        entry = e;
        type = t;
    }

    public CompletionItem(String e) {
        this(e, Type.UNKNOWN);
    }

    @Override
    public String toString() {
        return entry + " " + type;
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof CompletionItem)) {
            return false;
        }
        CompletionItem cmp = (CompletionItem) obj;

        // Two items are equal when their entries are equal and their types are equal, with two
        // null types counting as equal.
        if (!cmp.entry.equals(entry)) {
            return false;
        }
        if (cmp.type == null && type != null) {
            return false;
        }
        if (cmp.type != null && type == null) {
            return false;
        }
        if (cmp.type != null && !cmp.type.equals(type)) {
            return false;
        }

        return true;
    }

    /**
     * Constants (CompletionItemKind) taken from LSP
     * In use: 1 = Text, 2 = Method, 3 = Function, 5 = Field, 6 = Variable, 9 = Module, 14 = Keyword, 15 = Snippet, 19 = Folder
     */
    public int lspCode() {

        // Any kind without its own case, such as TURLNET, ARGUMENT, FILE, STRING or UNKNOWN, falls
        // to default and is reported as Text. Placing default beside USER and SYNONYM does not
        // change which cases match.
        switch (type) {
        case USER:
        case SYNONYM:
        default:
            return 1; // Text

        case TABLE:
        case VIEW:
        case INDEX:
        case OTHER_DB_OBJECT:
        case JAVA_VARIABLE:
            return 6; // Variable
        case JAVA_PACKAGE:
            // 19 is Folder in the listed constants.
            return 19;
        case PACKAGE_BODY:
        case PACKAGE:
            return 9; // Module
        case JAVA_METHOD:
            return 2; // Method
        case JAVA_CLASS:
        case PROCEDURE:
        case FUNCTION:
            return 3; // Function
        case COLUMN:
            return 5; // Field
        case KEYWORD:
            return 14; // Keyword
        case CONDITION:
        case SNIPPET:
            return 15; // Snippet
        }
    }

    /**
     * Prints the minimum attributes of the completion item.
     * The JSON is built by hand.
     */
    public String toJson() {

        final StringBuffer json = new StringBuffer("{");
        // The entry passes through Util.sugarcoatText before it is placed between quotes; kind is
        // written as a bare number, giving for a TABLE the shape {"label":"…","kind":6}.
        json.append("\"label\":\"").append(Util.sugarcoatText(entry)).append("\"");
        json.append(",\"kind\":").append(lspCode());
        json.append("}");

        return json.toString();
    }
}
