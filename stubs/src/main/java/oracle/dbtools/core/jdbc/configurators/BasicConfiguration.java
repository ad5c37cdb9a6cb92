// Stand-in for the maker's connection library: the basic (host, port, service name or SID, or a
// custom URL / connect string) form of an Oracle connection, applied to a data source builder.
package oracle.dbtools.core.jdbc.configurators;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;

public final class BasicConfiguration implements DataSourceConfigurator, OracleConnectionConstants {

    public static final class Builder {
        private String hostname;
        private String port = DEFAULT_PORT;
        private String serviceName;
        private String sid;
        private String customUrl;
        private String user;
        private String password;
        private String role;

        private Builder() {
        }

        public Builder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder port(String port) {
            this.port = port;
            return this;
        }

        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder sid(String sid) {
            this.sid = sid;
            return this;
        }

        public Builder customUrl(String customUrl) {
            this.customUrl = customUrl;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder role(String role) {
            this.role = role;
            return this;
        }

        /** Needs a custom URL, or a host name with a service name or SID. */
        public BasicConfiguration build() throws ConfigurationException {
            if (isEmpty(customUrl) && (isEmpty(hostname) || (isEmpty(serviceName) && isEmpty(sid)))) {
                throw new ConfigurationException("A host name with a service name or SID, or a custom URL, is required");
            }
            return new BasicConfiguration(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder seeded from connection properties (hostname, port, serviceName, sid, customUrl, user, password, role). */
    public static Builder builder(Properties props) {
        Builder b = new Builder();
        if (props != null) {
            b.hostname = props.getProperty(HOSTNAME);
            String port = props.getProperty(PORT);
            if (!isEmpty(port)) {
                b.port = port;
            }
            b.serviceName = props.getProperty(SERVICE_NAME);
            b.sid = props.getProperty(SID);
            b.customUrl = props.getProperty(CUSTOM_URL);
            b.user = props.getProperty(USER);
            b.password = props.getProperty(PASSWORD);
            b.role = props.getProperty(ROLE, props.getProperty(INTERNAL_LOGON));
        }
        return b;
    }

    private final String url;
    private final String user;
    private final String password;
    private final String role;

    private BasicConfiguration(Builder b) {
        if (!isEmpty(b.customUrl)) {
            url = b.customUrl.startsWith("jdbc:") ? b.customUrl : THIN_URL_PREFIX + b.customUrl;
        } else if (!isEmpty(b.serviceName)) {
            url = THIN_URL_PREFIX + "//" + b.hostname + ":" + b.port + "/" + b.serviceName;
        } else {
            url = THIN_URL_PREFIX + b.hostname + ":" + b.port + ":" + b.sid;
        }
        user = b.user;
        password = b.password;
        role = b.role;
    }

    public String getURL() {
        return url;
    }

    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
        dataSourceBuilder.url(url);
        if (!isEmpty(user)) {
            dataSourceBuilder.user(user);
        }
        if (password != null) {
            dataSourceBuilder.password(password);
        }
        if (!isEmpty(role) && !role.equalsIgnoreCase("default")) {
            dataSourceBuilder.connectionProperty(INTERNAL_LOGON, role.toLowerCase());
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
