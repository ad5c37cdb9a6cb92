/*
 * Loads a set of named tables through Table.getTable and passes this object to each load, so every
 * table shares the connection, the database version, a fixed map of column references between
 * dictionary tables, and one ordering list. The constructor runs in a set order. It registers the
 * references, seeds name2table with every requested name, and loads each table, checking for
 * cancellation between tables when a command is given. It then re-keys SYS.CON$ rows if that table
 * was requested, and finally reverses parentChildOrder. Reference lookups, owner ids and error
 * tallies are read from the filled object afterwards.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.arbori.util.Array;
import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.db.DBUtil;

public class TableSet {

	public final TreeMap<String, Table> name2table = new TreeMap<>();	// full table names
	/**
	 * Shared by every TableSet because it is static; errTotal and errorsAboveThreshold halve the
	 * stored values, so a stored 6 reports as 3 errors.
	 */
	public static TreeMap<String, Integer> errors4table = new TreeMap<>();
	Connection conn;
	int depth = 0;
	/**
	 * Reversed once at the end of the constructor, after every requested table has been loaded.
	 */
	public List<String> parentChildOrder = new LinkedList<>();
	DmlDiffCommand cmd;

	public TableSet(Collection<String> tables, Connection conn) throws Exception
	{
		this(tables, conn, null);
	}
	public TableSet(Collection<String> tables, Connection conn, DmlDiffCommand cmd) throws Exception
	{	addReference("CTXSYS.DR$INDEX_SET","IXS_OWNER#","SYS.USER$","USER#");
		addReference("SYS.ACCESS$","D_OBJ#","SYS.OBJ$","OBJ#");
		addReference("SYS.ARGUMENT$",new String[]{"OBJ#","PROCEDURE#"},"SYS.PROCEDUREINFO$",new String[]{"OBJ#","PROCEDURE#"});
		addReference("SYS.ATTRIBUTE$",new String[]{"ATTR_TOID","ATTR_VERSION#"},"SYS.TYPE$",new String[]{"TOID","VERSION#"});
		addReference("SYS.COLLECTION$","TOID","SYS.TYPE$","TVOID");
		addReference("SYS.COLLECTION$","COLL_TOID","SYS.TYPE$","TVOID");
		addReference("SYS.COLLECTION$","ELEM_TOID","SYS.TYPE$","TVOID");
		addReference("SYS.COM$",new String[]{"OBJ#","COL#"},"SYS.COL$",new String[]{"OBJ#","INTCOL#"});
		addReference("SYS.FGD$",new String[]{"OBJ#","OLD_SIGNATURE"},"SYS.OBJ$",new String[]{"OBJ#","SIGNATURE"});
		addReference("SYS.FGD$",new String[]{"OBJ#","NEW_SIGNATURE"},"SYS.OBJ$",new String[]{"OBJ#","SIGNATURE"});
		addReference("SYS.FGD_SHIFTS$",new String[]{"OBJ#","OLD_SIGNATURE"},"SYS.OBJ$",new String[]{"OBJ#","SIGNATURE"});
		addReference("SYS.FGD_SHIFTS$",new String[]{"OBJ#","NEW_SIGNATURE"},"SYS.OBJ$",new String[]{"OBJ#","SIGNATURE"});
		addReference("SYS.ICOL$","BO#","SYS.OBJ$","OBJ#");
		addReference("SYS.OBJ$","DATAOBJ#","SYS.OBJ$","OBJ#");
		addReference("SYS.TAB$",new String[]{"OBJ#","DATAOBJ#"},"SYS.OBJ$",new String[]{"OBJ#","DATAOBJ#"});
		addReference("SYS.RULE_SET_IOT$","RS_OBJ#","SYS.OBJ$","OBJ#");
		addReference("SYS.RULE_SET_IOT$","EC_OBJ#","SYS.OBJ$","OBJ#");
		addReference("SYS.SYSAUTH$","PRIVILEGE#","SYS.USER$","USER#");
		addReference("SYS.TYPE$","TOID","SYS.OID$","OID$");
		addReference("SYS.TYPE$","TVOID","SYS.OID$","OID$");
		addReference("SYS.VTABLE$",new String[]{"TOID","IMETHOD#"},"SYS.METHOD$",new String[]{"TOID","METHOD#"});
		// Clears the cached owner ids so owners() rebuilds them from the table names.
		owners = null;
		this.cmd = cmd;
		this.conn = conn;
		this.version = DBUtil.getInstance(conn).executeReturnOneCol("select version from v$instance");
		// Every requested name is present before any table loads, so containsKey checks such as
		// the one in adjustKeys see the whole requested set while loading is still under way.
		for (String table: tables)
		{	name2table.put(table, null);
		}
		for (String table: tables)
		{	if (cmd != null)
			{	cmd.checkIfCancelled();
			}
			Table.getTable(table, this);
		}
		// Must come after the loading loop, because it reads SYS.CON$ and SYS.CDEF$ rows that
		// loading produced.
		adjustKeys(); //special case for sys_C keys
		Collections.reverse(parentChildOrder);
	}

	/**
	 * Scans every reference key and returns the child-side keys whose table matches, in the
	 * TreeMap's key order.
	 */
	Collection<Key> refsOut4table(String fullTableName)
	{	Collection<Key> ret = new LinkedList<>();
		for (Key key: this.references.keySet())
		{	if (key.fullTableName.equals(fullTableName))
			{	ret.add(key);
			}
		}
		return ret;
	}
	/**
	 * Collects the parent-side keys that point into the given table; the TreeSet merges equal
	 * parent keys reached from several children, e.g. the three SYS.COLLECTION$ columns that all
	 * name SYS.TYPE$ TVOID.
	 */
	Collection<Key> refsIn4table(String fullTableName)
	{	Collection<Key> ret = new TreeSet<>();
		for (Key value: this.references.values())
		{	if (value.fullTableName.equals(fullTableName))
			{	ret.add(value);
			}
		}
		if (fullTableName.equals("SYS.TYPE$"))
		{
		}
		return ret;
	}
	String version = null;

	/**
	 * Single-column form that wraps both columns in one-element arrays.
	 */
	void addReference(String fullChildTableName, String childColumn, String fullParentTableName, String parentColumn)
	{	addReference(fullChildTableName, new String[]{childColumn}, fullParentTableName, new String[]{parentColumn});
	}
	void addReference(
		String fullChildTableName, String[] childColumns,
		String fullParentTableName, String[] parentColumns)
	{
		// Drops a reference from a table to itself on identical columns, compared through
		// Arrays.toString; SYS.OBJ$ DATAOBJ# to OBJ# is kept because the columns differ.
		if (fullChildTableName.equals(fullParentTableName) &&
			Arrays.toString(childColumns).equals(Arrays.toString(parentColumns))
		)
		{	return;
		}
		// A later reference with the same child table and columns replaces the earlier one, since
		// the map holds one parent per child key.
		this.references.put(new Key(fullChildTableName,childColumns), new Key(fullParentTableName,parentColumns));
	}
	/**
	 * Returns the parent key for a child key only when the child's table reports id drift, and
	 * null otherwise, even if a reference is registered.
	 */
	Key get(Key key)
	{	Table table = name2table.get(key.fullTableName);
		if (!table.isIdDrift())
		{	return null;
		}
		return this.references.get(key);
	}
	Map<Key,Key> references = new TreeMap<>();
	private int[] owners;
	/**
	 * Built once and then cached. It translates an all_users query through DictionaryViews and
	 * maps each username to its id. It then appends the owner id of each table in name2table's
	 * sorted order, so two tables with the same owner add that id twice.
	 */
	int[] owners() throws SQLException
	{	if (owners!=null)
		{	return owners;
		}
		DictionaryViews views;
		String userQuery = "select username,user_id from all_users \n";
		views = new DictionaryViews(conn);
		userQuery = views.translate(userQuery);
		Map<String,Integer> users = new HashMap<>();
		List<String> tables2 = new LinkedList<>();
		try (	Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(userQuery);)
		{	while (rs.next())
			{	users.put(rs.getString("username"), rs.getInt("user_id"));
			}
		}
		catch (Throwable e)
		{	e.getMessage();
		}
		for (String table: name2table.keySet())
		{	owners = Array.insert(owners, users.get(Table.getOwner(table)));
		}
		return owners;
	}
	public String ownersList() throws SQLException
	{	String ret = "";
		for (int owner: owners())
		{	ret += (owner + ",");
		}
		// Drops the trailing comma; owners 5 and 12 give "5,12," and then "5,12".
		return ret.substring(0, ret.length()-1);
	}
	public static int errTotal()
	{	int ret=0;
		for (int i: errors4table.values())
		{	ret += i;
		}
		// Halves the summed tallies to match the doubled scale of the stored counts.
		return ret/2;
	}
	public static List<String> errorsAboveThreshold(int threshold)
	{	List<String> ret = new LinkedList<String>();
		for (String table: errors4table.keySet())
		{	if (threshold*2 <= errors4table.get(table))
			{	ret.add(table +" -- " + errors4table.get(table)/2 +" errors");
			}
		}
		return ret;
	}
	/**
	 * Re-keys SYS.CON$ rows whose name is null or starts with 'SYS_C. The name is dropped from the
	 * full key and replaced by the CONDITION of the SYS.CDEF$ row that has the same CON#.
	 */
	private void adjustKeys() throws SQLException
	{	if (!this.name2table.containsKey("SYS.CON$"))
		{	return;
		}
		Table con = Table.getTable("SYS.CON$", this);
		Collection<ProjectedTuple> exclude = new TreeSet<>();
		Map<ProjectedTuple,Tuple> add = new TreeMap<>();
		for (ProjectedTuple key: con.fullKey2row.keySet())
		{	String name = key.name2value.get("CON$.NAME");
			// The prefix starts with a quote character, so stored name values are matched in
			// quoted form.
			if (name == null || name.startsWith("'SYS_C"))
			{	Tuple t = con.fullKey2row.get(key);
				exclude.add(key);
				// Copies the map so the original key, which is still inside fullKey2row, is not
				// changed while it sits in the tree.
				ProjectedTuple newKey = new ProjectedTuple(new TreeMap<>(key.name2value));
				newKey.name2value.remove("CON$.NAME");
				Table ref = Table.getTable("SYS.CDEF$", this);
				Map tmp = new TreeMap<String,String>();
				tmp.put("CON#", t.stringValue("CON#"));
				Tuple row = ref.rawPk2row.get(new ProjectedTuple(tmp));
				if (row == null)
				{	continue;
				}
				String condition = row.stringValue("CONDITION");
				newKey.name2value.put("CON$.CDEF$.CONDITION",condition);
				add.put(newKey, t);
			}
		}
		// Changes are applied after the loop so that fullKey2row is not modified while its key set
		// is being iterated.
		con.fullKey2row.keySet().removeAll(exclude);
		con.fullKey2row.putAll(add);
	}
}
