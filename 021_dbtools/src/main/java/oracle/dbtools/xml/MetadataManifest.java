/*
 * Reads a JSON manifest into lists of resource entries, one list per category, plus DDL entries
 * that carry their own bind lists. createManifest parses the whole stream into a new instance
 * through the private setters, whose names match the JSON keys. After that the public accessors
 * only read. A key that is missing leaves its collection null, so callers must expect null both
 * for the manifest and for each section. Bind and DDLInfo get their hashing and ordering from
 * their string forms.
 */
package oracle.dbtools.xml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import oracle.dbtools.util.Logger;

public final class  MetadataManifest {

	/**
	 * Resource path of the manifest. createManifest does not use it, so the caller opens the
	 * stream from this path.
	 */
	public static final String METADATA_FILE = "META-INF/metadata.json";
	/**
	 * Each collection is filled from the JSON key that matches its setter's name and stays null
	 * when that key is absent.
	 */
	private Collection<String> types;
	private Collection<String> actions;
	private Collection<String> connections;
	private Collection<String> viewers;
	private Collection<String> reports;
	private Collection<String> commonQueries;
	private Collection<String> mcpQueries;
	/**
	 * Unlike the others, this holds structured entries and not plain strings.
	 */
	private Collection<DDLInfo> oracleddlinfo;
	private Collection<String> plsqlBlock;
	private Collection<String> snippets;
	private Collection<String> sqlMonitor;
	private Collection<String> gridQueries;
	
//	{
//	  "types": ["xml/MYOBJECTS.xml", "xml/GENERICOBJECTS.xml"],
//	  "actions": ["xml/myaction.xml"]
//	}
	
	public static MetadataManifest createManifest(InputStream in)
		throws IOException
	{

		MetadataManifest mf = null;

		// With this feature, a key that has no matching setter makes parsing fail instead of being
		// skipped. A misspelled section name therefore gives a null manifest, not one that
		// silently lacks that section.
		JSON json = JSON.std.with (JSON.Feature.FAIL_ON_UNKNOWN_BEAN_PROPERTY);
		try
		{
			mf = json.beanFrom(MetadataManifest.class, in);
		}
		catch (JsonProcessingException e)
		{
			// Parse failures, unknown keys included, are logged and swallowed here, while other
			// IOExceptions such as read errors still reach the caller.
			Logger.severe(MetadataManifest.class, e.getLocalizedMessage());
		}
		// Null when parsing failed.
		return mf;
	}

	@SuppressWarnings("unused")
	private void setTypes(Collection<String> types)
	{
		this.types = types;
	}
	
	@SuppressWarnings("unused")
	private void setActions(Collection<String> actions)
	{
		this.actions = actions;
	}
	
	@SuppressWarnings("unused")
	private void setConnections(Collection<String> connections)
	{
		this.connections = connections;
	}

	@SuppressWarnings("unused")
	private void setViewers(Collection<String> viewers)
	{
		this.viewers = viewers;
	}

	@SuppressWarnings("unused")
	private void setReports(Collection<String> reports)
	{
		this.reports = reports;
	}

	@SuppressWarnings("unused")
	private void setCommonQueries(Collection<String> commonQueries)
	{
		this.commonQueries = commonQueries;
	}

	@SuppressWarnings("unused")
	private void setMcpQueries(Collection<String> mcpQueries)
	{
		this.mcpQueries = mcpQueries;
	}

	@SuppressWarnings("unused")
	private void setOracleddlinfo(Collection<DDLInfo> oracleddlinfo)
	{
		this.oracleddlinfo = oracleddlinfo;
	}

	@SuppressWarnings("unused")
	private void setPlsqlBlock(Collection<String> plsqlBlock)
	{
		this.plsqlBlock = plsqlBlock;
	}

	@SuppressWarnings("unused")
	private void setSnippets(Collection<String> snippets)
	{
		this.snippets = snippets;
	}

	@SuppressWarnings("unused")
	private void setSqlMonitor(Collection<String> sqlMonitor)
	{
		this.sqlMonitor = sqlMonitor;
	}

	@SuppressWarnings("unused")
	private void setGridQueries(Collection<String> gridQueries)
	{
		this.gridQueries = gridQueries;
	}

	/**
	 * Accessors return the stored collection itself, not a copy. The result is null if the key was
	 * absent.
	 */
	public Collection<String> types()
	{
		return types;
	}

	public Collection<String> actions()
	{
		return actions;
	}
	
	public Collection<String> connections()
	{
		return connections;
	}

	public Collection<String> viewers()
	{
		return viewers;
	}

	public Collection<String> reports()
	{
		return reports;
	}

	public Collection<String> commonQueries()
	{
		return commonQueries;
	}

	public Collection<String> mcpQueries()
	{
		return mcpQueries;
	}

	/**
	 * Reads the list filled from the oracleddlinfo key by setOracleddlinfo.
	 */
	public Collection<DDLInfo> getOracleDDLInfo()
	{
		return oracleddlinfo;
	}

	public Collection<String> plsqlBlock()
	{
		return plsqlBlock;
	}

	public Collection<String> snippets()
	{
		return snippets;
	}

	public Collection<String> sqlMonitor()
	{
		return sqlMonitor;
	}

	public Collection<String> gridQueries()
	{
		return gridQueries;
	}

	/**
	 * A name/value pair whose identity and ordering come only from the combined string
	 * "name->value".
	 */
	public static class Bind implements Comparable<Bind>
	{
		String name;
		String value;
		@SuppressWarnings("unused")
		private void setName(String name)
		{
			this.name = name;
		}
		@SuppressWarnings("unused")
		private void setValue(String value)
		{
			this.value = value;
		}
		public String getName()
		{
			return name;
		}
		public String getValue()
		{
			return value;
		}
		@Override
		public String toString()
		{
			// String concatenation turns a null name or value into "null", so toString, hashCode
			// and compareTo do not throw on unset fields.
			return (getName() + "->" + getValue());
		}
		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}
		@Override
		public int compareTo(Bind bind)
		{
			// Compares the whole combined string. For example "A->z" sorts before "AB->a", because
			// '-' comes before 'B'.
			return toString().compareTo(bind.toString());
		}
	}

	/**
	 * One DDL entry: class name, object type, id, query XML and its binds. Hashing, ordering and
	 * toString use only the object type.
	 */
	public static class DDLInfo implements Comparable<DDLInfo>
	{
 
		String clazz;
		String objectType;
		String ddlId;
		String queryXML;
		Collection<Bind> binds;

		@SuppressWarnings("unused")
		private void setClazz(String clazz)
		{
			this.clazz = clazz;
		}

		@SuppressWarnings("unused")
		private void setObjectType(String objectType)
		{
			this.objectType = objectType;
		}

		@SuppressWarnings("unused")
		private void setDdlId(String ddlId)
		{
			this.ddlId = ddlId;
		}

		@SuppressWarnings("unused")
		private void setQueryXML(String queryXML)
		{
			this.queryXML = queryXML;
		}

		@SuppressWarnings("unused")
		private void setBinds(Collection<Bind> binds)
		{
			this.binds = binds;
		}

		public String getObjectType()
		{
			return objectType;
		}

		public String getQueryXML()
		{
			return queryXML;
		}

		public String getClazz()
		{
			return clazz;
		}

		public String getDdlId()
		{
			return ddlId;
		}

		public Collection<Bind> getBinds()
		{
			return binds;
		}

		@Override
		public String toString()
		{
			return getObjectType();
		}

		@Override
		public int hashCode()
		{
			// Throws NullPointerException when objectType was never set, and compareTo does the
			// same for either side.
			return getObjectType().hashCode();
		}

		@Override
		public int compareTo(DDLInfo ddlInfo)
		{
			return getObjectType().compareTo(ddlInfo.getObjectType());
		}
	}
}
