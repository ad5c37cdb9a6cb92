// Stand-in for the maker's connection library: builders of driver data sources
// (oracle.jdbc.datasource.OracleDataSource) from URL, service alias, credentials and properties.
package oracle.dbtools.core.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.datasource.OracleDataSource;

public final class OracleDataSources {

    private static final OracleDataSources INSTANCE = new OracleDataSources();

    private OracleDataSources() {
    }

    public static OracleDataSources instance() {
        return INSTANCE;
    }

    public Builder builder() {
        return new Builder();
    }

    public static final class Builder implements DataSourceBuilder<Builder> {
        private String url;
        private String user;
        private String password;
        private String serviceAlias;
        private final Properties props = new Properties();

        private Builder() {
        }

        @Override
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        @Override
        public Builder user(String user) {
            this.user = user;
            return this;
        }

        @Override
        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * The TNS alias to connect to; "@" (or null) asks a configurator that knows a default
         * alias (a wallet archive) to use its own.
         */
        public Builder serviceAlias(String serviceAlias) {
            this.serviceAlias = serviceAlias;
            return this;
        }

        public String serviceAlias() {
            return serviceAlias;
        }

        public String user() {
            return user;
        }

        public String password() {
            return password;
        }

        @Override
        public Builder connectionProperty(String name, String value) {
            if (value == null) {
                props.remove(name);
            } else {
                props.setProperty(name, value);
            }
            return this;
        }

        @Override
        public Builder connectionProperties(Properties props) {
            if (props != null) {
                this.props.putAll(props);
            }
            return this;
        }

        @Override
        public Builder configure(DataSourceConfigurator configurator) throws SQLException, IOException {
            configurator.configure(this);
            return this;
        }

        @Override
        public String url() {
            if (url == null && serviceAlias != null && !serviceAlias.isEmpty() && !serviceAlias.equals("@")) {
                return "jdbc:oracle:thin:@" + serviceAlias;
            }
            return url;
        }

        @Override
        public Properties connectionProperties() {
            Properties copy = new Properties();
            copy.putAll(props);
            return copy;
        }

        /** Applies URL, credentials and properties to the given data source. */
        public void configure(OracleDataSource dataSource) throws SQLException {
            String u = url();
            if (u != null) {
                dataSource.setURL(u);
            }
            if (user != null) {
                dataSource.setUser(user);
            }
            if (password != null) {
                dataSource.setPassword(password);
            }
            Properties all = new Properties();
            Properties current = dataSource.getConnectionProperties();
            if (current != null) {
                all.putAll(current);
            }
            all.putAll(props);
            dataSource.setConnectionProperties(all);
        }

        @Override
        public OracleDataSource build() throws SQLException {
            OracleDataSource ds = new oracle.jdbc.datasource.impl.OracleDataSource();
            configure(ds);
            return ds;
        }
    }
}
