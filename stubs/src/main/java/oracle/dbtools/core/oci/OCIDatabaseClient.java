// Stand-in for the maker's OCI client library: the Database Tools service (connections) and the
// data source built from one.
package oracle.dbtools.core.oci;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import oracle.dbtools.core.jdbc.OracleDataSources;

public class OCIDatabaseClient extends OCIClient {
    private static final String SERVICE = "databasetools";

    private OCIDatabaseClient(Builder b) {
        super(b);
    }

    public static Builder builder(OCIProfile profile) {
        return new Builder(profile);
    }

    /** Reads the connection; its password comes from the secret it names (or a plain "password" member). */
    public OCIDBToolsConnection createDBToolsConnection(String ocid) throws IOException {
        JsonNode n = getJson(SERVICE, "/20201005/databaseToolsConnections/" + OCIIdentityClient.enc(ocid));
        String type = n.path("type").asText("ORACLE_DATABASE");
        OCIDBToolsConnection.DatabaseType dbType = type.startsWith("ORACLE") ? OCIDBToolsConnection.DatabaseType.ORACLE
                : type.startsWith("MYSQL") ? OCIDBToolsConnection.DatabaseType.MYSQL
                : type.startsWith("POSTGRES") ? OCIDBToolsConnection.DatabaseType.POSTGRESQL
                : OCIDBToolsConnection.DatabaseType.GENERIC_JDBC;
        String password = n.path("password").asText(null);
        String secretId = n.path("userPassword").path("secretId").asText(null);
        if (password == null && secretId != null) {
            JsonNode secret = getJson("secrets.vaults", "/20190301/secretbundles/" + OCIIdentityClient.enc(secretId));
            String content = secret.path("secretBundleContent").path("content").asText("");
            password = new String(java.util.Base64.getDecoder().decode(content), java.nio.charset.StandardCharsets.UTF_8);
        }
        return new OCIDBToolsConnection(n.path("id").asText(ocid), n.path("displayName").asText(), dbType,
                n.path("connectionString").asText(), n.path("userName").asText(), password);
    }

    /** Fills the data source builder from the connection: URL from its connection string, and its credentials. */
    public OracleDataSources.Builder createDataSource(OracleDataSources.Builder builder, OCIDBToolsConnection connection) {
        String cs = connection.getConnectionString();
        String url = cs.startsWith("jdbc:") ? cs : "jdbc:oracle:thin:@" + cs;
        return builder.url(url).user(connection.getUserName()).password(connection.getPassword());
    }

    public static final class Builder extends OCIClient.Builder<Builder, OCIDatabaseClient> {
        private Builder(OCIProfile profile) {
            super(profile);
        }

        @Override
        public OCIDatabaseClient build() {
            return new OCIDatabaseClient(this);
        }
    }
}
