/*
 * Prepares cloud wallet connections for the script runner. A proxy string is normalised into an
 * https URI, and the wallet archive is read, optionally given that proxy, and stored in the
 * context. Data sources are then configured from the stored archive. setWallet must run first,
 * because configureDataSource and getCloudServiceAlias read the archive back from the
 * "script.runner.walletarchive.zip" property and fall back to the plain URL when it is absent.
 * Proxy and wallet problems are reported through ctx.write rather than thrown.
 */
package oracle.dbtools.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.OracleDataSources;
import oracle.dbtools.core.jdbc.wallet.DatabaseToolsProperties;
import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.raptor.newscriptrunner.Messages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.datasource.OracleDataSource;

public class WalletUtils {

	public static URI httpsProxy(ScriptRunnerContext ctx, String proxyValue) {
		URI httpsProxy = null;

		try {
			// prepend https:// unless the proxy value already starts with http:// or https://
			if (!proxyValue.startsWith("http://") && !proxyValue.startsWith("https://")) {
				proxyValue = "https://" + proxyValue;
			}
			httpsProxy = new URI(proxyValue);
		} catch (URISyntaxException e) {
			// On bad syntax the message is written and null returned, which setWallet treats as no
			// proxy.
			ctx.write(MessageFormat.format(Messages.getString("CLOUD_INVALID_PROXY"), proxyValue) + "\n");
		}
		return httpsProxy;
	}

	/**
	 * Configure archive in context.
	 */
	public static OracleWalletArchive setWallet(ScriptRunnerContext ctx, String walletFileName, URI httpsProxy) {
		URLConnection fUrl = FileUtils.getFile(ctx, walletFileName);
		OracleWalletArchive walletArchive = null;
		try (InputStream contents = fUrl.getInputStream()) {
			// read the archive
			walletArchive = OracleWalletArchive.read(contents);
			// check to see if httpsProxy is set
			if (httpsProxy != null) {
				// The archive is rebuilt through its modify builders with the proxy added to its
				// properties, and walletArchive is replaced by the new copy.
				DatabaseToolsProperties oldProperties = walletArchive.getDatabaseToolsProperties();
				DatabaseToolsProperties.Builder propBuilder = oldProperties.modify();
				propBuilder.httpsProxy(httpsProxy);
				DatabaseToolsProperties newProperties = propBuilder.build();
				OracleWalletArchive.Builder archiveBuilder = walletArchive.modify();
				archiveBuilder.databaseToolsProperties(newProperties);
				walletArchive = archiveBuilder.build();
			}
			// A non-configurable archive is reported and not stored, yet it is still returned to
			// the caller.
			if (walletArchive.isConfigurable()) {
				ctx.putProperty("script.runner.walletarchive.zip", walletArchive);
				ctx.putProperty("script.runner.walletarchive.location", walletFileName);
			} else {
				ctx.write(MessageFormat.format(Messages.getString("CLOUD_ARCHIVE_INVALID"), walletFileName) + "\n");
			}
		} catch (Exception e) {
			// On any failure the result is the archive as far as it got, which is null if reading
			// failed.
			ctx.write(MessageFormat.format(Messages.getString("CLOUD_INVALID"), walletFileName) + "\n");
		}
		return walletArchive;
	}

	public static OracleDataSource configureDataSource(String url, Properties props, ScriptRunnerContext ctx) throws SQLException {
		OracleDataSource datasource = new oracle.jdbc.datasource.impl.OracleDataSource();
		// Working on a copy leaves the caller's Properties untouched while keys are removed below.
		Properties filteredProps = new Properties();
		filteredProps.putAll(props);
        String user = (String)filteredProps.get("user");
        String password = (String)filteredProps.get("password");

		// If wallet zip was defined then use it to configure the data source
		OracleWalletArchive walletArchive = (OracleWalletArchive) ctx.getProperty("script.runner.walletarchive.zip");
		
		String serviceAlias = getCloudServiceAlias(url, ctx); // returns null or a valid serviceAlias

		if (walletArchive != null) {
			try{
			OracleDataSources.Builder builder = OracleDataSources.instance().builder();
			
			if( serviceAlias != null) {
				builder.serviceAlias(serviceAlias);
			} else {
				// When no alias was resolved, the literal "@" is passed as the alias.
				builder.serviceAlias("@");
			}
			// Configure the builder from the wallet archive
			walletArchive.configure((DataSourceBuilder) builder);
			builder.configure(datasource);
			// With a resolved alias, the connection properties the wallet set on the data source
			// are merged in after the explicit SSL keys are dropped.
			if(serviceAlias != null && serviceAlias.length()>0) {
				// Remove the SSL settings from connection properties
				filteredProps.remove("oracle.net.tns_admin");
				filteredProps.remove("oracle.net.wallet_location");
				filteredProps.remove("oracle.net.ssl_server_dn_match");
				filteredProps.putAll(datasource.getConnectionProperties());
				if(user != null && user.length()>0) builder.user(user);
				if(password != null && password.length()>0) builder.password(password);

			}
			} catch (IOException e){
				throw new SQLException(e);
			}
		}
		// The given URL is used only when no alias was resolved; otherwise the data source keeps
		// what the wallet configuration set.
		if(serviceAlias == null || serviceAlias.length()==0){
			datasource.setURL(url);
		} 
		
		datasource.setConnectionProperties(filteredProps);

		return datasource;
	}

	/*
	 * policy: if there is a connectDB which is not null and does not have the prefix for jdbc and has a valid entry in the tnsnames.ora then use it
	 * If connectDB is empty the service alias of the wallet is used
	 */
	public static String getCloudServiceAlias(String connectDB, ScriptRunnerContext ctx){
		OracleWalletArchive walletArchive = (OracleWalletArchive) ctx.getProperty("script.runner.walletarchive.zip");
		if (walletArchive != null) {
			if( connectDB == null || connectDB.length() == 0) {
				return walletArchive.getDatabaseToolsProperties().serviceAlias();
			}
			String serviceAlias = connectDB;
			if(serviceAlias.startsWith("jdbc:oracle:thin:@")){
				serviceAlias = serviceAlias.substring("jdbc:oracle:thin:@".length());
			} 
			if(serviceAlias != null && serviceAlias.length() > 0 && !hasUrlStub(serviceAlias) && walletArchive.getTNSNames().getTNSEntry(serviceAlias) != null){
				return serviceAlias;
			}
		}
		return null;
	}
	
	/**
	 * Plain prefix checks against known JDBC and HTTP URL starts; null gives false.
	 */
	private static boolean hasUrlStub(String url) {
		if (url != null) {
			final String[] URL_STUBS = {"jdbc:oracle:","jdbc:oracle:thin","jdbc:oracle:oci","jdbc:oracle:kprb","jdbc:default:connection","jdbc:timesten:direct","jdbc:timesten:client","jdbc:oracle:orest","http:","https:"};
			for (String stub : URL_STUBS) {
				if (url.startsWith(stub)) {
					return true;
				}
			}
		}
		return false;
	}

}
