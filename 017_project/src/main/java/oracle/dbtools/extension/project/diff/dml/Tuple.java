/*
 * Holds one table row as an array of cell objects and renders it as SQL literal text for generated
 * DML. The cells come either from the current JDBC result-set row or from a name-to-string map.
 * Ordering and equality compare values(), the comma-joined rendering of every cell. Keys are
 * derived from the same rendering: pkValue projects the primary-key columns, semanticKeyValue
 * collects the table's semantic columns, and fullKey merges in the full keys of parent rows
 * reached through outgoing references. These results are cached in fields, so any code that
 * changes cells must call reset() afterwards, as insertValues does when it remaps reference
 * columns against a comparison schema.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.arbori.util.Pair;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Because compareTo compares values(), a sorted set of tuples orders rows by their rendered
 * literals, starting with the first column.
 */
public class Tuple implements Comparable {
  /**
   * SimpleDateFormat keeps mutable state, and this instance is static and shared, so
   * formatDateLiteral uses it only while holding its lock.
   */
  private static final SimpleDateFormat DATE_LITERAL_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private static final DateTimeFormatter TIMESTAMP_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
  /**
   * The xxx pattern prints a numeric offset; since values are first shifted to UTC, the offset is
   * always +00:00.
   */
  private static final DateTimeFormatter TIMESTAMP_TZ_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS xxx");
  /**
   * Cells are indexed by zero-based header position, while the JDBC columns read into them are
   * one-based.
   */
  Object[] cells;
  Table table;
  private Connection connection;

  /**
   * When this is false, stringValue returns each stored string unchanged instead of formatting it
   * as a literal.
   */
  boolean isRsGenerated = false;

  /**
   * Reads the row the result set is currently on, so the caller must already have advanced it. The
   * statement's connection is kept for converting time-zone timestamps later.
   */
  Tuple(Table table, ResultSet rs) throws SQLException {
    this.table = table;
    isRsGenerated = true;
    Statement statement = rs.getStatement();
    if (statement != null) {
      this.connection = statement.getConnection();
    }
    // Reads the first N result columns, where N is the header count, and assumes they arrive in
    // header-position order.
    cells = new Object[table.headerPos2Name.size()];
    for (int i = 0; i < table.headerPos2Name.size(); i++) {
      cells[i] = rs.getObject(i + 1);
    }
  }

  Tuple(Table table, Map<String, String> name2value) {
    this.table = table;
    cells = new Object[table.headerPos2Name.size()];
    for (String name : name2value.keySet()  ) {
      int col = table.headerName2Pos.get(name);
      cells[col] = name2value.get(name);
    }
  }

  /**
   * Any argument that is not a Tuple throws ClassCastException.
   */
  public int compareTo(Object o) {
    Tuple cmp = (Tuple) o;
    return values().compareTo(cmp.values());
  }

  public boolean equals(Object obj) {
    return compareTo(obj) == 0;
  }

  String vals = null;

  /**
   * Each null cell is appended as the text null. A newline goes before cells 0, 5, 10 and so on;
   * for example, seven cells A..G render as "\nA,B,C,D,E,\nF,G".
   */
  public String values() {
    if (vals != null) return vals;
    StringBuilder ret = new StringBuilder();
    int cnt = -1;
    for (Object value : cells) {
      cnt++;
      if (cnt != 0) ret.append(",");
      if (cnt % 5 == 0) ret.append("\n");
      ret.append(stringValue(cnt));
    }
    vals = ret.toString();
    return vals;
  }

  /**
   * Only when the table has a schema and isIdDrift() is true, each outgoing and incoming reference
   * is followed to its last matching row. That row's full key is then looked up in cmpTable's
   * schema. On a match, the target row's referenced values are copied into this row's source
   * columns. Otherwise each BigDecimal in those columns is raised by 1000000, so id 42 becomes
   * 1000042.
   */
  public String insertValues(Table cmpTable) throws SQLException {
    if (table.schema != null && table.isIdDrift()) {
      Collection<Key> iter = table.refsOut();
      iter.addAll(table.refsIn());
      //columns already taken over from a matching target tuple are not shifted afterwards
      TreeSet<String> excludedCols = new TreeSet<>();

      for (Key src : iter) {
        // When no parent row matches, this returns the source key paired with this row itself.
        Pair<Key, Tuple> refTuplePair = matchRecusively(src);
        Key refKey = refTuplePair.first();
        Tuple ref = refTuplePair.second();
        String refTableName = refKey.fullTableName;
        ProjectedTuple lookup = ref.fullKey();
        if (lookup == null) {
          table.incrErrCount();
          // The message is printed only when the table's error count has just reached 1, so each
          // table logs at most its first failure.
          if(TableSet.errors4table.get(table.fullTableName) == 1) System.out.println("lookup == null for "+ref.values());
          continue;
        }
        Table cmpRefTable = cmpTable.schema.name2table.get(refTableName);
        Tuple cmp = cmpRefTable.fullKey2row.get(lookup);
        if (cmp == null) {
          //no matching tuple in the target version: shift numeric ids out of the way
          for (String name : src.columns) {
            if(excludedCols.contains(name)) continue;
            int pos = table.headerName2Pos.get(name);
            Object value = cells[pos];
            // Null cells and values that are not BigDecimal are left unchanged.
            if(value == null) continue;
            if (value instanceof BigDecimal) {
              value = ((BigDecimal) value).add(new BigDecimal(1000000));
              cells[pos] = value;
              // Cached renderings and keys go stale once a cell changes, so the caches are cleared
              // after every change.
              reset();
            }
          }
        } else {
          for (int i = 0; i < src.columns.length; i++) {
            String col = src.columns[i];
            excludedCols.add(col);
            int pos = table.headerName2Pos.get(col);
            // Source and referenced columns are paired by array index. The copied object keeps its
            // type, so it is still rendered through this tuple's stringValue rules.
            cells[pos] = cmp.cells[cmp.table.headerName2Pos.get(refKey.columns[i])];
          }
          reset();
        }
      }
    }
    return values();
  }

  /**
   * Checks run in order: null cells, map-built rows, columns declared DATE, Oracle timestamp
   * types, JDBC timestamps and dates, then RAW and byte arrays, and finally a quoted string. In
   * the quoted case inner quotes are doubled, so O'Brien becomes 'O''Brien' and the number 42
   * becomes '42'. A SQLException from the date branches is logged and counted, and the value then
   * falls through to the later cases.
   */
  public String stringValue(int col) {
    Object cell = cells[col];
    if (cell == null) return null;
    if (!isRsGenerated) return cell.toString();
    try {
      if ("DATE".equals(table.headerPos2Type.get(col))) {
        // Columns declared DATE may come back as timestamps; emit TO_DATE() for them.
        String literal = formatDeclaredDateLiteral(cell);
        if (literal != null) return literal;
      }
      if (cell instanceof TIMESTAMP) {
        return formatTimestampLiteral(((TIMESTAMP) cell).timestampValue());
      }
      if (cell instanceof TIMESTAMPTZ) {
        return formatTimestampWithTimeZoneLiteral(((TIMESTAMPTZ) cell).timestampValue(connection(cell)));
      }
      if (cell instanceof TIMESTAMPLTZ) {
        return formatTimestampWithTimeZoneLiteral(((TIMESTAMPLTZ) cell).timestampValue(connection(cell)));
      }
      // Timestamp extends java.util.Date, so it must be tested before the Date branches, or it
      // would lose its fractional seconds.
      if (cell instanceof Timestamp) {
        return formatTimestampLiteral((Timestamp) cell);
      }
      if (cell instanceof Date) {
        return formatDateLiteral((java.util.Date) cell);
      }
      if (cell instanceof java.util.Date) {
        return formatDateLiteral((java.util.Date) cell);
      }
    } catch (SQLException e) {
      System.err.println("Failed to format Oracle timestamp value: " + e.getMessage());
      table.incrErrCount();
    }
    if (cell instanceof RAW) {
      return formatRawLiteral(((RAW) cell).stringValue());
    }
    if (cell instanceof byte[]) {
      return formatRawLiteral(bytesToHex((byte[]) cell));
    }
    return "'" + cell.toString().replace("'", "''") + "'";
  }

  /**
   * Uses the statement's connection first, then the schema's. With neither, it throws, and
   * stringValue catches and counts the error.
   */
  private Connection connection(Object cell) throws SQLException {
    if (connection != null) {
      return connection;
    }
    if (table.schema != null && table.schema.conn != null) {
      return table.schema.conn;
    }
    throw new SQLException("Connection required to format " + cell.getClass().getSimpleName());
  }

  /**
   * toLocalDateTime gives wall-clock time in the JVM default zone, printed with nine fractional
   * digits to match FF9.
   */
  private static String formatTimestampLiteral(Timestamp timestamp) {
    return "TO_TIMESTAMP('" + TIMESTAMP_FORMATTER.format(timestamp.toLocalDateTime()) + "', "
            + "'YYYY-MM-DD HH24:MI:SS.FF9')";
  }

  /**
   * The instant is moved to UTC, so 10:00 at +02:00 is rendered as 08:00:00.000000000 +00:00.
   */
  private static String formatTimestampWithTimeZoneLiteral(Timestamp timestamp) {
    String offset = TIMESTAMP_TZ_FORMATTER.format(timestamp.toInstant().atOffset(ZoneOffset.UTC));
    return "TO_TIMESTAMP_TZ('" + offset + "', " + "'YYYY-MM-DD HH24:MI:SS.FF9 TZH:TZM')";
  }

  /**
   * A null return lets stringValue fall back to its type-specific branches for cells that are not
   * date-like.
   */
  private static String formatDeclaredDateLiteral(Object cell) throws SQLException {
    if (cell instanceof TIMESTAMP) {
      return formatDateLiteral(((TIMESTAMP) cell).timestampValue());
    }
    if (cell instanceof Timestamp) {
      return formatDateLiteral((Timestamp) cell);
    }
    if (cell instanceof java.util.Date) {
      return formatDateLiteral((java.util.Date) cell);
    }
    return null;
  }

  public static String formatRawLiteral(String hex) {
    return "HEXTORAW('" + hex + "')";
  }

  /**
   * Masking with 0x0F keeps negative bytes correct: (byte)-1 gives "FF" and 10 gives "0A". An
   * empty array gives "".
   */
  public static String bytesToHex(byte[] value) {
    StringBuilder hex = new StringBuilder(value.length * 2);
    for (byte b : value) {
      char high = Character.forDigit((b >> 4) & 0x0F, 16);
      char low = Character.forDigit(b & 0x0F, 16);
      hex.append(Character.toUpperCase(high));
      hex.append(Character.toUpperCase(low));
    }
    return hex.toString();
  }

  private static String formatDateLiteral(java.util.Date date) {
    synchronized(DATE_LITERAL_FORMAT) {
      return "TO_DATE('" + DATE_LITERAL_FORMAT.format(date) + "', " + "'YYYY-MM-DD HH24:MI:SS')";
    }
  }

  /**
   * Returns null both for an unknown column and for an SQL NULL value, so callers cannot tell the
   * two apart.
   */
  public String stringValue(String col) {
    Integer pos = table.headerName2Pos.get(col);
    if (pos == null) return null;
    return stringValue(pos);
  }

  private ProjectedTuple pkVal = null;

  public ProjectedTuple pkValue() {
    if (pkVal != null) return pkVal;
    pkVal = project(table.pkColumns());
    return pkVal;
  }

  /**
   * The TreeMap orders entries by column name, so the projection does not depend on the order of
   * cols.
   */
  public ProjectedTuple project(Collection<String> cols) {
    Map<String, String> tmp = new TreeMap<>();
    for (String col : cols) {
      int i = table.headerName2Pos.get(col);
      tmp.put(col, stringValue(i));
    }
    return new ProjectedTuple(tmp);
  }

  private Map<String, String> ukVal = null;

  /**
   * Entries are keyed "TABLE.COLUMN" and hold rendered literals. Columns that carry outgoing
   * references are removed here, because fullKey represents them through their parents. For CDEF$
   * rows without a CONDITION, the constraint NAME from the CON$ row with the same CON# is added.
   */
  public Map<String, String> semanticKeyValue() throws SQLException {
    if (ukVal != null) return ukVal;
    ukVal = new TreeMap<>();
    Collection<String> cols = table.thisTableSemanticColumns();
    cols.removeAll(table.refOutColumns());
    for (String col : cols) {
      int i = table.headerName2Pos.get(col);
      ukVal.put(table.getName() + "." + col, stringValue(i));
    }
    if ("SYS.OBJ$".equals(table.fullTableName)) {
      String candidate = stringValue("SUBNAME");
      String type = stringValue("TYPE#");
      if (isMeaningfulSubname(candidate, type)) ukVal.put(table.getName() + ".SUBNAME", candidate);
    }
    if ("SYS.CDEF$".equals(table.fullTableName)) {
      String condition = stringValue("CONDITION");
      if (condition == null) {
        Table ref = Table.getTable("SYS.CON$", table.schema);
        Map tmp = new TreeMap();
        tmp.put("CON#", stringValue("CON#"));
        Tuple row = ref.rawPk2row.get(new ProjectedTuple(tmp));
        String name = row.stringValue("NAME");
        ukVal.put("CDEF$.CON$.NAME", name);
      }
    }
    return ukVal;
  }

  /**
   * Returns true when the candidate has fewer than four digits, or when type renders exactly as
   * '19' or '34', quotes included. For example, SUBNAME 'P1234' with type '2' gives false.
   */
  static boolean isMeaningfulSubname(String candidate, String type) {
    return countDigits(candidate) < 4 || "'19'".equals(type) || "'34'"
        .equals(type);
  }

  private static int countDigits(String input) {
    if (input == null || input.isEmpty()) return 0;
    int count = 0;
    for (int i = 0; i < input.length(); i++) {
      if (Character.isDigit(input.charAt(i))) count++;
    }
    return count;
  }

  private ProjectedTuple fullKeyVal = null;

  /**
   * Starts from the semantic key and adds, for each outgoing reference, the resolved parent row's
   * own full key under "KEY->COLUMN" names. A self-reference to this same row is skipped.
   * Unresolved parents are skipped or recorded raw in the listed cases; any other unresolved
   * parent makes the result null, which propagates up through every caller. A null result is never
   * cached, so it is recomputed on each call.
   */
  public ProjectedTuple fullKey() throws SQLException {
    if (fullKeyVal != null) return fullKeyVal;
    Map<String, String> tmp = new TreeMap<>();
    tmp.putAll(semanticKeyValue());
    Collection<Key> refs = table.schema.refsOut4table(table.fullTableName);
    for (Key key : refs) {
      Key parKey = table.schema.references.get(key);
      Table parent = table.schema.name2table.get(parKey.fullTableName);
      if (parent == null) {
        if (!parKey.fullTableName.equals(table.fullTableName)) {
          parent = Table.getTable(parKey.fullTableName, table.schema);
        } else {
          parent = table;
        }
      }
      if (table.fullTableName.equals("SYS.ATTRIBUTE$")) assert (true);
      //lookup foreign key in foreign table
      Map<String, String> keyValues = new TreeMap<>();
      for (int i = 0 ; i < key.columns.length ; i++) {
        String value = stringValue(key.columns[i]);
        keyValues.put(parKey.columns[i], value);
      }
      ProjectedTuple lookup = new ProjectedTuple(keyValues);
      Tuple t = parent.lookup(lookup);
      if (t == null) {
        //some columns not to worry about when t == null
        if (lookup.name2value.size() == 1 && lookup.condition().contains("is NULL")
            || "ACDRTSOBJ#".equals(key.columns[0]) || "BOBJ#".equals(key.columns[0]) || "ROBJ#"
            .equals(key.columns[0]) || "DATAOBJ#".equals(key.columns[0]) || "PACKAGE_OBJ#"
            .equals(key.columns[0])) {
          continue;
        }
        //an unresolved parent of _NEXT_CONSTRAINT or of a synonym target is ignored
        String name = this.stringValue("NAME");
        if ("'_NEXT_CONSTRAINT'".equals(name) || "SYNOBJ#".equals(key.columns[0])) {
          continue;
        }
        if (lookup.condition().contains("OID$=") || lookup.condition().startsWith("TOID=")) {
          tmp.put(lookup.name2value.keySet().toString(), lookup.condition());
          continue;
        }
        //SYSAUTH$: an unresolved GRANTEE# or PRIVILEGE# is keyed by its raw value
        if ("SYS.SYSAUTH$".equals(table.fullTableName) && (
            "GRANTEE#".equals(key.columns[0]) || "PRIVILEGE#".equals(key.columns[0]))) {
          tmp.put(table.getName() + "." + key.columns[0], stringValue(key.columns[0]));
          continue;
        }
        return null;
      }
      //CDEF$ row without a condition: look the key up in CON$ instead
      if ("SYS.CDEF$".equals(parent.fullTableName) && !"SYS.CON$"
          .equals(table.fullTableName) && t.stringValue("CONDITION") == null) {
        parent = Table.getTable("SYS.CON$", table.schema);
        t = parent.lookup(lookup);
      }
      if (t == this || t == null) continue;
      ProjectedTuple part = t.fullKey();
      if (part == null) {
        return null;
      }
      for (String parCol : part.name2value.keySet()) {
        String from = key.toString();
        // A key whose toString begins with "SYS." loses those four characters in the entry names.
        if (from.startsWith("SYS.")) from = from.substring(4);
        tmp.put(from + "->" + parCol, part.name2value.get(parCol));
      }
    }
    fullKeyVal = new ProjectedTuple(tmp);
    if ("SYS.OBJ$".equals(table.fullTableName)) fullKeyVal = fullKeyVal;
    return fullKeyVal;
  }

  /**
   * Returns null when the key has no reference, when no row matches, or when the match is this
   * row. The returned key lists the target columns in TreeMap order, which is sorted by name.
   */
  public Pair<Key, Tuple> match(Key src) {
    Key target = table.schema.references.get(src);
    if (target == null) return null;
    Table ref = table.schema.name2table.get(target.fullTableName);
    Map<String, String> tmp = new TreeMap<>();
    for (int i = 0 ; i < src.columns.length ; i++) {
      tmp.put(target.columns[i], stringValue(src.columns[i]));
    }
    ProjectedTuple lookup = new ProjectedTuple(tmp);
    Tuple ret = ref.lookup(lookup);
    if (ret == this) return null;
    if (ret == null) return null;
    return new Pair<>(new Key(target.fullTableName, tmp.keySet().toArray(new String[0])), ret);
  }

  /**
   * Follows the reference chain from row to row, using each returned key as the next source. It
   * stops at the first row with no further match.
   */
  public Pair<Key, Tuple> matchRecusively(Key src) {
    Pair<Key, Tuple> ret = match(src);
    if (ret == null) return new Pair<>(src, this);
    return ret.second().matchRecusively(ret.first());
  }

  /**
   * Clears all four caches; call it after any change to cells.
   */
  void reset() {
    pkVal = null;
    ukVal = null;
    fullKeyVal = null;
    vals = null;
  }

}
