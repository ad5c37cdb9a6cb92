package oracle.dbtools.raptor.newscriptrunner.commands.ddl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Generates the DDL of a database object with DBMS_METADATA.GET_DDL on the connection, and writes
 * it to the context or to a file.
 */
public class DbmsMetadataDDLGenerator {

	private final Connection conn;
	private final ScriptRunnerContext ctx;

	public DbmsMetadataDDLGenerator(Connection conn, ScriptRunnerContext ctx) {
		this.conn = conn;
		this.ctx = ctx;
	}

	/**
	 * Writes the DDL of [schema.]object. Without an object type the type is looked up in the
	 * dictionary. With a file name the DDL goes to that file (relative names are taken from the
	 * working directory), appended when append is true; otherwise it is written to the context.
	 */
	public void processDDL(String object, String objectType, String fileName, boolean append) {
		if (object == null || object.trim().isEmpty()) {
			return;
		}
		String owner = null;
		String name = object.trim();
		// A dot inside double quotes does not split. dot > 0 means a leading dot leaves the whole
		// text as the name.
		int dot = indexOfUnquotedDot(name);
		if (dot > 0) {
			owner = normalize(name.substring(0, dot));
			name = name.substring(dot + 1);
		}
		// Quoted names keep their case; unquoted ones are upper cased to match the dictionary.
		name = normalize(name);
		try {
			if (owner == null) {
				// May still be null; the lookup and GET_DDL then use their owner-less forms.
				owner = currentSchema();
			}
			// A given type is used without a dictionary check, so a wrong type surfaces as an
			// SQLException message.
			String type = objectType != null ? objectType.trim().toUpperCase(Locale.ROOT) : lookupType(owner, name);
			if (type == null) {
				ctx.write("Object " + (owner != null ? owner + "." : "") + name + " not found.\n");
				return;
			}
			// GET_DDL wants underscored type names, hence the mapping.
			String ddl = getDDL(metadataType(type), name, owner);
			if (ddl == null) {
				ctx.write("Object " + (owner != null ? owner + "." : "") + name + " not found.\n");
				return;
			}
			ddl = ddl.trim();
			if (fileName != null) {
				writeFile(fileName, ddl, append);
			} else {
				ctx.write(ddl + "\n");
			}
		} catch (SQLException e) {
			ctx.write(e.getLocalizedMessage() + "\n");
		} catch (IOException e) {
			ctx.write(e.getLocalizedMessage() + "\n");
		}
	}

	private String getDDL(String type, String name, String owner) throws SQLException {
		// Without an owner, GET_DDL falls back to its default schema.
		String sql = owner != null ? "SELECT DBMS_METADATA.GET_DDL(?, ?, ?) FROM DUAL"
				: "SELECT DBMS_METADATA.GET_DDL(?, ?) FROM DUAL";
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, type);
			stmt.setString(2, name);
			if (owner != null) {
				stmt.setString(3, owner);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Object value = rs.getObject(1);
				if (value instanceof Clob) {
					Clob clob = (Clob) value;
					// getSubString is 1-based, so this reads the CLOB from its first character to
					// its end.
					return clob.getSubString(1, (int) clob.length());
				}
				return value != null ? value.toString() : null;
			}
		}
	}

	private String currentSchema() throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM DUAL");
				ResultSet rs = stmt.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * The type of the object; a package or type is asked for as a whole (spec and body).
	 */
	private String lookupType(String owner, String name) throws SQLException {
		String sql = owner != null
				? "SELECT OBJECT_TYPE FROM ALL_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? ORDER BY OBJECT_TYPE"
				: "SELECT OBJECT_TYPE FROM USER_OBJECTS WHERE OBJECT_NAME = ? ORDER BY OBJECT_TYPE";
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			int i = 1;
			if (owner != null) {
				stmt.setString(i++, owner);
			}
			stmt.setString(i, name);
			try (ResultSet rs = stmt.executeQuery()) {
				String found = null;
				while (rs.next()) {
					String type = rs.getString(1);
					// Rows come sorted by type, and the first one is kept unless PACKAGE or TYPE
					// turns up, which wins. For PACKAGE plus PACKAGE BODY this gives PACKAGE,
					// whose DDL covers spec and body.
					if ("PACKAGE".equals(type) || "TYPE".equals(type) || found == null) {
						found = type;
					}
				}
				return found;
			}
		}
	}

	/**
	 * Dictionary object type to DBMS_METADATA object type, e.g. "PACKAGE BODY" to PACKAGE_BODY and
	 * "MATERIALIZED VIEW" to MATERIALIZED_VIEW; "DATABASE LINK" is DB_LINK.
	 */
	private static String metadataType(String type) {
		String t = type.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
		if (t.equals("DATABASE_LINK")) {
			return "DB_LINK";
		}
		// Jobs are asked for under DBMS_METADATA's PROCOBJ type.
		if (t.equals("JOB")) {
			return "PROCOBJ";
		}
		return t;
	}

	private void writeFile(String fileName, String ddl, boolean append) throws IOException {
		File file = new File(fileName);
		// A relative name is resolved against the shell's working directory when there is one,
		// else the JVM's.
		if (!file.isAbsolute()) {
			String cwd = FileUtils.getCWD(ctx);
			if (cwd != null) {
				file = new File(cwd, fileName);
			}
		}
		// CREATE with TRUNCATE_EXISTING overwrites; with APPEND, DDLs accumulate. The line
		// separator keeps appended DDLs from running together.
		Files.write(file.toPath(), (ddl + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE,
				append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE);
	}

	private static int indexOfUnquotedDot(String text) {
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == '.' && !quoted) {
				return i;
			}
		}
		return -1;
	}

	private static String normalize(String identifier) {
		String id = identifier.trim();
		// Quoted identifiers are kept verbatim without their quotes. Unquoted ones are upper
		// cased.
		if (id.length() >= 2 && id.startsWith("\"") && id.endsWith("\"")) {
			return id.substring(1, id.length() - 1);
		}
		return id.toUpperCase(Locale.ROOT);
	}
}
