// Stand-in for the maker's connection library: something that contributes settings (URL,
// credentials, driver properties) to a data source under construction.
package oracle.dbtools.core.jdbc;

import java.io.IOException;
import java.sql.SQLException;

public interface DataSourceConfigurator {

    void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException;
}
