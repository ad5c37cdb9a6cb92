package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;

/**
 * Connector types whose spec has the SQL*Plus form
 * <pre>{ user[/password][@connect_identifier] | / } [AS role] [EDITION=edition]</pre>
 * and that accept connect plugins (authentication methods).
 */
public abstract class StandardFormConnectorType extends AbstractConnectorType {

	/**
	 * The edition is taken off first because it comes last, after any AS role. For example,
	 * "scott/tiger as sysdba edition=e1" leaves "scott/tiger as sysdba". A double quoted value may
	 * hold spaces, and its quotes are stripped.
	 */
	private static final Pattern EDITION_PATTERN = Pattern.compile("(?i)(^|\\s+)edition\\s*=\\s*(\"[^\"]*\"|\\S+)\\s*$");
	/**
	 * Matched only once the edition is gone. The role is a single word of letters at the end of
	 * what remains.
	 */
	private static final Pattern ROLE_PATTERN = Pattern.compile("(?i)(^|\\s+)(as\\s+[a-z]+)\\s*$");

	/** The plugin types this connector type supports, offered by the connector type cache. */
	protected final List<ConnectPluginType> plugins = new ArrayList<>();

	protected StandardFormConnectorType(FlagProperty selector) {
		this(selector, true);
	}

	/**
	 * With standardProperties the USER, PASSWORD and URL properties are added after the selector;
	 * otherwise the subclass adds what it accepts.
	 */
	protected StandardFormConnectorType(FlagProperty selector, boolean standardProperties) {
		super(selector);
		if (standardProperties) {
			addProperty(UserProperty.USER);
			addProperty(PasswordProperty.PASSWORD);
			addProperty(URLProperty.URL);
		}
	}

	@Override
	public boolean supportsConnectPlugin(ConnectPluginType type) {
		return false;
	}

	/**
	 * Takes on a supported plugin type and its properties (its selector included), so the plugin's
	 * options are accepted on the connect command for this type.
	 */
	@Override
	public void addConnectPlugin(ConnectPluginType type) {
		// A plugin is taken only once. Properties it shares with this type or with an earlier
		// plugin are not added a second time.
		if (!supportsConnectPlugin(type) || plugins.contains(type)) {
			return;
		}
		plugins.add(type);
		for (Property<?> property : type.getProperties()) {
			if (!getProperties().contains(property)) {
				addProperty(property);
			}
		}
	}

	/**
	 * The connection spec read into connection details (nothing is taken from the options).
	 */
	protected ConnectionDetails createConnectDetails(ParseConnectionSpecArgs args) {
		return parseSpec(args.getConnectionSpec());
	}

	protected static boolean isNotEmpty(String value) {
		return value != null && !value.trim().isEmpty();
	}

	protected static boolean isNotEmpty(TextSecret value) {
		return value != null && value.isPresent();
	}

	/**
	 * Reads "user/password@identifier as role edition=e". The password may be double quoted (and
	 * then hold / or @); the first unquoted @ starts the identifier, which may itself hold slashes
	 * (//host:port/service). A lone "/" sets the slash with no user. The role is kept as "as
	 * &lt;role&gt;". The password is never null: an empty secret stands for none.
	 */
	static ConnectionDetails parseSpec(String spec) {
		ConnectionDetails cd = new ConnectionDetails();
		// -1 means no slash was given. Otherwise this is the index of the slash within the
		// credentials.
		cd.setSlash(-1);
		// Starts as an empty secret, so the password is never null even when none is given.
		cd.setConnectPassword(Secrets.instance().of(null, true));
		String rest = spec == null ? "" : spec.trim();

		Matcher editionMatcher = EDITION_PATTERN.matcher(rest);
		if (editionMatcher.find()) {
			cd.setEdition(stripQuotes(editionMatcher.group(2)));
			rest = rest.substring(0, editionMatcher.start()).trim();
		}
		Matcher roleMatcher = ROLE_PATTERN.matcher(rest);
		if (roleMatcher.find()) {
			// Spacing and case are made uniform: "AS   SYSDBA" is kept as "as sysdba".
			cd.setRole(roleMatcher.group(2).replaceAll("\\s+", " ").toLowerCase());
			rest = rest.substring(0, roleMatcher.start()).trim();
		}

		// Only the first unquoted @ splits, so a quoted password may hold @. For example,
		// u/"p@w"@//h:1521/s gives the identifier //h:1521/s.
		int at = indexOfUnquoted(rest, '@');
		String credentials = at >= 0 ? rest.substring(0, at) : rest;
		if (at >= 0) {
			String db = rest.substring(at + 1).trim();
			if (!db.isEmpty()) {
				cd.setConnectDB(db);
			}
		}
		// The slash is looked for in the credentials only, so slashes in the identifier are never
		// taken as the password separator.
		int slash = indexOfUnquoted(credentials, '/');
		String user = slash >= 0 ? credentials.substring(0, slash) : credentials;
		if (slash >= 0) {
			// A lone "/" gives slash 0 and an empty user, so no connect name is set.
			cd.setSlash(slash);
			String password = stripQuotes(credentials.substring(slash + 1));
			if (!password.isEmpty()) {
				cd.setConnectPassword(Secrets.instance().of(password.toCharArray(), true));
			}
		}
		user = user.trim();
		if (!user.isEmpty()) {
			cd.setConnectName(user);
		}
		return cd;
	}

	/**
	 * Each double quote toggles the quoted state. An unbalanced quote hides every later
	 * occurrence, so the result is -1.
	 */
	private static int indexOfUnquoted(String text, char wanted) {
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == wanted && !quoted) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only a matching pair of quotes is stripped. A single '"' is returned as it stands.
	 */
	private static String stripQuotes(String value) {
		String v = value.trim();
		if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
			return v.substring(1, v.length() - 1);
		}
		return v;
	}
}
