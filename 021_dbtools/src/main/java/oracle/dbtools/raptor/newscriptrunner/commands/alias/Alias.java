/*
 * Holds one alias: a name, description, group and a set of SQL queries keyed by connection or
 * database version. Both getQuery methods return the matched Query's SQL, or null when nothing
 * matches. Static helpers classify group names and host-command text. The predefined flag starts
 * false and can only be switched on.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.util.logging.Logger;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.ConnectionIdentifier;
import oracle.dbtools.raptor.query.ObjectQueries;
import oracle.dbtools.raptor.query.Query;

public class Alias {
	
	// These represent the definition part of an alias.
	private String name = null;
	private String desc = null;
	/**
	 * The first constructor replaces this empty set with the caller's object, which may be null;
	 * both getQuery methods check for that.
	 */
	private ObjectQueries queries = new ObjectQueries(null);
	private boolean _nullDefaults = false; // default is false
	private boolean _predefined = false;   // assume custom
	private String _group = null;
	
	protected static Logger LOGGER = Logger.getLogger(Alias.class.getName());
	
	// predefined group values
	public static final String GROUP_SYSTEM = "system";
	public static final String GROUP_REPORT = "report";
	public static final String GROUP_PSQL = "psql";
	public static final String GROUP_DEFAULT = "default";
	
	
	// lowest supported version
	public static final String MINVERSION = "8";
	
	public Alias(String aliasName, String description, ObjectQueries preBuiltQueries, 
			String group, boolean nullDefaults) {

		this.name = aliasName;
		this.desc = description;
		this.queries = preBuiltQueries;
		this._group = group;
		this._nullDefaults = nullDefaults;
	}
	
	public Alias(String aliasName, Query query, String description, 
			String group, boolean nullDefaults) {

		this.name = aliasName;
		this.desc = description;
		this._group = group;
		this._nullDefaults = nullDefaults;
		// This works only because the field initializer has already created the queries object
		// before the constructor body runs.
		this.queries.initQueries(query);
	}
	
	public String getName() {
		return this.name;
	}
	public String getDesc() {
		return this.desc;
	}
	public ObjectQueries getQueries() {
	    return this.queries;
	}
	
	/**
	 * Returns null when there is no query set or no query matches the connection.
	 */
	public String getQuery(ConnectionIdentifier id) {
	    String result = null;
	    Query q = null;
	    if (this.queries != null) {
	        q = this.queries.getQuery(id);
	    }
	    if (q != null) result = q.getSql();
	    return result;
	}
	/**
	 * Get the query for a particular database version.
	 * If no results found then simply null is returned.
	 * @param version version of database to retrieve SQL for
	 * @return matching SQL for version, otherwise null
	 */
	public String getQuery(Version version) {
	    String result = null;
	    Query q = null;
	    if (this.queries != null) {
	        q = this.queries.getQuery(version);
	    }
	    if (q != null) result = q.getSql();
	    return result;
	}

	/**
	 * The comparison ignores case, so "System" or "REPORT" counts as predefined. A null group
	 * returns false.
	 */
	public static boolean isPredefinedGroup(String group) {
		if ("default".equalsIgnoreCase(group)) return true;
		if ("system".equalsIgnoreCase(group)) return true;
		if ("psql".equalsIgnoreCase(group)) return true;
		if ("report".equalsIgnoreCase(group)) return true;
		return false;
	}
	
	/**
	 * "!" needs no trailing space, but the host abbreviations do, so "host" alone or "hostname"
	 * returns false. Lowercasing lets "HOST ls" match. cmd must not be null.
	 */
	public static boolean isHostCommand(String cmd) {
		if (cmd.toLowerCase().startsWith("!")) return true;
		if (cmd.toLowerCase().startsWith("ho ")) return true;
		if (cmd.toLowerCase().startsWith("hos ")) return true;
		if (cmd.toLowerCase().startsWith("host ")) return true;
		return false;
	}
	
	public boolean isNullDefaults() {
		return this._nullDefaults;
	}
	
	public boolean isPredefined() {
		return this._predefined;
	}
	
	/**
	 * This is a one-way switch: no method clears the flag.
	 */
	public void setPredefined() {
		this._predefined = true;
	}
	
	public String getGroup() {
		return this._group;
	}
}
