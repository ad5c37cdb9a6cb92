/*
 * Static helpers that the scheduler exporters use to turn dictionary values into SQL text. Nested
 * JDBC arrays are first unpacked by handleArray into a tree of maps keyed typeSchema, typeName and
 * value. formatArraysToSql later reads those same keys to write the tree back out as nested
 * constructor calls. computeAnydataConversion maps a typed value map to a conversion procedure
 * name plus a literal, and it relies on the array and list helpers for object and collection
 * codes. The rest build the quoted object name and the enable and disable statements.
 */
package oracle.dbtools.extension.project.commands.export.scheduler.utils;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.arbori.util.Pair;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Substitutions;
import oracle.dbtools.parser.Token;

public class SchedulerExportUtils {

    /**
     * Records a replacement for each QUOTED_STRING token over its begin/end span, made of the
     * token content wrapped in single quotes. Text outside those tokens is not touched. All spans
     * are recorded first and then applied together by transformInput.
     */
    public static String sanitize(String input) {
        List<LexerToken> src = Lexer.parse(input);
        Substitutions s = new Substitutions(input);
        for(LexerToken t : src) {
            if(t.type == Token.QUOTED_STRING) {
                s.put(t.begin, t.end, "'" + t.content + "'");
            }
        }
        return s.transformInput();
    }

    /**
     * parent must already hold a List under "value", and every element is appended to it. Null
     * elements are skipped. A nested Array becomes a child map with its own empty list, filled by
     * a recursive call. A Struct becomes a map whose value is its attribute list, and any other
     * element is added as is.
     */
    public static void handleArray(Array array, Map<String, Object> parent) throws SQLException {
        List<Object> parentValues = (List<Object>) parent.get("value");
        Object[] elements = (Object[]) array.getArray();
        for(Object element : elements) {
            if(element == null) {
                continue;
            }
            if(element instanceof Array) {
                Map<String, Object> child = new HashMap<>();
                // Schema and type come from splitting the outer array's base type name on dots.
                // HR.NUM_LIST gives HR and NUM_LIST, and a name without a dot throws
                // ArrayIndexOutOfBoundsException.
                child.put("typeSchema", array.getBaseTypeName().split("\\.")[0]);
                child.put("typeName", array.getBaseTypeName().split("\\.")[1]);
                child.put("value", new ArrayList<>());
                parentValues.add(child);
                handleArray((Array) element, child);
            } else if(element instanceof Struct) {
                Struct struct = (Struct)element;
                Map<String, Object> obj = new HashMap<>();
                obj.put("typeSchema", array.getBaseTypeName().split("\\.")[0]);
                obj.put("typeName", array.getBaseTypeName().split("\\.")[1]);
                obj.put("value", Arrays.asList(struct.getAttributes()));
                parentValues.add(obj);
            } else {
                parentValues.add(element);
            }
        }
    }

    /**
     * A List becomes fullTypeName(...) with its children joined by ", ". A map child switches to
     * its own typeSchema and typeName, while list and scalar children keep the current ones.
     * Strings are single-quoted, null becomes NULL, and anything else goes through String.valueOf.
     * For example, schema HR, type T and node [1, "a"] give HR.T(1, 'a').
     */
    public static String formatArraysToSql(String typeSchema, String typeName, Object node) {
        if (node == null) {
            return "NULL";
        }

        String fullTypeName = typeSchema + "." + typeName;

        if (node instanceof List<?> children) {
            String inner = children.stream()
                    .map(child -> {
                        if (child instanceof Map) {
                            Map<?, ?> map = (Map<?, ?>) child;
                            String childSchema = (String) map.get("typeSchema");
                            String childName = (String) map.get("typeName");
                            Object childValue = map.get("value");
                            return formatArraysToSql(childSchema, childName, childValue);
                        } else if (child instanceof List) {
                            return formatArraysToSql(typeSchema, typeName, child);
                        } else {
                            return formatArraysToSql(typeSchema, typeName, child);
                        }
                    })
                    .collect(Collectors.joining(", "));
            return fullTypeName + "(" + inner + ")";
        }

        if (node instanceof String) {
            return "'" + node + "'";
        }

        return String.valueOf(node);
    }

    /**
     * Expects text shaped like a list's toString. For example, "[1, abc]" becomes (1, 'abc'): the
     * first and last characters are dropped, the items are split on commas with any surrounding
     * spaces, and only all-digit items stay unquoted, so -5 or 1.5 get quoted. Input shorter than
     * two characters makes substring throw.
     */
    public static String toSqlLiteral(String input) {
        // Удаляем внешние скобки массива ("[...]")
        String innerArray1 = input.substring(1, input.length() - 1).trim();

        // Если массив пустой, возвращаем пустой SQL-литерал
        if (innerArray1.isEmpty()) {
            return "()";
        }

        // Разделяем элементы массива по запятым
        String[] parts = innerArray1.split("\\s*,\\s*");

        // Преобразуем элементы в строки с правильными кавычками
        String result = Arrays.stream(parts)
                .map(item -> item.matches("\\d+") ? item : "'" + item + "'")
                .collect(Collectors.joining(", "));

        return "(" + result + ")";
    }

    /**
     * Returns one statement ending in a newline, meant to sit inside a BEGIN ... END block as the
     * group exporter places it.
     */
    public static String enableObject(String effectiveObjectName) {
        return "dbms_scheduler.enable('" + effectiveObjectName + "');\n";
    }

    public static String disableObject(String effectiveObjectName) {
        return "dbms_scheduler.disable('" + effectiveObjectName + "');\n";
    }

    /**
     * Names are wrapped in double quotes as given, so their case is kept. Owner HR and name g1
     * give "HR"."g1", or just "g1" without emitSchema.
     */
    public static String getEffectiveObjectName(boolean emitSchema, String objectName, String objectOwner) {
        return emitSchema ? "\"" + objectOwner + "\".\"" + objectName + "\"" :  "\"" + objectName + "\"";
    }

    /**
     * The "type" entry's text is parsed as an int, and a non-numeric value throws
     * NumberFormatException. That int selects the procedure name. The returned pair holds the name
     * and the value rendered as SQL text. Codes not listed fall to convertVarchar2 with the value
     * unchanged.
     */
    public static Pair<String, String> computeAnydataConversion(Map<?, ?> anyDataValue) {
        int anyDataTypeCode = Integer.parseInt(anyDataValue.get("type").toString());
        String correctProcedure;
        Object value = anyDataValue.get("value");
        switch (anyDataTypeCode) {
            case 1 -> {
                correctProcedure = "convertVarchar";
                if(value != null) {
                    value = "'" + value.toString().replace("'", "''") + "'";
                }   else {
                    value = "''";
                }
            }
            // The value is passed through as is, so 42 stays 42.
            case 2 -> {
                correctProcedure = "convertNumber";
            }
            case 12 -> {
                correctProcedure = "convertDate";
                value = "TO_DATE('" + value + "', 'YYYY-MM-DD HH24:MI:SS')";
            }
            case 187 -> {
                correctProcedure = "convertTimestamp";
                value = "TIMESTAMP '" + value + "'";
            }
            case 95 -> {
                correctProcedure = "convertRaw";
                if(value != null) {
                    value = "HEXTORAW('" + value + "')";
                }   else {
                    value = "HEXTORAW('')";
                }
            }
            case 286 -> {
                correctProcedure = "convertNChar";
                value = "N'" + String.valueOf(value).replace("'", "''") + "'";
            }
            case 96 -> {
                correctProcedure = "convertChar";
                if(value != null) {
                    value = "'" + value.toString().replace("'", "''") + "'";
                } else {
                    value = "''";
                }
            }
            case 104 -> {
                correctProcedure = "convertURowid";
                if(value != null) {
                    value = "CHARTOROWID('" + value + "')";
                } else {
                    value = "CHARTOROWID('')";
                }
            }
            case 2002 -> {
                correctProcedure = "convertObject";
                // The value is expected in list-text form. [1, x] with typeSchema HR and typeName
                // T gives HR.T(1, 'x'). Without typeName only the parenthesised list remains, and
                // without typeSchema the type name has no prefix.
                value = toSqlLiteral(String.valueOf(value));
                if(anyDataValue.get("typeName") != null) {
                    if(anyDataValue.get("typeSchema") != null) {
                        value = anyDataValue.get("typeSchema") + "." + anyDataValue.get("typeName") + value;
                    } else {
                        value = "" + anyDataValue.get("typeName") + value;
                    }
                }
            }
            case 2003 -> {
                correctProcedure = "convertCollection";
                String typeSchema = (String) anyDataValue.get("typeSchema");
                String typeName = (String) anyDataValue.get("typeName");
                // Reads the same map keys that handleArray writes, so a tree built there renders
                // as nested constructor calls.
                value = formatArraysToSql(typeSchema, typeName, value);
            }
            case 189 -> {
                correctProcedure = "convertIntervalYM";
                value = "INTERVAL '" + value + "' YEAR TO MONTH";
            }
            case 190 -> {
                correctProcedure = "convertIntervalDS";
                value = "INTERVAL '" + value + "' DAY TO SECOND";
            }
            case 114 -> {
                correctProcedure = "convertBfile";
                if(value != null) {
                    // A non-null value is appended directly after BFILENAME, so it must already
                    // carry its own parentheses and arguments. Null gives an empty two-argument
                    // call.
                    value = "BFILENAME" + value;
                } else {
                    value = "BFILENAME('','')";
                }
            }
            default -> {
                correctProcedure = "convertVarchar2";
            }
        }
        // String.valueOf turns a value that is still null into the text null.
        return Pair.pair(correctProcedure, String.valueOf(value));
    }
}
