// Stand-in for the database's DBMS_METADATA package: GET_SXML and GET_DDL of tables, views, indexes and
// sequences computed from H2's INFORMATION_SCHEMA, the SXML-to-DDL conversion, DBMS_METADATA_DIFF's ALTER
// statements between two SXML documents, and the lb action log's sequence trigger and logging block.
package oracle.jdbc.driver;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class DbmsMetadata {

    private DbmsMetadata() {
    }

    static void install(Statement st) throws SQLException {
        st.execute("CREATE SCHEMA IF NOT EXISTS DBMS_METADATA");
        for (String f : new String[] { "GET_DDL getDdl", "GET_SXML getSxml", "TO_DDL toDdl", "ALTER_DDL alterDdl" }) {
            String[] p = f.split(" ");
            st.execute("CREATE ALIAS IF NOT EXISTS DBMS_METADATA." + p[0] + " FOR 'oracle.jdbc.driver.DbmsMetadata." + p[1] + "'");
        }
    }

    /** The PL/SQL of the lb queries that wrap DBMS_METADATA.CONVERT in a WITH function. */
    private static final Pattern CONVERT = Pattern.compile("(?is)\\s*with\\s+function\\s+to_ddl\\s*\\(.*\\bdbms_metadata\\.convert\\b.*"
            + "\\bend\\s*;\\s*select\\s+to_ddl\\s*\\(([?,\\s]*)\\)\\s+from\\s+dual\\s*");

    /** The PL/SQL of the lb and project queries that compare two documents with DBMS_METADATA_DIFF in a WITH function. */
    private static final Pattern ALTER = Pattern.compile("(?is)\\s*with\\s+function\\s+alter_ddl\\s*\\(.*\\bdbms_metadata_diff\\.openc\\b.*"
            + "\\bend\\s*;\\s*select\\s+alter_ddl\\s*\\(([?,\\s]*)\\)\\s+from\\s+dual\\s*");

    /** The lb action log's trigger numbering the rows of one change. */
    private static final Pattern LOG_TRIGGER = Pattern.compile("(?is)(?:\\s*--[^\\n]*\\n)*\\s*CREATE\\s+OR\\s+REPLACE\\s+TRIGGER\\s+(\\S+_ACTIONS_TRG)"
            + "\\s+BEFORE\\s+INSERT\\s+ON\\s+(\\S+_ACTIONS)\\s+FOR\\s+EACH\\s+ROW\\s+DECLARE\\s+new_seq\\s+NUMBER\\s*;.*");

    /** The lb statements on DBMS_METADATA and the action log that H2 can't read, as what it can. */
    static String rewrite(String sql) {
        Matcher m = CONVERT.matcher(sql);
        if (m.matches()) {
            return "SELECT DBMS_METADATA.TO_DDL(" + m.group(1).trim() + ") FROM DUAL";
        }
        m = ALTER.matcher(sql);
        if (m.matches()) {
            return "SELECT DBMS_METADATA.ALTER_DDL(" + m.group(1).trim() + ") FROM DUAL";
        }
        m = LOG_TRIGGER.matcher(sql);
        if (m.matches()) {
            return "CREATE TRIGGER IF NOT EXISTS " + m.group(1) + " BEFORE INSERT ON " + m.group(2)
                    + " FOR EACH ROW CALL '" + ActionSequence.class.getName() + "'";
        }
        return sql;
    }

    /** Numbers the action log's rows per id, author and filename from 0 (the trigger's PL/SQL body). */
    public static final class ActionSequence implements org.h2.api.Trigger {
        private String table;
        private final int[] at = new int[4];

        @Override
        public void init(Connection conn, String schema, String trigger, String table, boolean before, int type) throws SQLException {
            this.table = "\"" + schema + "\".\"" + table + "\"";
            try (PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, ORDINAL_POSITION FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
                ps.setString(1, schema);
                ps.setString(2, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int i = List.of("ID", "AUTHOR", "FILENAME", "SEQUENCE").indexOf(rs.getString(1));
                        if (i >= 0) {
                            at[i] = rs.getInt(2) - 1;
                        }
                    }
                }
            }
        }

        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
            try (PreparedStatement ps = conn.prepareStatement("SELECT NVL(MAX(SEQUENCE + 1), 0) FROM " + table
                    + " WHERE ID = ? AND AUTHOR = ? AND FILENAME = ?")) {
                for (int i = 0; i < 3; i++) {
                    ps.setObject(i + 1, newRow[at[i]]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    newRow[at[3]] = rs.getBigDecimal(1);
                }
            }
        }
    }

    private static final Pattern LOG_BLOCK = Pattern.compile("(?s)\\s*-- Logging [^\\n]* actions to \\S+\\s+DECLARE\\s.*"
            + "insertlog varchar2\\(2000\\) := 'insert into (\\S+) \\(([^)]*)\\) values.*");
    private static final Pattern LOG_VAR = Pattern.compile("\\n (\\w+) \\w+(?:\\(\\d+\\))? := (null|'((?:[^']|'')*)');");
    private static final Pattern LOG_TEXT = Pattern.compile("\\n\\s*(?:raw)?(action|sxml|Action|Sxml) := (?:utl_raw\\.cast_to_varchar2\\(utl_encode\\.base64_decode"
            + "\\(utl_raw\\.cast_to_raw\\(q'\\{([^}]*)\\}'\\)\\)\\)|'([A-Za-z0-9+/=]*)');");

    /**
     * The lb action log's logging block (variables, then the action and SXML decoded from Base64 and
     * inserted with EXECUTE IMMEDIATE) served as the one INSERT it makes; false when the text is not that block.
     */
    static boolean logAction(Connection conn, String sql) throws SQLException {
        Matcher b = LOG_BLOCK.matcher(sql);
        if (!b.matches()) {
            return false;
        }
        Map<String, String> vars = new LinkedHashMap<>();
        Matcher v = LOG_VAR.matcher(sql);
        while (v.find()) {
            vars.put(v.group(1).toLowerCase(Locale.ROOT), v.group(3) == null ? null : v.group(3).replace("''", "'"));
        }
        StringBuilder action = new StringBuilder();
        StringBuilder sxml = new StringBuilder();
        Matcher t = LOG_TEXT.matcher(sql);
        while (t.find()) {
            String coded = t.group(2) != null ? t.group(2) : t.group(3);
            (t.group(1).equalsIgnoreCase("action") ? action : sxml)
                    .append(new String(Base64.getDecoder().decode(coded), StandardCharsets.UTF_8));
        }
        vars.put("action", action.toString());
        vars.put("sxml", sxml.toString());
        vars.put("sql", action.toString());
        vars.put("deployment_id", vars.get("dep"));
        vars.put("sequence", "0"); // H2 checks NOT NULL before the trigger numbers the row
        String[] cols = (b.group(2) + ", sequence").split("\\s*,\\s*");
        StringBuilder q = new StringBuilder("INSERT INTO ").append(b.group(1)).append(" (").append(String.join(", ", cols)).append(") VALUES (");
        for (int i = 0; i < cols.length; i++) {
            q.append(i == 0 ? "?" : ", ?");
        }
        try (PreparedStatement ps = conn.prepareStatement(q.append(')').toString())) {
            for (int i = 0; i < cols.length; i++) {
                ps.setString(i + 1, vars.get(cols[i].trim().toLowerCase(Locale.ROOT)));
            }
            ps.executeUpdate();
        }
        return true;
    }

    public static String getDdl(Connection conn, String type, String name) throws SQLException {
        return getDdl(conn, type, name, null);
    }

    public static String getDdl(Connection conn, String type, String name, String schema) throws SQLException {
        if ("REF_CONSTRAINT".equalsIgnoreCase(type)) {
            // a foreign key as ALTER TABLE ... ADD, from its table's SXML
            String owner = schema != null ? schema : conn.getSchema();
            for (String[] t : rows(conn, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = ?"
                    + " AND CONSTRAINT_NAME = ? AND CONSTRAINT_TYPE = 'FOREIGN KEY'", owner, name)) {
                Element rel = child(parse(getSxml(conn, "TABLE", t[0], owner)), "RELATIONAL_TABLE");
                for (Element c : children(child(rel, "FOREIGN_KEY_CONSTRAINT_LIST"), "FOREIGN_KEY_CONSTRAINT_LIST_ITEM")) {
                    if (name.equals(text(c, "NAME"))) {
                        boolean emitSchema = flag(conn, "EMIT_SCHEMA");
                        String d = "ALTER TABLE " + qualified(emitSchema, owner, t[0]) + " ADD " + constraint("FOREIGN_KEY", c, emitSchema);
                        return flag(conn, "SQLTERMINATOR") ? d + ";" : d;
                    }
                }
            }
            throw notFound(name, "REF_CONSTRAINT", owner);
        }
        if ("USER".equalsIgnoreCase(type) || "ROLE".equalsIgnoreCase(type)) {
            // a user or role as H2 holds it; H2 shows no password, so a user is written without one
            String t = type.toUpperCase(Locale.ROOT);
            if (rows(conn, "SELECT 1 FROM INFORMATION_SCHEMA." + t + "S WHERE " + t + "_NAME = ?", name).isEmpty()) {
                throw notFound(name, t, schema != null ? schema : conn.getSchema());
            }
            String d = "CREATE " + t + " " + quote(name) + (t.equals("USER") ? " NO AUTHENTICATION" : "");
            return flag(conn, "SQLTERMINATOR") ? d + ";" : d;
        }
        return ddl(conn, getSxml(conn, type, name, schema), flag(conn, "CONSTRAINTS"), flag(conn, "REF_CONSTRAINTS"), null);
    }

    public static String getSxml(Connection conn, String type, String name) throws SQLException {
        return getSxml(conn, type, name, null);
    }

    public static String getSxml(Connection conn, String type, String name, String schema) throws SQLException {
        String owner = schema != null ? schema : conn.getSchema();
        String t = type == null ? "" : type.toUpperCase(Locale.ROOT);
        StringBuilder x = new StringBuilder("<").append(t).append(" xmlns=\"http://xmlns.oracle.com/ku\" version=\"1.0\">\n");
        x.append("   <SCHEMA>").append(esc(owner)).append("</SCHEMA>\n   <NAME>").append(esc(name)).append("</NAME>\n");
        boolean found;
        switch (t) {
        case "TABLE":
            found = table(conn, owner, name, x);
            break;
        case "VIEW":
            found = view(conn, owner, name, x);
            break;
        case "INDEX":
            found = index(conn, owner, name, x);
            break;
        case "SEQUENCE":
            found = sequence(conn, owner, name, x);
            break;
        default:
            found = false;
        }
        if (!found) {
            throw notFound(name, t, owner);
        }
        return x.append("</").append(t).append('>').toString();
    }

    private static SQLException notFound(String name, String type, String owner) {
        return new SQLException("ORA-31603: object \"" + name + "\" of type " + type + " not found in schema \"" + owner + "\"", "99999", 31603);
    }

    private static boolean table(Connection conn, String owner, String name, StringBuilder x) throws SQLException {
        List<String[]> cols = rows(conn, "SELECT C.COLUMN_NAME, C.DATA_TYPE, C.CHARACTER_MAXIMUM_LENGTH, C.NUMERIC_PRECISION,"
                + " C.NUMERIC_SCALE, C.DATETIME_PRECISION, C.IS_NULLABLE, C.COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS C"
                + " JOIN INFORMATION_SCHEMA.TABLES T ON T.TABLE_SCHEMA = C.TABLE_SCHEMA AND T.TABLE_NAME = C.TABLE_NAME"
                + " AND T.TABLE_TYPE = 'BASE TABLE' WHERE C.TABLE_SCHEMA = ? AND C.TABLE_NAME = ? ORDER BY C.ORDINAL_POSITION", owner, name);
        if (cols.isEmpty()) {
            return false;
        }
        x.append("   <RELATIONAL_TABLE>\n      <COL_LIST>\n");
        for (String[] c : cols) {
            x.append("         <COL_LIST_ITEM>\n");
            item(x, 12, "NAME", c[0]);
            String type = c[1];
            item(x, 12, "DATATYPE", ColumnTypes.name(type, "0".equals(c[5]) ? 0 : null));
            switch (type) {
            case "NUMERIC":
            case "DECIMAL":
                item(x, 12, "PRECISION", c[3]);
                item(x, 12, "SCALE", c[4]);
                break;
            case "INTEGER":
            case "BIGINT":
            case "SMALLINT":
            case "TINYINT":
                item(x, 12, "PRECISION", "38");
                item(x, 12, "SCALE", "0");
                break;
            case "CHARACTER VARYING":
            case "CHARACTER":
            case "BINARY VARYING":
                item(x, 12, "LENGTH", c[2]);
                break;
            case "TIMESTAMP":
            case "TIMESTAMP WITH TIME ZONE":
                if (!"0".equals(c[5])) {
                    item(x, 12, "SCALE", c[5]);
                }
                break;
            default:
            }
            if (c[7] != null) {
                item(x, 12, "DEFAULT", c[7]);
            }
            if ("NO".equals(c[6])) {
                x.append("            <NOT_NULL/>\n");
            }
            x.append("         </COL_LIST_ITEM>\n");
        }
        x.append("      </COL_LIST>\n");
        String cons = "SELECT TC.CONSTRAINT_NAME, CC.CHECK_CLAUSE, RC.UNIQUE_CONSTRAINT_SCHEMA, RC.UNIQUE_CONSTRAINT_NAME, RC.DELETE_RULE"
                + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC LEFT JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS CC"
                + " ON CC.CONSTRAINT_SCHEMA = TC.CONSTRAINT_SCHEMA AND CC.CONSTRAINT_NAME = TC.CONSTRAINT_NAME"
                + " LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS RC"
                + " ON RC.CONSTRAINT_SCHEMA = TC.CONSTRAINT_SCHEMA AND RC.CONSTRAINT_NAME = TC.CONSTRAINT_NAME"
                + " WHERE TC.TABLE_SCHEMA = ? AND TC.TABLE_NAME = ? AND TC.CONSTRAINT_TYPE = ? ORDER BY TC.CONSTRAINT_NAME";
        String keys = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?"
                + " ORDER BY ORDINAL_POSITION";
        String[][] kinds = { { "CHECK", "CHECK_CONSTRAINT" }, { "PRIMARY KEY", "PRIMARY_KEY_CONSTRAINT" },
            { "UNIQUE", "UNIQUE_KEY_CONSTRAINT" }, { "FOREIGN KEY", "FOREIGN_KEY_CONSTRAINT" } };
        for (String[] k : kinds) {
            List<String[]> list = rows(conn, cons, owner, name, k[0]);
            if (list.isEmpty()) {
                continue;
            }
            x.append("      <").append(k[1]).append("_LIST>\n");
            for (String[] c : list) {
                x.append("         <").append(k[1]).append("_LIST_ITEM>\n");
                item(x, 12, "NAME", c[0]);
                if (c[1] != null) {
                    item(x, 12, "CONDITION", c[1]);
                } else {
                    colList(x, 12, rows(conn, keys, owner, c[0]));
                }
                if (c[3] != null) {
                    x.append("            <REFERENCES>\n");
                    String table = rows(conn, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = ?"
                            + " AND CONSTRAINT_NAME = ?", c[2], c[3]).get(0)[0];
                    item(x, 15, "SCHEMA", c[2]);
                    item(x, 15, "NAME", table);
                    colList(x, 15, rows(conn, keys, c[2], c[3]));
                    if ("CASCADE".equals(c[4]) || "SET NULL".equals(c[4])) {
                        item(x, 15, "ON_DELETE", c[4]);
                    }
                    x.append("            </REFERENCES>\n");
                }
                x.append("         </").append(k[1]).append("_LIST_ITEM>\n");
            }
            x.append("      </").append(k[1]).append("_LIST>\n");
        }
        x.append("      <PHYSICAL_PROPERTIES>\n         <HEAP_TABLE/>\n      </PHYSICAL_PROPERTIES>\n   </RELATIONAL_TABLE>\n");
        return true;
    }

    private static boolean view(Connection conn, String owner, String name, StringBuilder x) throws SQLException {
        List<String[]> v = rows(conn, "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
                owner, name);
        if (v.isEmpty()) {
            return false;
        }
        colList(x, 3, rows(conn, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?"
                + " ORDER BY ORDINAL_POSITION", owner, name));
        item(x, 3, "SUBQUERY", v.get(0)[0]);
        return true;
    }

    private static boolean index(Connection conn, String owner, String name, StringBuilder x) throws SQLException {
        List<String[]> i = rows(conn, "SELECT TABLE_SCHEMA, TABLE_NAME, INDEX_TYPE_NAME FROM INFORMATION_SCHEMA.INDEXES"
                + " WHERE INDEX_SCHEMA = ? AND INDEX_NAME = ?", owner, name);
        if (i.isEmpty()) {
            return false;
        }
        x.append("   <TABLE_INDEX>\n");
        if (!i.get(0)[2].equals("INDEX")) {
            x.append("      <UNIQUE/>\n");
        }
        x.append("      <ON_TABLE>\n");
        item(x, 9, "SCHEMA", i.get(0)[0]);
        item(x, 9, "NAME", i.get(0)[1]);
        x.append("      </ON_TABLE>\n");
        colList(x, 6, rows(conn, "SELECT COLUMN_NAME, CASE WHEN ORDERING_SPECIFICATION = 'DESC' THEN 'DESC' END"
                + " FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE INDEX_SCHEMA = ? AND INDEX_NAME = ? ORDER BY ORDINAL_POSITION", owner, name));
        x.append("   </TABLE_INDEX>\n");
        return true;
    }

    private static boolean sequence(Connection conn, String owner, String name, StringBuilder x) throws SQLException {
        List<String[]> s = rows(conn, "SELECT \"INCREMENT\", MINIMUM_VALUE, MAXIMUM_VALUE, BASE_VALUE, CACHE, CYCLE_OPTION"
                + " FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = ? AND SEQUENCE_NAME = ?", owner, name);
        if (s.isEmpty()) {
            return false;
        }
        String[] r = s.get(0);
        item(x, 3, "INCREMENT", r[0]);
        item(x, 3, "MINVALUE", r[1]);
        item(x, 3, "MAXVALUE", r[2]);
        item(x, 3, "START_WITH", r[3]);
        if (!"1".equals(r[4])) {
            item(x, 3, "CACHE", r[4]);
        }
        if ("YES".equals(r[5])) {
            x.append("   <CYCLE/>\n");
        }
        return true;
    }

    /** SELECT DBMS_METADATA.TO_DDL(doc, type, cons, ref_cons, ...): the lb conversion (flags 0 = on). */
    public static String toDdl(Connection conn, String doc, String type, Integer cons, Integer refCons, Integer oid, Integer storage,
            Integer segs, Integer tablespace, Integer partitioning, String collation, String schema) throws SQLException {
        return ddl(conn, doc, cons == null || cons == 0, refCons == null || refCons == 0, schema);
    }

    /** SELECT DBMS_METADATA.ALTER_DDL(src, dst, type): lb's comparison, under the session's EMIT_SCHEMA. */
    public static String alterDdl(Connection conn, String src, String dst, String type) throws SQLException {
        return alter(src, dst, type, true, true, flag(conn, "EMIT_SCHEMA"), null);
    }

    /** SELECT DBMS_METADATA.ALTER_DDL(src, dst, type, name, cons, ...): the stage's comparison (flags 0 = on). */
    public static String alterDdl(Connection conn, String src, String dst, String type, String name, Integer cons, Integer consAsAlter,
            Integer refCons, Integer storage, Integer segs, Integer tablespace, Integer emitSchema, String schema, String collation)
            throws SQLException {
        return alter(src, dst, type, cons == null || cons == 0, refCons == null || refCons == 0, emitSchema == null || emitSchema == 0, schema);
    }

    /** H2's and the real database's names of constraints that were not named. */
    private static final Pattern SYSTEM_NAME = Pattern.compile("CONSTRAINT_[0-9A-F]+|SYS_C\\d+");

    /**
     * The ALTER statements (each terminated) that turn the first TABLE or SEQUENCE document into the second:
     * columns dropped, added and changed, constraints dropped and added (a changed one both), sequence
     * attributes; null when they are the same.
     */
    private static String alter(String src, String dst, String type, boolean constraints, boolean refConstraints, boolean emitSchema,
            String schema) throws SQLException {
        Element from = parse(src);
        Element to = parse(dst);
        if (!from.getTagName().equals(to.getTagName()) || !from.getTagName().equalsIgnoreCase(type)
                || !List.of("TABLE", "SEQUENCE").contains(from.getTagName())) {
            throw new SQLException("ORA-31600: invalid input value " + type + " for parameter OBJECT_TYPE in function OPENC", "99999", 31600);
        }
        String name = qualified(emitSchema, owner(from, schema), text(from, "NAME"));
        List<String> out = new ArrayList<>();
        if (from.getTagName().equals("TABLE")) {
            String head = "ALTER TABLE " + name;
            Element a = child(from, "RELATIONAL_TABLE");
            Element b = child(to, "RELATIONAL_TABLE");
            String[] kinds = { "FOREIGN_KEY", "UNIQUE_KEY", "PRIMARY_KEY", "CHECK" };
            Map<String, List<Element>> added = new LinkedHashMap<>();
            for (String k : kinds) {
                if (!(k.equals("FOREIGN_KEY") ? refConstraints : constraints)) {
                    continue;
                }
                List<Element> left = children(child(b, k + "_CONSTRAINT_LIST"), k + "_CONSTRAINT_LIST_ITEM");
                for (Element c : children(child(a, k + "_CONSTRAINT_LIST"), k + "_CONSTRAINT_LIST_ITEM")) {
                    Element same = left.stream().filter(d -> sameConstraint(k, c, d)).findFirst().orElse(null);
                    if (same == null) {
                        out.add(head + " DROP CONSTRAINT " + quote(text(c, "NAME")));
                    }
                    left.remove(same);
                }
                added.put(k, left);
            }
            Map<String, Element> cols = new LinkedHashMap<>();
            for (Element c : children(child(b, "COL_LIST"), "COL_LIST_ITEM")) {
                cols.put(text(c, "NAME"), c);
            }
            List<String> modify = new ArrayList<>();
            for (Element c : children(child(a, "COL_LIST"), "COL_LIST_ITEM")) {
                Element d = cols.remove(text(c, "NAME"));
                if (d == null) {
                    out.add(head + " DROP COLUMN " + quote(text(c, "NAME")));
                    continue;
                }
                // the type and the default are restated together (H2 takes MODIFY as the column's whole new definition)
                if (!type(c).equals(type(d)) || !Objects.equals(text(c, "DEFAULT"), text(d, "DEFAULT"))) {
                    modify.add(head + " MODIFY (" + quote(text(d, "NAME")) + " " + type(d) + (text(d, "DEFAULT") != null
                            ? " DEFAULT " + text(d, "DEFAULT") : text(c, "DEFAULT") != null ? " DEFAULT NULL" : "") + ")");
                }
                if ((child(c, "NOT_NULL") == null) != (child(d, "NOT_NULL") == null)) {
                    modify.add(head + " MODIFY (" + quote(text(d, "NAME")) + (child(d, "NOT_NULL") != null ? " NOT NULL)" : " NULL)"));
                }
            }
            for (Element d : cols.values()) {
                out.add(head + " ADD (" + column(d) + ")");
            }
            out.addAll(modify);
            for (int i = kinds.length - 1; i >= 0; i--) {
                for (Element c : added.getOrDefault(kinds[i], List.of())) {
                    out.add(head + " ADD " + constraint(kinds[i], c, emitSchema));
                }
            }
        } else {
            StringBuilder d = new StringBuilder();
            for (String[] at : new String[][] { { "INCREMENT", "INCREMENT BY " }, { "MINVALUE", "MINVALUE " }, { "MAXVALUE", "MAXVALUE " },
                { "CACHE", "CACHE " } }) {
                String v = text(to, at[0]);
                if (!Objects.equals(text(from, at[0]), v)) {
                    d.append(' ').append(v != null ? at[1] + v : "NO" + at[0]);
                }
            }
            if ((child(from, "CYCLE") == null) != (child(to, "CYCLE") == null)) {
                d.append(child(to, "CYCLE") != null ? " CYCLE" : " NOCYCLE");
            }
            if (d.length() > 0) {
                out.add("ALTER SEQUENCE " + name + d);
            }
        }
        return out.isEmpty() ? null : String.join(";\n", out) + ";";
    }

    /** The same constraint: the same clause, and the same name unless either was named by the database. */
    private static boolean sameConstraint(String k, Element c, Element d) {
        String a = text(c, "NAME");
        String b = text(d, "NAME");
        return constraint(k, c, true).replace("CONSTRAINT " + quote(a) + " ", "")
                .equals(constraint(k, d, true).replace("CONSTRAINT " + quote(b) + " ", ""))
                && (Objects.equals(a, b) || a == null || b == null || SYSTEM_NAME.matcher(a).matches() || SYSTEM_NAME.matcher(b).matches());
    }

    /** The DDL of an SXML document of a TABLE, VIEW, INDEX or SEQUENCE, under the session's transform parameters. */
    private static String ddl(Connection conn, String doc, boolean constraints, boolean refConstraints, String schema) throws SQLException {
        Element root = parse(doc);
        boolean emitSchema = flag(conn, "EMIT_SCHEMA");
        String name = qualified(emitSchema, owner(root, schema), text(root, "NAME"));
        StringBuilder d = new StringBuilder();
        switch (root.getTagName()) {
        case "TABLE": {
            d.append("CREATE TABLE ").append(name).append(" \n   (");
            String sep = "\t";
            Element rel = child(root, "RELATIONAL_TABLE");
            for (Element c : children(child(rel, "COL_LIST"), "COL_LIST_ITEM")) {
                d.append(sep).append(column(c));
                sep = ", \n\t";
            }
            for (String k : new String[] { "CHECK", "PRIMARY_KEY", "UNIQUE_KEY", "FOREIGN_KEY" }) {
                if (!(k.equals("FOREIGN_KEY") ? refConstraints : constraints)) {
                    continue;
                }
                for (Element c : children(child(rel, k + "_CONSTRAINT_LIST"), k + "_CONSTRAINT_LIST_ITEM")) {
                    d.append(", \n\t ").append(constraint(k, c, emitSchema));
                }
            }
            d.append("\n   ) ");
            break;
        }
        case "VIEW":
            d.append("CREATE OR REPLACE FORCE VIEW ").append(name).append(" (").append(names(root)).append(") AS \n  ")
                    .append(text(root, "SUBQUERY"));
            break;
        case "INDEX": {
            Element i = child(root, "TABLE_INDEX");
            Element on = child(i, "ON_TABLE");
            d.append("CREATE ").append(child(i, "UNIQUE") != null ? "UNIQUE " : "").append("INDEX ").append(name).append(" ON ")
                    .append(qualified(emitSchema, text(on, "SCHEMA"), text(on, "NAME"))).append(" (").append(names(i)).append(") ");
            break;
        }
        case "SEQUENCE":
            d.append("CREATE SEQUENCE ").append(name).append(" MINVALUE ").append(text(root, "MINVALUE")).append(" MAXVALUE ")
                    .append(text(root, "MAXVALUE")).append(" INCREMENT BY ").append(text(root, "INCREMENT")).append(" START WITH ")
                    .append(text(root, "START_WITH")).append(text(root, "CACHE") != null ? " CACHE " + text(root, "CACHE") : " NOCACHE")
                    .append(child(root, "CYCLE") != null ? " CYCLE" : " NOCYCLE");
            break;
        default:
            throw new SQLException("ORA-31600: invalid input value " + root.getTagName() + " for parameter OBJECT_TYPE", "99999", 31600);
        }
        return flag(conn, "SQLTERMINATOR") ? d.toString().trim() + ";" : d.toString();
    }

    /** A column's definition from its SXML item: name, type, default, NOT NULL. */
    private static String column(Element c) {
        return quote(text(c, "NAME")) + " " + type(c) + (text(c, "DEFAULT") != null ? " DEFAULT " + text(c, "DEFAULT") : "")
                + (child(c, "NOT_NULL") != null ? " NOT NULL" : "");
    }

    /** The document's schema; one without it (or with a pattern) is created in the given one. */
    private static String owner(Element root, String schema) {
        String owner = text(root, "SCHEMA");
        return owner == null || owner.isEmpty() || owner.contains("%") ? schema : owner;
    }

    /** One constraint clause of a table's SXML constraint list item. */
    private static String constraint(String k, Element c, boolean emitSchema) {
        StringBuilder d = new StringBuilder();
        if (text(c, "NAME") != null) {
            d.append("CONSTRAINT ").append(quote(text(c, "NAME"))).append(' ');
        }
        if (k.equals("CHECK")) {
            return d.append("CHECK (").append(text(c, "CONDITION")).append(')').toString();
        }
        d.append(k.equals("UNIQUE_KEY") ? "UNIQUE" : k.replace('_', ' ')).append(" (").append(names(c)).append(')');
        Element r = child(c, "REFERENCES");
        if (r != null) {
            d.append("\n\t  REFERENCES ").append(qualified(emitSchema, text(r, "SCHEMA"), text(r, "NAME")))
                    .append(" (").append(names(r)).append(')');
            if (text(r, "ON_DELETE") != null) {
                d.append(" ON DELETE ").append(text(r, "ON_DELETE"));
            }
        }
        return d.toString();
    }

    private static Element parse(String doc) throws SQLException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(doc.trim())))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new SQLException("ORA-31600: invalid input value for parameter DOCUMENT: " + e.getMessage(), "99999", 31600);
        }
    }

    /** The column type in the database's own names, from the SXML column item. */
    private static String type(Element c) {
        String t = text(c, "DATATYPE");
        String len = text(c, "LENGTH");
        String p = text(c, "PRECISION");
        String s = text(c, "SCALE");
        if (t.equals("NUMBER")) {
            return p == null ? (s == null ? t : t + "(*," + s + ")") : t + "(" + p + (s == null ? "" : "," + s) + ")";
        }
        if (t.startsWith("TIMESTAMP")) {
            return "TIMESTAMP" + (s == null ? "" : " (" + s + ")") + t.substring("TIMESTAMP".length());
        }
        return len != null ? t + "(" + len + ")" : t;
    }

    /** The session transform parameter kept in the H2 variable @DBMS_METADATA_<NAME>; unset = the real default. */
    private static boolean flag(Connection conn, String name) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT @DBMS_METADATA_" + name)) {
            rs.next();
            Object v = rs.getObject(1);
            if (v == null) {
                return !name.equals("SQLTERMINATOR");
            }
            return v instanceof Boolean ? (Boolean) v
                    : v instanceof Number ? ((Number) v).intValue() != 0 : List.of("TRUE", "Y", "ON", "1").contains(v.toString().toUpperCase(Locale.ROOT));
        }
    }

    private static List<String[]> rows(Connection conn, String sql, String... binds) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                ps.setString(i + 1, binds[i]);
            }
            List<String[]> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] r = new String[n];
                    for (int i = 0; i < n; i++) {
                        r[i] = rs.getString(i + 1);
                    }
                    out.add(r);
                }
            }
            return out;
        }
    }

    private static void colList(StringBuilder x, int indent, List<String[]> cols) {
        String pad = " ".repeat(indent);
        x.append(pad).append("<COL_LIST>\n");
        for (String[] c : cols) {
            x.append(pad).append("   <COL_LIST_ITEM>\n");
            item(x, indent + 6, "NAME", c[0]);
            if (c.length > 1 && c[1] != null) {
                item(x, indent + 6, "DESC", null);
            }
            x.append(pad).append("   </COL_LIST_ITEM>\n");
        }
        x.append(pad).append("</COL_LIST>\n");
    }

    private static void item(StringBuilder x, int indent, String tag, String value) {
        x.append(" ".repeat(indent)).append('<').append(tag).append(value == null ? "/>\n" : ">" + esc(value) + "</" + tag + ">\n");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static String qualified(boolean emitSchema, String schema, String name) {
        return emitSchema && schema != null ? quote(schema) + "." + quote(name) : quote(name);
    }

    /** The quoted names of the COL_LIST under an element (DESC kept). */
    private static String names(Element e) {
        StringBuilder b = new StringBuilder();
        for (Element c : children(child(e, "COL_LIST"), "COL_LIST_ITEM")) {
            b.append(b.length() == 0 ? "" : ", ").append(quote(text(c, "NAME"))).append(child(c, "DESC") != null ? " DESC" : "");
        }
        return b.toString();
    }

    private static Element child(Element e, String tag) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static String text(Element e, String tag) {
        Element c = child(e, tag);
        return c == null ? null : c.getTextContent().trim();
    }
}
