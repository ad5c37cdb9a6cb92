/*
 * Holds two optional settings, a service alias and an HTTPS proxy URI, parsed from and saved to a
 * java.util.Properties stream under the same two keys. Instances are immutable and made only
 * through the Builder, and modify() copies the values into a new Builder so edits yield a new
 * instance.
 */
package oracle.dbtools.core.jdbc.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;

/**
 * The tool's own settings carried in a cloud wallet archive (entry {@value #FILE_NAME}): the
 * default service alias and an HTTPS proxy.
 */
public final class DatabaseToolsProperties {

	public static final String FILE_NAME = "dbtools.properties";
	private static final String SERVICE_ALIAS = "serviceAlias";
	private static final String HTTPS_PROXY = "httpsProxy";

	public static final class Builder {
		private String serviceAlias;
		private URI httpsProxy;

		private Builder() {
		}

		public Builder serviceAlias(String serviceAlias) {
			this.serviceAlias = serviceAlias;
			return this;
		}

		public Builder httpsProxy(URI httpsProxy) {
			this.httpsProxy = httpsProxy;
			return this;
		}

		public DatabaseToolsProperties build() {
			return new DatabaseToolsProperties(this);
		}
	}

	/**
	 * Built with both fields null, so isEmpty() is true; empty() hands out this one shared
	 * instance.
	 */
	private static final DatabaseToolsProperties EMPTY = builder().build();

	public static Builder builder() {
		return new Builder();
	}

	public static DatabaseToolsProperties empty() {
		return EMPTY;
	}

	/**
	 * Reads the properties form; an unparsable proxy is dropped.
	 */
	public static DatabaseToolsProperties read(InputStream in) throws IOException {
		Properties p = new Properties();
		p.load(in);
		// getProperty returns null for a missing key, which leaves the alias null.
		Builder b = builder().serviceAlias(p.getProperty(SERVICE_ALIAS));
		String proxy = p.getProperty(HTTPS_PROXY);
		// An empty value such as "httpsProxy=" counts as no proxy, just like a missing key.
		if (proxy != null && !proxy.isEmpty()) {
			try {
				// URI.create throws IllegalArgumentException on bad syntax, such as a space inside
				// the host; catching it keeps the alias already read.
				b.httpsProxy(URI.create(proxy));
			} catch (IllegalArgumentException e) {
				// ignored: no proxy
			}
		}
		return b.build();
	}

	private final String serviceAlias;
	private final URI httpsProxy;

	private DatabaseToolsProperties(Builder b) {
		this.serviceAlias = b.serviceAlias;
		this.httpsProxy = b.httpsProxy;
	}

	public String serviceAlias() {
		return serviceAlias;
	}

	public URI httpsProxy() {
		return httpsProxy;
	}

	public boolean isEmpty() {
		return serviceAlias == null && httpsProxy == null;
	}

	/** A builder seeded with these values; this instance stays unchanged. */
	public Builder modify() {
		return builder().serviceAlias(serviceAlias).httpsProxy(httpsProxy);
	}

	public void write(OutputStream out) throws IOException {
		Properties p = new Properties();
		// Null fields are left out rather than written empty, so read() returns them as null
		// again.
		if (serviceAlias != null) {
			p.setProperty(SERVICE_ALIAS, serviceAlias);
		}
		if (httpsProxy != null) {
			p.setProperty(HTTPS_PROXY, httpsProxy.toString());
		}
		p.store(out, null);
	}
}
