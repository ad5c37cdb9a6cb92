// Stand-in for the rule engine utilities' dictionary view chooser.
package oracle.arbori.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

/**
 * Chooses between the ALL_ and the DBA_ dictionary views: when the connected user can read
 * DBA_OBJECTS, queries written against ALL_ views are translated to the DBA_ views, which show
 * every schema; otherwise DBA_ views named in a query are read through their ALL_ twins, and
 * the privilege views that have no ALL_ form (ALL_SYS_PRIVS, ALL_ROLE_PRIVS) through their USER_ ones.
 */
public class DictionaryViews {
    private static final List<String> USER_ONLY = List.of("SYS_PRIVS", "ROLE_PRIVS");
    private final boolean dba;

    public DictionaryViews(Connection conn) {
        this.dba = canReadDbaViews(conn);
    }

    private static boolean canReadDbaViews(Connection conn) {
        if (conn == null) {
            return false;
        }
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select 1 from dba_objects where rownum = 1")) {
            rs.next();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the DBA_ views are used. */
    public boolean usesDbaViews() {
        return dba;
    }

    /** The query with each ALL_xxx view name (outside strings and comments) replaced by DBA_xxx when those are readable, DBA_xxx by ALL_xxx (USER_xxx for the privilege views) when not. */
    public String translate(String query) {
        if (query == null) {
            return query;
        }
        String from = dba ? "ALL_" : "DBA_";
        List<LexerToken> src = Lexer.parse(query);
        StringBuilder ret = new StringBuilder();
        int pos = 0;
        for (LexerToken t : src) {
            if (t.type == Token.IDENTIFIER && t.content.length() > 4 && (t.content.substring(0, 4).equalsIgnoreCase(from)
                    || !dba && t.content.regionMatches(true, 0, "ALL_", 0, 4) && USER_ONLY.contains(t.content.substring(4).toUpperCase()))) {
                ret.append(query, pos, t.begin);
                String to = dba ? "DBA_" : USER_ONLY.contains(t.content.substring(4).toUpperCase()) ? "USER_" : "ALL_";
                ret.append(Character.isUpperCase(t.content.charAt(0)) ? to : to.toLowerCase()).append(t.content.substring(4));
                pos = t.end;
            }
        }
        ret.append(query.substring(pos));
        return ret.toString();
    }
}
