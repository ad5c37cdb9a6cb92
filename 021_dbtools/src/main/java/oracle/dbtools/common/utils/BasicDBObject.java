/*
 * Describes a database object by connection name, schema, object name, type and child name. The
 * fields are filled either through the nested Builder or by parsing a URL with DBURLUtil. Both
 * paths apply the same rule: with an object name the type is kept as given, and without one it
 * becomes a folder type, while the given type is always kept in m_folderType. Most getters call
 * the loadDBData hook before reading a field. The JDBC connection is resolved from the connection
 * name on first use unless one was supplied.
 */
package oracle.dbtools.common.utils;

import java.net.URL;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.db.ConnectionResolver;

public class BasicDBObject {

	// Builder to construct {@link BasicDBObject}
	public static class Builder {

		private String objectName;
		private String schema;
		private String objectType;
		private String childName;
		private String connName;
		private Connection connection;

		public Builder objectName(String objectName) {
			this.objectName = objectName;
			return this;
		}

		public Builder schema(String schema) {
			this.schema = schema;
			return this;
		}

		public Builder objectType(String objectType) {
			this.objectType = objectType;
			return this;
		}

		public Builder childName(String childName) {
			this.childName = childName;
			return this;
		}

		public Builder connName(String connName) {
			this.connName = connName;
			return this;
		}

		public Builder connection(Connection connection) {
            this.connection = connection;
            return this;
        }


		public BasicDBObject build() {
			return new BasicDBObject(this);
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	protected static String FOLDER = "_FOLDER";

	protected URL m_url;
	protected String m_name;
	protected String m_schema;
	protected String m_type;
	protected String m_folderType;
	protected String m_childName;
	protected String m_connName;
	protected String m_catalog;
	protected Connection m_conn;


	/**
	 * Only build() reaches this constructor, so m_url and m_catalog stay null here. Example:
	 * objectName "EMP" with type "TABLE" gives m_type "TABLE"; with no objectName it gives m_type
	 * "TABLE_FOLDER" and m_folderType "TABLE".
	 */
	private BasicDBObject(Builder builder) {
		m_connName = builder.connName;
		m_name = builder.objectName;
		String type = builder.objectType;
		m_type = ModelUtil.hasLength(m_name) ? type : createFolderType(type);
		m_folderType = type;
		m_schema = builder.schema;
		m_childName = builder.childName;
		m_conn = builder.connection;
	}

	protected BasicDBObject() {
	}

	public BasicDBObject(URL url) {
		m_url = url;
		DBURLUtil.ParsedURL parsedURL = DBURLUtil.getParsedURL(url);
		m_connName = parsedURL.getConnectionName();
		m_name = parsedURL.getObjectName();
		String type = parsedURL.getObjectType();
		if (ModelUtil.hasLength(m_name)) {
			m_type = type;
		} else {
			m_type = createFolderType(type);
		}
		m_folderType = type;
		m_schema = parsedURL.getSchema();
		m_catalog = parsedURL.getCatalog();
		m_childName = parsedURL.getChildName();
	}

	public String getCatalog() {
		loadDBData();
		assert (null == m_catalog) || (m_catalog != null);
		return null;
	}

	/**
	 * Joins the connection type and object type with '#', so a named table gives "Oracle#TABLE"
	 * and a folder gives "Oracle#TABLE_FOLDER".
	 */
	public String getKey() {
		loadDBData();
		return getKey(getConnectionType(), getObjectType());
	}

	public static String getKey(String connType, String objType) {
		return connType + "#" + objType;
	}

	protected static String createFolderType(String baseType) {
		return baseType + FOLDER;
	}

	public String getObjectType() {
		loadDBData();
		return m_type;
	}

	public String getObjectFolderType() {
		loadDBData();
		return m_folderType;
	}

	/**
	 * Unlike the getters, this reads m_type without calling loadDBData first.
	 */
	public boolean isObjectFolderType() {
		return m_type.endsWith(FOLDER);
	}

	public String getChildName() {
		loadDBData();
		return m_childName;
	}

	/**
	 * If resolution throws, the trace is printed and null is returned; m_conn stays null, so the
	 * next call asks ConnectionResolver again.
	 */
	public Connection getConnection() {
		if (m_conn == null) {
			try {
				m_conn = ConnectionResolver.getConnection(m_connName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return m_conn;
	}

	public void setConnection(Connection conn) {
		m_conn = conn;
	}
	
	public String getConnectionName() {
		loadDBData();
		return m_connName;
	}

	public String getConnectionType() {
		loadDBData();
		return "Oracle";
	}

	public String getObjectName() {
		loadDBData();
		return m_name;
	}

	public String getSchemaName() {
		loadDBData();
		return m_schema;
	}

	public URL getURL() {
		loadDBData();
		return m_url;
	}

	public Map<String, Object> getDictionary() {
		return DBObjectHandler.getDictionary(this);
	}

	/**
	 * Empty in this class; the getters call it before reading fields, so an override can fill them
	 * on demand.
	 */
	public synchronized void loadDBData() {
	}

	public synchronized void reloadDBData() {
	}

	public static void main(String[] args) {
	}
}
