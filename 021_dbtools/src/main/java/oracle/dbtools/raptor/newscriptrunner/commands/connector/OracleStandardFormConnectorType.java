/*
 * Describes the Oracle standard-form connector: it adds role and edition properties and accepts
 * only plugins in the ORACLE_AUTHENTICATION category. parseConnectionSpec checks that at most one
 * authentication plugin is selected and that plugin options come with their selector. It then
 * checks the user name and copies user, password, URL, role and edition into the parsed arguments.
 * createConnector then installs a plugin for each selected plugin type on the subclass's
 * connector.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPlugin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginCategory;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Connector;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

public abstract class OracleStandardFormConnectorType extends StandardFormConnectorType {

	protected OracleStandardFormConnectorType(FlagProperty selector) {
		super(selector);
		addProperty(RoleProperty.ROLE);

		addProperty(EditionProperty.EDITION);
	}

	@Override
	public boolean supportsConnectPlugin(ConnectPluginType type) {
		return ConnectPluginCategory.ORACLE_AUTHENTICATION.equals(type.getAddinCategory());
	}

	private static class PatternHolder {
		/**
		 * Matches a leading double-quoted name and captures everything after the closing quote,
		 * for example "\"Scott\"[px]" gives "[px]".
		 */
		static final Pattern QUOTED_PATTERN = Pattern.compile("^\"[^\"]*\"(.*)");
		/**
		 * Captures the text inside a leading [ ... ] proxy section, for example "[px]" gives "px".
		 */
		static final Pattern BRACKET_PATTERN = Pattern.compile("^\\[([^\\]]*)\\]");

	}

	@Override
	public void parseConnectionSpec(ParseConnectionSpecArgs args) {
		super.parseConnectionSpec(args);
		ConnectPluginType authOption = null;
		// A plugin property without its selector flag is an error; a second selected plugin is
		// also an error, and checking stops there.
		for (ConnectPluginType plugin : plugins) {
			FlagProperty selector = plugin.getSelectorProperty();
			if (args.getPropertyValue(selector) == null) {
				for (Property<?> pluginProp : plugin.getProperties()) {
					if (args.getPropertyValue(pluginProp) != null) {
						args.addError(MessageFormat.format(
								Messages.getString(Messages.Key.ERROR_AUTHENTICATION_TYPE_MISSING),
								pluginProp.getName(), selector.getName()));
					}
				}
			} else if (authOption == null) {
				authOption = plugin;
			} else {
				args.addError(MessageFormat.format(
						Messages.getString(Messages.Key.ERROR_TOO_MANY_AUTHENTICATION_TYPES),
						authOption.getSelectorProperty().getName(), selector.getName()));
				break;
			}
		}
		ConnectionDetails cd = createConnectDetails(args);
		String userName = cd.getConnectName();
		
		if (userName != null) {
			userName = userName.trim();
			if (isInvalidUsername(userName)) {
				args.addError(MessageFormat.format(Messages.getString(Messages.Key.INVALID_USERNAME), userName));
			}
		}

		String user = cd.getConnectName();
		if (isNotEmpty(user)) {
			args.setPropertyValue(UserProperty.USER, user);
		}
		TextSecret password = cd.getConnectPassword();
		if (isNotEmpty(password)) {
			args.setPropertyValue(PasswordProperty.PASSWORD, password);
		}
		String url = cd.getConnectDB();
		if (isNotEmpty(url)) {
			args.setPropertyValue(URLProperty.URL, url);
		} else {
			// A missing URL is only an error when a current connector exists and is of a different
			// class; otherwise the URL can come from the current connection.
			if (args.getPropertyValue(URLProperty.URL) == null) {
				ConnectorType currentConnectorType = args.getScriptRunnerContext().getService(ConnectionContext.class)
						.getCurrentConnectorType();
				Class<? extends ConnectorType> connectorTypeClass = (currentConnectorType != null
						? currentConnectorType.getClass()
						: null);
				if (connectorTypeClass != null && !this.getClass().equals(connectorTypeClass)) {
					args.addError(Messages.getString(Messages.Key.URL_UNAVAILABLE));
				}
			}
		}

		String role = cd.getRole();
		if (isNotEmpty(role)) {
			// Only a role of exactly two space-separated words is stored, keeping the second: "as
			// sysdba" gives "sysdba", while a lone "sysdba" is not stored.
			String[] roleWords = role.split("[ ]+");
			if (roleWords.length == 2) {
				args.setPropertyValue(RoleProperty.ROLE, roleWords[1]);
			}
		}
		String edition = cd.getEdition();
		if (isNotEmpty(edition)) {
			args.setPropertyValue(EditionProperty.EDITION, edition);
		}
	}

	/**
	 * Returns true for invalid names. Examples: "\"A.B\"" and "\"A\"[\"P\"]" pass, while "a.b",
	 * "\"A\"x" and "\"A\"[p.q]" fail. An unquoted name is only checked for dots and double quotes,
	 * so "scott[px]" passes.
	 */
	private static boolean isInvalidUsername(String userName) {
		Matcher quotedMatcher = PatternHolder.QUOTED_PATTERN.matcher(userName);
		boolean isInvalid = false;
		//check if "XYZ" and take what follows the closing quote
		if (quotedMatcher.find()) {
			String rest = quotedMatcher.group(1);
			//Example: "XYZ" with nothing after it
			if (rest == null || rest.isEmpty()) {
				isInvalid = false;
			} 
			//Check proxy []
			else {
				Matcher bracketMatcher = PatternHolder.BRACKET_PATTERN.matcher(rest);
				if (bracketMatcher.find()) {
					String bracketUser = bracketMatcher.group(1);
					//check for a quoted proxy user like ["XYZ"]
					Matcher bracketQuotedMatcher = PatternHolder.QUOTED_PATTERN.matcher(bracketUser);
					if (bracketQuotedMatcher.find()) {
						rest = bracketQuotedMatcher.group(1);
						//Example: ["XYZ"] is valid, ["XYZ"abc] is not
						if (rest == null || rest.isEmpty()) {
							isInvalid = false;
						} else isInvalid = true;
					} 
					//unquoted proxy user must not contain double quotes or .
					else {
						isInvalid = bracketUser.contains(".") || bracketUser.contains("\"");
					}
				} 
				//such user "XYZ"abc will be invalid 
				else isInvalid = true;
			} 
		}
		//unquoted user like XYZ must not contain double quotes or .
		else {
			isInvalid = userName.contains(".") || userName.contains("\"");
		}
		//false means valid
		return isInvalid;
	}
	@Override
	public final Connector createConnector(ConnectorArgs args) {
		OracleStandardFormConnector connector = createConnectorImpl(args);
		PropertyValues props = args.getPropertyValues();
		// installPlugin replaces the previous plugin, so if several selectors were set, the last
		// matching plugin type is the one used.
		for (ConnectPluginType pluginType : plugins) {
			if (props.getValueOf(pluginType.getSelectorProperty()) != null) {
				ConnectPlugin plugin = pluginType.createConnectAddin(args);
				connector.installPlugin(plugin);
			}
		}
		return connector;
	}

	protected abstract OracleStandardFormConnector createConnectorImpl(ConnectorArgs args);

}
