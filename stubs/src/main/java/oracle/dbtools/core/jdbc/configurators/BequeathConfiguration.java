// Stand-in for the maker's connection library: a bequeath (local, no listener) connection; the
// stand-in driver serves it from the local database named by ORACLE_SID.
package oracle.dbtools.core.jdbc.configurators;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;

public final class BequeathConfiguration implements DataSourceConfigurator {

    public static final String URL = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=beq)))";

    public static final class Builder {
        private Builder() {
        }

        public BequeathConfiguration build() {
            return new BequeathConfiguration();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private BequeathConfiguration() {
    }

    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
        dataSourceBuilder.url(URL);
    }
}
