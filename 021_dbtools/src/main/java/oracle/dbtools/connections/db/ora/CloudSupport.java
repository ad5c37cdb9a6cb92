/*
 * Builds a wallet-archive configurator for an Oracle cloud database: it opens the wallet at the
 * configured location, sets the service alias from customUrl and may attach an HTTPS proxy. The
 * proxy comes from explicit host and port properties, or in IDE mode from the default
 * ProxySelector queried with the endpoint that getHostURI parses out of the alias's TNS
 * descriptor. Legacy keys are read only when the newer key is absent.
 */
package oracle.dbtools.connections.db.ora;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.connections.ConnectionConstants;
import oracle.dbtools.core.jdbc.configurators.ConfigurationException;
import oracle.dbtools.core.jdbc.configurators.OracleConnectionConstants;
import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.wallet.DatabaseToolsProperties;
import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.util.Logger;

/**
 * Supports the creation of Owa DataSourceConfigurators to create a JDBC
 * connection to an ADW instance.
 */
public class CloudSupport implements OracleSubtypeConfigurator<OracleWalletArchive>, ConnectionConstants, OracleConnectionConstants {

    /**
     * Holds a URI string, since the value is turned into a URL and opened as a stream.
     */
    public static final String CONFIG_FILE = "sqldev.cloud.configfile";
    /**
     * Must be exactly a ProxyMode name, as it is parsed with valueOf.
     */
    public static final String PROXY_MODE = "sqldev.http.proxymode";
    public static final String PROXY_HOST = "sqldev.http.proxy.host";
    public static final String PROXY_PORT = "sqldev.http.proxy.port";
    /**
     * The legacy flag counts as true only for the string true, ignoring case.
     */
    private static final String LEGACY_USE_PROXY = "sqldev.cloud.useproxy";
    private static final String LEGACY_PROXY_HOST = "sqldev.cloud.proxy.host";
    private static final String LEGACY_PROXY_PORT = "sqldev.cloud.proxy.port";

    public static enum ProxyMode {
    	NONE,
    	IDE,
        CUSTOM
    }
    
    public CloudSupport() {

    }

    @Override
    public OracleWalletArchive createConfigurator(final Properties props) throws ConfigurationException {
		DatabaseToolsProperties.Builder propsBuilder = DatabaseToolsProperties.builder();
		String servicename = props.getProperty("customUrl");
		propsBuilder.serviceAlias(servicename);
		OracleWalletArchive.Builder walletBuilder = null;
		
		try {
			String walletPath = props.getProperty(CONFIG_FILE);
			// A malformed or relative value throws IllegalArgumentException uncaught; only
			// IOException, from a bad URL or a failed open, becomes a ConfigurationException.
			URI uri = URI.create(walletPath);
			URL url = uri.toURL();
			InputStream is = url.openStream();
			walletBuilder = OracleWalletArchive.builder(is);
		}
		catch (IOException e) {
			throw new ConfigurationException(e);
		}
		
		ProxyMode mode = null;
		String proxyModeValue = props.getProperty(PROXY_MODE);
		if (proxyModeValue != null) {
			// An unknown name throws IllegalArgumentException; with neither mode key set, the
			// legacy flag parses as false and gives NONE.
			mode = ProxyMode.valueOf(proxyModeValue);
		}
		else {
			Boolean userProxy = Boolean.valueOf(props.getProperty(LEGACY_USE_PROXY));
			mode = userProxy ? ProxyMode.CUSTOM : ProxyMode.NONE;
		}
		URI proxy = null;
		switch (mode) {
		case IDE: {
			// Built early only to read its tnsnames; the returned archive is built again after the
			// properties are attached.
			OracleWalletArchive owa = walletBuilder.build();
			TNSEntry entry = owa.getTNSNames().getTNSEntry(servicename);
			proxy = getProxyURI(entry);
			break;
		}
		case CUSTOM: {
			String proxyHost = props.getProperty(PROXY_HOST);
			if (proxyHost == null) {
				proxyHost = props.getProperty(LEGACY_PROXY_HOST);
			}
			String proxyPort = props.getProperty(PROXY_PORT);
			if (proxyPort == null) {
				proxyPort = props.getProperty(LEGACY_PROXY_PORT);
			}
			if (ModelUtil.hasLength(proxyHost) && ModelUtil.hasLength(proxyPort)) {
				proxy = URI.create("https://" + proxyHost + ":" + proxyPort);
			}
			break;
		}
		default:
			// no proxy here
		}
		
		if (proxy != null) {
			propsBuilder.httpsProxy(proxy);
		}
		
		walletBuilder.databaseToolsProperties(propsBuilder.build());
		
		return walletBuilder.build();
    }
    
	/**
	 * Capture a HOST or PORT value up to whitespace or a closing parenthesis, allowing spaces
	 * around the parentheses and the equals sign.
	 */
	private static final Pattern PORT_PATTERN = Pattern.compile("\\(\\s*PORT\\s*=\\s*([^\\s)]+)\\s*\\)");
	private static final Pattern HOST_PATTERN = Pattern.compile("\\(\\s*HOST\\s*=\\s*([^\\s)]+)\\s*\\)");

    /**
     * Given the provided TNS entry find the proxy information if available.
     * 
     * Assumes an HTTP proxy.
     */
    public static URI getProxyURI(final TNSEntry entry) {
    	// Keeps the first HTTP proxy with an InetSocketAddress, a non-null host and a positive
    	// port; other types are skipped, and null results if none qualify or the endpoint is
    	// unknown.
    	URI proxy = null;
    	URI uri = getHostURI(entry);
    	if (uri != null) {
	        final ProxySelector ps = ProxySelector.getDefault();
	        List<Proxy> proxies = ps.select(uri);
	        if (proxies != null) {
	        	for (Proxy p : proxies) {
	        		if (p.type() == Proxy.Type.HTTP) {
	        			SocketAddress address = p.address();
	        			if (address instanceof InetSocketAddress) {
		        			String proxyHost = ((InetSocketAddress)address).getHostString();
		        			int proxyPort = ((InetSocketAddress)address).getPort();
		        			if (proxyHost != null && proxyPort > 0) {
		        				proxy = URI.create("https://" + proxyHost + ":" + proxyPort);
		        				break;
		        			}
	        			}
	        		}
	        	}
	        }
    	}
    	return proxy;
    }
    
    /**
     * Given the provided TNS entry find the Host and port of the cloud's endpoint.
     */
    public static URI getHostURI(final TNSEntry entry) {
    	// Null for a null entry or descriptor, a missing HOST or PORT, or an unparsable URI, which
    	// is logged.
    	URI uri = null;
    	if (entry != null) {
	        String hostname = null;
	        String port = null;
	        String desc = entry.getConnectionDescriptor();
	        if (desc != null) {
	        	// work in upper case to start with the host=
	        	final String copy = desc.toUpperCase();
	        	Matcher m = HOST_PATTERN.matcher(copy);
	        	if (m.find()) {
	        		hostname = desc.substring(m.start(1), m.end(1));
	            	// PORT is searched from the start only once HOST is found, so the first PORT
	            	// anywhere in the descriptor wins.
	            	m = PORT_PATTERN.matcher(copy);
	            	if (m.find()) {
	            		port = desc.substring(m.start(1), m.end(1));
	            	}
	        	}
	        }
	        
	        if (ModelUtil.hasLength(hostname) && ModelUtil.hasLength(port)) {
	        	try {
	                uri = new URI("https://" + hostname + ":" + port);
				} catch (URISyntaxException e) {
	                Logger.warn(CloudSupport.class, e.getLocalizedMessage(), e);
				}
	        }
    	}
    	return uri;
    }

    @Override
    public String getConnectionURL(final Properties props) throws ConfigurationException {
    	return null;
    }
    
    @Override
    public Set<String> pathProperties() {
    	return Collections.singleton(CONFIG_FILE);
    }

}
