/*
 * DbObj identifies a database object by owner, type and name, with an optional path-like line, and
 * orders a collection of such objects for deployment. The ordering puts roles first. Next come
 * object grants whose target is absent from the input, then sequences. The rest follows a
 * dependency graph built from dictionary queries and passed to TransitiveClosure. Any objects left
 * over are appended in fixed type groups. Object grants are then moved to sit right after the
 * object they grant on. The Map overload moves entries marked "drop" to the front in reverse
 * order. Equality, hashing and sorting all depend only on owner, type and name, so line and
 * fileName never affect identity.
 */
package oracle.dbtools.extension.project.commands.export;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;

import oracle.arbori.util.DbObjNames;
import oracle.arbori.util.DictionaryViews;
import oracle.arbori.util.Pair;
import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;

import org.apache.commons.io.FileUtils;

/**
 * Lombok generates getters and setters for every field. Mutating owner, type or name changes
 * equals and hashCode, so do not do it while an instance sits in a hashed or tree collection.
 */
@Getter
@Setter
public class DbObj implements Comparable {
	private static final String MATERIALIZED_VIEW = "MATERIALIZED_VIEW";
	private static final String OBJECT_GRANTS_AS_GRANTOR = "OBJECT_GRANTS_AS_GRANTOR";
	/**
	 * parseObjectGrant matches this prefix case-insensitively. It expects names shaped like
	 * object_grants_as_grantor.<owner>.<type>.<name>, optionally ending in .to_<grantee>.
	 */
	private static final String OBJECT_GRANTS_AS_GRANTOR_PREFIX = "object_grants_as_grantor.";
	String owner;
	String name;
	String type;
	/**
	 * Path-like text carried through ordering. It is null for objects built from dictionary rows.
	 */
	String line;
	String fileName= null;

	public DbObj(String owner, String name, String type) {
		this(owner, name, type, null);
	}

	public DbObj(String owner, String name, String type, String line) {
		this.owner = DbObjNames.handleMixedCase(owner);
		this.name = DbObjNames.handleMixedCase(name);
		// With no line, the raw owner and name are kept, so dictionary-built objects hold the
		// values exactly as the driver returned them.
		if (line == null) {
			this.owner = owner;
			this.name = name;
		}

		// Object grants take their name from the file path following "/object_grants/"
		if (OBJECT_GRANTS_AS_GRANTOR.equals(this.name) && null != line) {
			String object_grants = "/object_grants/";
			// Example: for the line src/object_grants/hr.emp.sql, the substring between the marker
			// and ".sql" gives the name HR.EMP.
			int from = line.indexOf(object_grants) + object_grants.length();
			int to = line.indexOf(".sql", from);
			if (0 < from && 0 < to && to < line.length()) {
				this.name = line.substring(from, to).toUpperCase();
			}
		}

		// type must be non-null, because it is upper-cased here.
		this.type = type.toUpperCase();
		this.line = line;
		// fileName is taken after any grant renaming, so it equals the final name.
		fileName = this.name;
	}

	/**
	 * Every value in input must be non-null. A null value throws in the equalsIgnoreCase check
	 * below.
	 */
	public static List<DbObj> order(Map<DbObj, String> input, Connection conn) throws Exception {
		List<DbObj> all = order(input.keySet(), conn, input);

		LinkedList<DbObj> drop = new LinkedList<DbObj>();
		List<DbObj> rest = new LinkedList<DbObj>();

		for (DbObj obj : all) {
			if (input.get(obj).equalsIgnoreCase("drop")) {
				drop.add(obj);
			} else {
				rest.add(obj);
			}
		}

		// then reverse order for drop
		List<DbObj> ret = new LinkedList<DbObj>();
		// The descending iterator drops dependents before the objects they depend on. Example: if
		// A, B and C are ordered and all marked drop, they come out as C, B, A.
		for (Iterator<DbObj> i = drop.descendingIterator(); i.hasNext();) {
			ret.add(i.next());
		}
		// then add all the others
		ret.addAll(rest);

		return ret;

	}

	public static List<DbObj> order(Collection<DbObj> input, Connection conn) throws Exception {
		// An empty action map means no grant is treated as a drop, so every parseable grant can be
		// relocated.
		return order(input, conn, Collections.emptyMap());
	}

	private static List<DbObj> order(Collection<DbObj> input, Connection conn, Map<DbObj, String> actions) throws Exception {
		// Some objects require others to be installed
		List<DbObj> ret = new LinkedList<DbObj>();
		// When only 1 - then just return the same list
		if (input.size() == 1) {
			for (DbObj tmp : input) {
				ret.add(tmp);
			}
			return ret;
		}

		// Order inputs
		List<DbObj> sorted = sort(input);

		// Add roles as they need to go first followed by grants, sequences
		List<DbObj> remove = new LinkedList<DbObj>();
		Set<String> schemas = new HashSet<String>();
		for (DbObj obj : sorted) {
			if ("ROLE".equals(obj.type)) {
				ret.add(obj);
				remove.add(obj);
			} else if (! "OBJECT_GRANT".equals(obj.type)) {
				// The collected schemas become the owner filter for the dictionary queries below.
				schemas.add(obj.owner);
			}
		}

		// A grant whose target is absent from the input is placed early, because it has nothing to
		// follow. If the name cannot be parsed, the fallback GRANT-typed object matches an input
		// entry only when one of that type exists.
		for (DbObj o: sorted) {
			if ("OBJECT_GRANT".equals(o.type)) {
				DbObj grantedObject = new DbObj(o.owner, o.name, "GRANT");
				ParsedObjectGrant parsedObjectGrant = parseObjectGrant(o.name);
				if (parsedObjectGrant != null) {
					grantedObject = toDbObj(parsedObjectGrant);
				} else {
					GeneralMessages.debugMessage("Failed to parse object grant name during ordering: " + o.name);
				}

				if (!input.contains(grantedObject)) {
					ret.add(o);
					remove.add(o);
				}
			}
		}

		for (DbObj o: sorted) {
			if ("SEQUENCE".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		// removeAll goes through equals, so the removed entries are matched by owner, type and
		// name.
		sorted.removeAll(remove);

		// Create a transitive graph of the dependencies and add the objects in its order
		TransitiveClosure order = null;
		// With more than 500 inputs, one query fetches every dependency in the schemas. With
		// fewer, object ids are resolved first and a hierarchical query walks only from the input
		// objects.
		if (500 < input.size()) {
			String query = "select * from (SELECT OWNER          ,\nNAME                       ,\nTYPE                       ,\nREFERENCED_OWNER           ,\n"
					+ "REFERENCED_NAME            ,\nREFERENCED_TYPE            ,\nREFERENCED_LINK_NAME       ,\nDEPENDENCY_TYPE            ,\n'ALL_DEPENDENCIES' EXPORT_TYPE from sys.all_dependencies) all_dependencies \n";

			// Reuse objects filter to add a where clause that just handles the owner
			Map<String, String> tmpFilters = new HashMap<String, String>();
			List<String> cs = Filters.addSchemas(schemas);
			for (String filter : cs) {
				tmpFilters.put(filter, " object owners");
			}
			query = Filters.apply(query, tmpFilters);
			query = new DictionaryViews(conn).translate(query);
			GeneralMessages.debugMessage("/* Query ALL_DEPENDENCIES: */\n" + query);
			LinkedList<Pair<Object, Object>> links = new LinkedList<Pair<Object,Object>>();
			// The current-schema condition is added only when the lowercase text "owner" is absent
			// from the query.
			if (0 > query.indexOf("owner")) {
				query += " and owner = '" + conn.getSchema().toUpperCase() + "' -- current connection \n";
			}
			long t1 = System.currentTimeMillis();
			if (conn.isValid(5000) && !conn.isClosed()) {
				try (Statement stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(query);) {
					GeneralMessages.debugMessage("Elapsed = " + (System.currentTimeMillis() - t1) / 1000 + "s");
					while (rs.next()) {
						String rName = rs.getString("REFERENCED_NAME");
						String name = rs.getString("NAME");
						String rOwner = rs.getString("REFERENCED_OWNER");
						String owner = rs.getString("OWNER");
						// Dictionary type names are converted to metadata type names so graph
						// nodes can equal the input objects.
						String rType = DbmsMetadata.toMetadataTypeName(rs.getString("REFERENCED_TYPE"));
						String type = DbmsMetadata.toMetadataTypeName(rs.getString("TYPE"));
						DbObj rObj = new DbObj(rOwner, rName, rType);
						DbObj obj = new DbObj(owner, name, type);
						// A table that the input lists as a queue table is relabelled, so the node
						// matches that input entry.
						if ("TABLE".equals(type)) {
							if (isAQQueueTable(sorted, owner, name)) {
								obj = new DbObj(owner, name, "AQ_QUEUE_TABLE");
							}
						}

						// A materialized view's link to its own same-named container table is
						// skipped. Keeping it would make the view depend on an object with its own
						// owner and name.
						if (name.equals(rName) && owner.equals(rOwner) && MATERIALIZED_VIEW.equals(type) && "TABLE".equals(rType))
							continue;

						// check whether MATERIALIZED_VIEW with same name as table - if so
						// change table to mv (only after checking owner)
						if ("TABLE".equals(rType)) {
							if (isMV(sorted, rOwner, rName)) {
								rObj = new DbObj(rOwner, rName, MATERIALIZED_VIEW);
							} else if (isAQQueueTable(sorted, rOwner, rName)) {
								rObj = new DbObj(rOwner, rName, "AQ_QUEUE_TABLE");
							}
						}

						// Each pair is stored as referenced object first and dependent second, the
						// same shape as the DBMS_AQADM links.
						links.add(new Pair<Object, Object>(rObj, obj));
					}

				}
			}
			// The AQ links are added even when the connection check fails and no rows were read.
			links.addAll(getAQQueueTableDbmsAqadmLinks(sorted));

			order = TransitiveClosure.getInstance(links);
		} else {
			String query = "select owner,object_name,subobject_name,object_type, object_id from all_objects";

			// Reuse objects filter to add a where clause that just handles the owner
			Map<String, String> tmpFilters = new HashMap<String, String>();
			// e.g. SQL_PLAN_ROW_TYPE CAPT_FILE_TYPE TD_ERRORS_ROW
			tmpFilters.put("subobject_name is null", "e.g. SQL_PLAN_ROW_TYPE");
			// Also excludes rows whose object name is JAVASCRIPT.
			tmpFilters.put("object_name not in ('JAVASCRIPT')", "");
			List<String> cs = Filters.addSchemas(schemas);
			for (String filter : cs) {
				tmpFilters.put(filter, " object owners");
			}
			query = Filters.apply(query, tmpFilters);
			query = new DictionaryViews(conn).translate(query);
			GeneralMessages.debugMessage("/* Query ALL_OBJECTS: */\n" + query);
			LinkedList<Pair<Object, Object>> links = new LinkedList<Pair<Object,Object>>();
			if (0 > query.indexOf("owner")) {
				query += " and owner = '" + conn.getSchema().toUpperCase() + "' -- current connection \n";
			}
			// obj2id is a TreeMap keyed through compareTo. A later row with the same owner, type
			// and name overwrites the stored id, while id2obj keeps every id.
			Map<DbObj, Integer> obj2id = new TreeMap<DbObj, Integer>();
			Map<Integer, DbObj> id2obj = new TreeMap<Integer, DbObj>();
			long t1 = System.currentTimeMillis();
			int cnt = 0;
			if (conn.isValid(5000) && !conn.isClosed()) {
				try (Statement stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(query);) {
					GeneralMessages.debugMessage("Elapsed = " + (System.currentTimeMillis() - t1) / 1000 + "s");
					while (rs.next()) {
						cnt++;
						String name = rs.getString("OBJECT_NAME");
						String owner = rs.getString("OWNER");
						String type = DbmsMetadata.toMetadataTypeName(rs.getString("OBJECT_TYPE"));
						int id = rs.getInt("OBJECT_ID");
						DbObj obj = new DbObj(owner, name, type);
						if ("TABLE".equals(type)) {
							if (isAQQueueTable(sorted, owner, name)) {
								obj = new DbObj(owner, name, "AQ_QUEUE_TABLE");
							}
						}

						if (obj2id.containsKey(obj)) {
							
						}
						obj2id.put(obj, id);
						id2obj.put(id, obj);
					}

				}
			}

			// Builds a comma-separated list of the dictionary ids of input objects; objects that
			// were not found are skipped. A newline follows every tenth id, so the eleventh id
			// starts a new line after its comma.
			String idList = "";
			int i=0;
			for (DbObj o2:sorted) {
				Integer oid = obj2id.get(o2);
				if (null == oid)
					continue;
				if (0 < i++)
					idList += ",";
				idList += oid;
				if (0 == i%10)
					idList += "\n";
			}

			// For each (referenced, dependent) pair, keeps the greatest CONNECT BY level seen.
			// Example: if the pair appears at level 1 and then at level 3, it is stored with 3.
			Map<Pair<Object, Object>, Integer> distances = new HashMap<Pair<Object,Object>, Integer>();
			// The walk starts at the input ids and follows dependents through PRIOR object_id =
			// referenced_object_id. NOCYCLE stops the walk from looping on circular dependencies.
			query = "select object_id,referenced_object_id,level from public_dependency \n"
					+ "start with referenced_object_id in (" + idList + ")\n"
					+ "CONNECT BY NOCYCLE  PRIOR object_id = referenced_object_id\n";
			GeneralMessages.debugMessage("/* Query ALL_OBJECTS: */\n" + query);
			// This query is skipped when idList is empty, since an empty IN list is invalid SQL.
			if (conn.isValid(5000) && !conn.isClosed() && 0 < idList.length()) {
				try (	Statement stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(query);) {
					GeneralMessages.debugMessage("Elapsed = " + (System.currentTimeMillis() - t1) / 1000 + "s");
					while (rs.next()) {
						int oid = rs.getInt("OBJECT_ID");
						// Rows whose ids were not loaded from all_objects are ignored.
						DbObj obj = id2obj.get(oid);
						if (null == obj)
							continue;
						int rid = rs.getInt("REFERENCED_OBJECT_ID");
						DbObj robj = id2obj.get(rid);
						if (null == robj)
							continue;
						int level = rs.getInt("level");
						Integer prior = distances.get(new Pair<Object, Object>(robj, obj));
						if (null != prior && prior >= level)
							continue;
						distances.put(new Pair<Object, Object>(robj, obj), level);
					}

				}
			}

			// DBMS_AQADM links are forced to distance 1, replacing any level found by the query.
			for (Pair<Object, Object> link : getAQQueueTableDbmsAqadmLinks(sorted)) {
				distances.put(link, 1);
			}

			order = TransitiveClosure.getInstance(distances);
		}

		for (Object tmp : order.order()) {
			DbObj o = (DbObj) tmp;
			// Each graph node is rebuilt with the line of its matching input entry. Nodes with no
			// match in sorted are ignored, and removing matches ensures each object is emitted
			// once.
			String line = getLineFromDbObj(sorted, o.name, o.owner, o.type);
			DbObj obj = new DbObj(o.owner, o.name, o.type, line);
			if (sorted.contains(obj)) {
				ret.add(obj);
				sorted.remove(obj);
			}
		}

		// Objects missing from the dependency graph are appended grouped by type
		remove = new LinkedList<DbObj>();
		for (DbObj o: sorted) {
			if ("TABLE".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("VIEW".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("COMMENT".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if (MATERIALIZED_VIEW.equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("MATERIALIZED_VIEW_LOG".equals(o.type)) {
                boolean handled = false;
                // The log file is looked up under <project root>/src/database/<current connection
                // schema>/materialized_view_logs/<name>.sql. The project root falls back to
                // user.dir.
                Path projectRoot = ProjectConfig.getCurrentWorkingProjectRoot();
                if (projectRoot == null){
                    projectRoot = Path.of(System.getProperty("user.dir"));
                }
                Path databasePath = Paths.get(projectRoot.toString(), "src", "database" );
                String currSchema = ProjectConfig.getCurrentContext().getCurrentConnection().getSchema();
                Path mvLogPath = Paths.get(databasePath.toString(), currSchema.toLowerCase(), "materialized_view_logs", o.name.toLowerCase() + ".sql");
                if (mvLogPath.toFile().exists()) {
                    String mvLogContent = FileUtils.readFileToString(mvLogPath.toFile(), StandardCharsets.UTF_8);
                    SqlRecognizer sqlRecognizer = new SqlRecognizer(mvLogContent);
                    String masterObj = sqlRecognizer.getReferencedTypes().get(0);

                    // Place the log right after its master object
                    for (int i = 0; i < ret.size(); i++) {
                        // Only the name is compared, against the upper-cased first referenced
                        // type. The log goes after the first entry with that name, whatever its
                        // owner or type. If the file is missing or there is no match, the log is
                        // appended.
                        if (ret.get(i).name.equals(masterObj.toUpperCase())) {
                            ret.add(i + 1, o);
                            remove.add(o);
                            handled = true;
                            break;
                        }
                    }
                }
                if (!handled) {
                    ret.add(o);
                    remove.add(o);
                }
			}
		}
		for (DbObj o: sorted) {
			if ("INDEX".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("PACKAGE_SPEC".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("TYPE_SPEC".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("SYNONYM".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("AQ_QUEUE_TABLE".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("PROGRAM".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("SCHEDULE".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		for (DbObj o: sorted) {
			if ("JOB".equals(o.type)) {
				ret.add(o);
				remove.add(o);
			}
		}
		sorted.removeAll(remove);

		// Everything else is appended in sorted order, so unlisted types follow and grants come
		// last.
		ret.addAll(sorted);

		moveObjectGrantsAfterReferencedObjects(ret, actions);

		return ret;

	}

	/**
	 * Returns a new list and leaves input unchanged. List.sort is stable, and ordering comes from
	 * compareTo.
	 */
	public static List<DbObj> sort(Collection<DbObj> input) {
		LinkedList<DbObj> ret = new LinkedList<DbObj>(input);
		ret.sort(new Comparator<DbObj>() {
			@Override
			public int compare(DbObj s1, DbObj s2) {
				return s1.compareTo(s2);
			}
		});
		return ret;
	}

	/**
	 * Adds a link from the SYS.DBMS_AQADM package body to every queue table, or none when that
	 * body is not in the input.
	 */
	private static List<Pair<Object, Object>> getAQQueueTableDbmsAqadmLinks(List<DbObj> input) {
		DbObj aqadmBody = findDbmsAqadmPackageBody(input);
		if (aqadmBody == null) {
			return Collections.emptyList();
		}

		List<Pair<Object, Object>> links = new LinkedList<Pair<Object, Object>>();
		for (DbObj obj : input) {
			if ("AQ_QUEUE_TABLE".equals(obj.type)) {
				links.add(new Pair<Object, Object>(aqadmBody, obj));
			}
		}
		return links;
	}

	/**
	 * Returns the first package body whose owner is SYS and whose name is DBMS_AQADM, both
	 * compared ignoring case, or null.
	 */
	private static DbObj findDbmsAqadmPackageBody(Collection<DbObj> objects) {
		for (DbObj obj : objects) {
			if ("PACKAGE_BODY".equals(obj.type)
					&& "SYS".equalsIgnoreCase(obj.owner)
					&& "DBMS_AQADM".equalsIgnoreCase(obj.name)) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Owner and name are compared case-sensitively against a MATERIALIZED_VIEW entry.
	 */
	private static boolean isMV(List<DbObj> input, String rOwner, String rName) {
		for (DbObj o : input) {
			if (! (o.name.equals(rName) && o.owner.equals(rOwner) && o.type.equals(MATERIALIZED_VIEW))) continue;
			return true;
		}
		return false;
	}

	private static boolean isAQQueueTable(List<DbObj> input, String rOwner, String rName) {
		for (DbObj o : input) {
			if (! (o.name.equals(rName) && o.owner.equals(rOwner) && o.type.equals("AQ_QUEUE_TABLE"))) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the line of the first exact match on name, owner and type, or null.
	 */
	private static String getLineFromDbObj(List<DbObj> input, String name, String owner, String type) {
		for (DbObj obj : input) {
			if (obj.name.equals(name) && obj.owner.equals(owner) && obj.type.equals(type)) {
				return obj.line;
			}
		}
		return null;
	}

	private static DbObj toDbObj(ParsedObjectGrant parsedObjectGrant) {
		// Mixed-case handling is applied here because the three-argument constructor keeps owner
		// and name raw. Without it, the result might not equal input entries, which pass through
		// that handling.
		return new DbObj(
				DbObjNames.handleMixedCase(parsedObjectGrant.owner()),
				DbObjNames.handleMixedCase(parsedObjectGrant.name()),
				parsedObjectGrant.type().toUpperCase(Locale.ROOT));
	}

	/**
	 * Grants are collected in their current order and processed from last to first. Each one is
	 * reinserted right after its target. Example: with T, G1, G2 (both grants on T), G2 is placed
	 * after T first and then G1, giving T, G1, G2. Grants marked drop stay where they are.
	 */
	private static void moveObjectGrantsAfterReferencedObjects(List<DbObj> ordered, Map<DbObj, String> actions) {
		List<DbObj> grants = new ArrayList<DbObj>();
		for (DbObj grant : ordered) {
			if (!"OBJECT_GRANT".equals(grant.type) || parseObjectGrant(grant.name) == null) {
				continue;
			}
			grants.add(grant);
		}

		for (ListIterator<DbObj> grantsToMove = grants.listIterator(grants.size()); grantsToMove.hasPrevious();) {
			DbObj grant = grantsToMove.previous();
			ParsedObjectGrant parsedObjectGrant = parseObjectGrant(grant.name);
			if ("drop".equalsIgnoreCase(actions.get(grant))) {
				continue;
			}

			int originalIndex = ordered.indexOf(grant);
			// The grant is removed before its target is searched for, so its own position cannot
			// shift the target's index. The fallback reinserts it at the same index, restoring the
			// original order.
			ordered.remove(originalIndex);

			int index = ordered.indexOf(toDbObj(parsedObjectGrant));
			if (index >= 0) {
				ordered.add(index + 1, grant);
			} else {
				// Fallback to the original location when the referenced object cannot be resolved.
				ordered.add(originalIndex, grant);
			}
		}
	}

	/**
	 * Example: owner hr, name emp, type table produces "TABLE  hr.emp", with two spaces. Owner and
	 * name stay raw because no line is given.
	 */
	public static String qualifiedName(String owner, String name, String type) {
		return new DbObj(owner, name, type).toString();
	}

	/**
	 * Example: object_grants_as_grantor.HR.TABLE.EMP.to_SCOTT yields owner HR, type TABLE and name
	 * EMP. The method returns null when the prefix is missing, the owner or type is empty, nothing
	 * follows the type, or the name is blank.
	 */
	static ParsedObjectGrant parseObjectGrant(String objectGrantName) {
		if (objectGrantName == null) {
			return null;
		}
		if (!objectGrantName.regionMatches(
				true,
				0,
				OBJECT_GRANTS_AS_GRANTOR_PREFIX,
				0,
				OBJECT_GRANTS_AS_GRANTOR_PREFIX.length())) {
			return null;
		}

		String payload = objectGrantName.substring(OBJECT_GRANTS_AS_GRANTOR_PREFIX.length());
		int ownerEnd = payload.indexOf('.');
		// ownerEnd <= 0 rejects a missing dot as well as an empty owner. A dot at the very end
		// leaves no type.
		if (ownerEnd <= 0 || ownerEnd == payload.length() - 1) {
			return null;
		}

		int typeEnd = payload.indexOf('.', ownerEnd + 1);
		// typeEnd <= ownerEnd + 1 covers both a missing second dot (-1) and an empty type.
		if (typeEnd <= ownerEnd + 1 || typeEnd == payload.length() - 1) {
			return null;
		}

		String owner = payload.substring(0, ownerEnd);
		String type = payload.substring(ownerEnd + 1, typeEnd);
		String name = payload.substring(typeEnd + 1);
		// Only the last ".to_" segment is stripped, matched ignoring case, so a name without that
		// suffix keeps all its dots.
		int granteeSuffix = name.toLowerCase(Locale.ROOT).lastIndexOf(".to_");
		if (granteeSuffix >= 0) {
			name = name.substring(0, granteeSuffix);
		}
		if (name.isBlank()) {
			return null;
		}

		return new ParsedObjectGrant(owner, name, type);
	}

	@Override
    public String toString() {
		// hashCode depends on this string, so it must stay a function of type, owner and name
		// only.
		return type + "  " + owner + "." + name;
	}

	@Override
	public boolean equals(Object obj) {
		// The argument must be a non-null DbObj, because compareTo casts it and reads its fields.
		return compareTo(obj) == 0;
	}
	@Override
	public int compareTo(Object o) {
		DbObj cmp = (DbObj) o;
		String owner1 = owner;
		String type1 = type;
		String name1 =  name;
		String owner2 = cmp.owner;
		String type2 = cmp.type;
		String name2 =  cmp.name;
		// An OBJECT_GRANT sorts after any other type. Otherwise objects compare by owner, then
		// type, then name, all case-sensitive.
		if ("OBJECT_GRANT".equals(type1) && !"OBJECT_GRANT".equals(type2))
			return 1;
		else if (!"OBJECT_GRANT".equals(type1) && "OBJECT_GRANT".equals(type2))
			return -1;
		int ret = owner1.compareTo(owner2);
		if (0 != ret) return ret;
		ret = type1.compareTo(type2);
		if (0 != ret) return ret;
		return name1.compareTo(name2);
	}
	@Override
	public int hashCode() {
		// Consistent with equals, since both rest solely on type, owner and name.
		return toString().hashCode();
	}

	/**
	 * Holds the owner, type and name parsed from an object grant name. parseObjectGrant leaves
	 * their case untouched.
	 */
	record ParsedObjectGrant(String owner, String name, String type) {
	}

}
