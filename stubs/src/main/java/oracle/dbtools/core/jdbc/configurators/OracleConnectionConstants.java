// Stand-in for the maker's connection library: property names of an Oracle database connection.
package oracle.dbtools.core.jdbc.configurators;

import oracle.dbtools.core.jdbc.ConnectionConstants;

public interface OracleConnectionConstants extends ConnectionConstants {

    String HOSTNAME = "hostname";
    String PORT = "port";
    String SID = "sid";
    String SERVICE_NAME = "serviceName";
    String CUSTOM_URL = "customUrl";
    String ROLE = "role";
    String INTERNAL_LOGON = "internal_logon";
    String TNS_ADMIN = "oracle.net.tns_admin";
    String WALLET_LOCATION = "oracle.net.wallet_location";
    String DEFAULT_PORT = "1521";
    String THIN_URL_PREFIX = "jdbc:oracle:thin:@";
}
