/*
 * Checks whether a fixed list of string values, exposed as a one-column inline view, yields any
 * row once the given filters are applied. eval returns null when a row matches, and otherwise
 * returns the SQL text that matched nothing.
 */
package oracle.dbtools.extension.project.commands.export;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

public class UnarySqlPredicate {
  Connection conn;
  String[] values;
  String name;

  UnarySqlPredicate(Connection conn, String name, String[] values) {
    this.conn = conn;
    this.values = values;
    this.name = name;
  }

  String eval(Map<String, String> filters) throws Exception {
    String valueList = "";
    String union = "union";
    for (String value : values) {
      // single quotes are doubled so the value stays inside its SQL literal
      String literal = value == null ? null : value.replace("'", "''");
      valueList += " select '" + literal + "' " + name + " from dual \n " + union;
    }
    // Removes the trailing "union" left by the last loop pass, so the branches join as a valid set
    // union.
    valueList = valueList.substring(0, valueList.length() - union.length());
    String sql = "select 1 from (\n" + valueList + "\n) \n ";
    sql = Filters.apply(sql, filters);
    try (PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery()) {
      // Any single row means the predicate holds, so no SQL is returned.
      if (rs.next()) {
        return null;
      }
    }
    return sql;
  }
}
