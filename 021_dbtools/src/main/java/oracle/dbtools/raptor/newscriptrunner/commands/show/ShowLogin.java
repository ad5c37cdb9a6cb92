package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ProviderForSQLPATH;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * SHOW LOGIN: where the login scripts run after each connect are found. glogin.sql (site
 * profile) is looked for in $ORACLE_HOME/sqlplus/admin and the shell's home folder; login.sql
 * (user profile) in the working directory, then each SQLPATH folder (then ORACLE_PATH).
 */
public class ShowLogin implements IShowCommand {

	private static final String[] ALIASES = new String[] { "login" };

	@Override
	public String[] getShowAliases() {
		return ALIASES;
	}

	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// Only the first file found is reported, which is the one earliest in search order.
		String glogin = firstOrNull(getLocations(ctx, "glogin.sql", false));
		String login = firstOrNull(getLocations(ctx, "login.sql", true));
		ctx.write("glogin.sql: " + (glogin != null ? glogin : "none") + "\n");
		ctx.write("login.sql: " + (login != null ? login : "none") + "\n");
		return true;
	}

	@Override
	public boolean needsDatabase() {
		return false;
	}

	@Override
	public boolean inShowAll() {
		return false;
	}

	/**
	 * The existing files with this name, in search order. With user true the working directory
	 * and the SQLPATH (or ORACLE_PATH) folders are searched, otherwise the site folders.
	 */
	public static ArrayList<String> getLocations(ScriptRunnerContext ctx, String fileName, boolean user) {
		List<String> folders = new ArrayList<>();
		if (user) {
			String cwd = ctx != null ? FileUtils.getCWD(ctx) : null;
			// Falls back to the JVM's working directory when the context gives none.
			folders.add(cwd != null ? cwd : System.getProperty("user.dir"));
			// SQLPATH folders come before ORACLE_PATH ones, so they win in firstOrNull.
			folders.addAll(sqlPath());
			folders.addAll(split(System.getenv("ORACLE_PATH")));
		} else {
			String oracleHome = System.getenv("ORACLE_HOME");
			if (oracleHome != null && !oracleHome.isEmpty()) {
				folders.add(oracleHome + File.separator + "sqlplus" + File.separator + "admin");
			}
			// The shell's home folder and its bin folder, searched after ORACLE_HOME.
			String home = System.getProperty("sqlcl.home");
			if (home != null && !home.isEmpty()) {
				folders.add(home);
				folders.add(home + File.separator + "bin");
			}
		}
		ArrayList<String> result = new ArrayList<>();
		for (String folder : folders) {
			File file = new File(folder, fileName);
			if (file.isFile()) {
				String path = file.getAbsolutePath();
				// A file reached through two folders is listed once.
				if (!result.contains(path)) {
					result.add(path);
				}
			}
		}
		return result;
	}

	public static String firstOrNull(List<String> locations) {
		return locations == null || locations.isEmpty() ? null : locations.get(0);
	}

	private static List<String> sqlPath() {
		ProviderForSQLPATH provider = SQLPLUSUtil.getSqlpathProvider();
		// The provider's list is preferred; the SQLPATH environment variable is used only when the
		// provider has none.
		if (provider != null && provider.getSQLPATH() != null) {
			return provider.getSQLPATH();
		}
		return split(System.getenv("SQLPATH"));
	}

	private static List<String> split(String path) {
		List<String> result = new ArrayList<>();
		if (path != null) {
			// Split on the platform separator (":" or ";"). Empty parts are skipped, so "a::b"
			// gives two folders.
			for (String part : path.split(File.pathSeparator)) {
				if (!part.trim().isEmpty()) {
					result.add(part.trim());
				}
			}
		}
		return result;
	}
}
