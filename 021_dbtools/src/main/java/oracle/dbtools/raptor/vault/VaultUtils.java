/*
 * Reads, lists, writes and deletes entries in an HTTP secret store, and opens database connections
 * from the entries it reads. A Builder collects the address, base path and token. buildRequest
 * turns a key into a URL under the base path. The three private send methods put the token in a
 * header on each request and wrap the reply in a VaultResponse. listVault walks the key tree
 * recursively, getConnection turns a stored entry into a JDBC connection, and store2vault writes
 * connection properties back under a key.
 */
package oracle.dbtools.raptor.vault;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.db.DBUtil;

public class VaultUtils {

    /**
     * Default base path when the builder supplies none; like every base path here, it ends in "/"
     * so keys can be appended directly.
     */
    private String _basePath = "cubbyhole/";
    private String _address = null;
    private String _token = null;
    private String _vaultVersion = "v1";

    /**
     * A non-null base without a trailing slash gets one, so "secret" becomes "secret/"; a null
     * base keeps the default.
     */
    private VaultUtils(String address, String base, String token) {
        if(base != null) {
            _basePath = base.endsWith("/")?base:base+"/"; 
        } 
        _address = address;
        _token = token;
    }

    /**
     * The query parameters request status 200 in each listed state, so the reply carries a body
     * from which the sealed flag is read.
     */
    private VaultHealth getVaultHealth() throws IOException {
        String path = _address + "/" + _vaultVersion + "/sys/health?standbycode=200&sealedcode=200&uninitcode=200&drsecondarycode=200&performancestandbycode=200";
        VaultResponse ret = sendGET(path);
        return new VaultHealth(ret.getFullResponseData());
    }

    /**
     * Returns true only when address and token are set and the health check reports not sealed; if
     * the health call throws, the flag stays true and the result is false.
     */
    public boolean isValid() {
        boolean ret = false;
        if ( _address != null && _token != null ) {
            Boolean isSealedOrInvalid=true;
            try {
                isSealedOrInvalid = getVaultHealth().getSealed(); 
            } catch (Exception e) {
                e.printStackTrace(); 
            }
            ret = !isSealedOrInvalid;
        }
        return ret;
    }

    /**
     * The token is always masked so it cannot leak through logging of this object.
     */
    public String toString() {
        return "\tAddress     :" + _address + "\n" +
               "\tToken       : ******" + "\n" +
               "\tBaseAddress :" + _basePath + "\n";
    }
    public String getVaultAddress() {
        return _address;
    }

    public String getBasePath() {
        return _basePath;
    }

    /**
     * Checks only the shape of the settings and makes no network call, unlike isValid.
     */
    public boolean getVault() {
        if (_address != null && _address.startsWith("http") && _token != null && !_token.equals("")) return true;

        return false;
    }

    public List<String> listVault() throws IOException {
        return listVault(null);
    }

    /**
     * Recurses into every key ending in "/". For example, path "db" listing keys ["a","sub/"]
     * yields "db/a" plus everything listVault("db/sub/") returns. The result is empty when the
     * store is not valid or the reply is not 200. Each level repeats the health check inside
     * isValid.
     */
    @SuppressWarnings("unchecked")
    public List<String> listVault(String path) throws IOException {
        List<String> list = new ArrayList<String>();
        if(isValid()) {
            String uri = buildRequest(path);
            // For example, a URL ending "/v1/secret/db" becomes ".../v1/secret/db/?list=true".
            uri = uri + (uri.endsWith("/")?"":"/") + "?list=true";
            VaultResponse ret = sendGET(uri.toString());

            if (ret.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Object d = ret.getResponseData();
                List<String> entries = null;
                if (d != null && d instanceof Map && ((Map<String, ?>)d).get("keys") instanceof List<?>) {
                    entries = (List<String>)((Map<String, ?>)d).get("keys");
                }
                // Returned names are relative to the base path, not full URLs, so they can be
                // passed back to getConnection or delete.
                String base = (path==null?"":path);
                if(path != null) {
                    base += ((path.endsWith("/")?"":"/"));
                }
                for(String entry:entries) {
                    if(entry.endsWith("/")) {
                        list.addAll(listVault(base + entry));
                    } else {
                        list.add(base + entry);
                    }
                }
            }

        }
        return list;
    }

    /**
     * Builds address + "/v1/" + base path + key, removing double quotes from the key and
     * collapsing runs of slashes; base "secret/" with key "\"db//x\"" gives a URL ending
     * "/v1/secret/db/x".
     */
    private String buildRequest(String path) {

        StringBuilder uri = new StringBuilder(_address + "/" + _vaultVersion + "/");
        uri.append(_basePath.replaceAll("(//+)", "/"));
        if(!_basePath.endsWith("/")) {
            uri.append("/");
        }
        uri.append((path==null?"":path.replaceAll("\"", "").replaceAll("(//+)", "/")));
        return uri.toString();
    }

    /**
     * An IOException is swallowed and yields null, which getConnection treats as "no entry".
     */
    public VaultResponse getVaultBaseConnectionDetails(String path) {
        VaultResponse ret = null;
        String uri = buildRequest(path);
        try {
            ret = sendGET(uri);
        } catch (IOException e) { }
        
        return ret;
    }

    @SuppressWarnings("unchecked")
    public VaultConnection getConnection(String name) throws SQLException {
        VaultResponse vaultDetails = getVaultBaseConnectionDetails(name);
        Map<String, ?> data = vaultDetails == null ? null : (Map<String, ?>)vaultDetails.getResponseData();
        if ( data != null  ) {
            Properties properties = new Properties();
            properties.putAll(data);
            // calculate the default type and get the url for the vaules pulled
            String url = null;
            if (data.get("jdbc.url") == null) {
                url="jdbc:oracle:"+((data.get("jdbc.type")!= null) ? data.get("jdbc.type") : "thin")+":@"+data.get("tns");
            } else {
                url = (String)data.get("jdbc.url");
            }
            Connection vconn = DriverManager.getConnection(url, properties);
            return new VaultConnection(vconn, url, properties);
        }
        return null;           
    }

    public void delete(String key) throws IOException {
        String path = buildRequest(key);
        sendDELETE(path); 
    }
    /**
     * With no key, the key becomes service name + "/" + user, with the user lower-cased only when
     * it is all upper case ("SCOTT" becomes "scott", "Mixed" stays). Returns the full URL written
     * to.
     */
    public String store2vault(Connection conn, String jdbcurl, Properties props, String key) throws IOException {
        if (key == null) {            
            key = DBUtil.getInstance(conn).executeOracleReturnOneCol("select sys_context('USERENV','SERVICE_NAME')||'/'||case when regexp_like (user, '^[[:upper:]]+$') then lower(user) else user end path from dual", null);
        }
        @SuppressWarnings("rawtypes")
        Map secrets = props;
        secrets.put("jdbc.url", jdbcurl);

        // Day name, day, month, year, 24-hour time and zone offset.
        SimpleDateFormat dFormat  = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        secrets.put ("savedon", dFormat.format(new Date()));

        String path = buildRequest(key);
        // A key given as "db/" is written to ".../db".
        if(path.endsWith("/")) {
            path = path.substring(0, path.length()-1);
        }


        sendPOST(path, secrets);
        return path;
    }

    private VaultResponse sendGET(String url) throws IOException {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        // optional default is GET
        con.setRequestMethod("GET");
        //add request header
        con.setRequestProperty("X-Vault-Token", _token);

        return new VaultResponse(con);
    }

    private VaultResponse sendDELETE(String url) throws IOException {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("DELETE");
        //add request header
        con.setRequestProperty("X-Vault-Token", _token);

        return new VaultResponse(con);
    }

    /**
     * The payload is serialized as JSON with jackson-jr; the stream is flushed and closed before
     * the reply is read.
     */
    private VaultResponse sendPOST(String url, Map payload) throws IOException {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("X-Vault-Token", _token);
        con.setDoOutput(true);
        OutputStream os = con.getOutputStream();

        JSON.std.write(payload, os);
        os.flush();
        os.close();
        return new VaultResponse(con);
    }

    /**
     * Setters return the builder so calls chain; unset fields reach the constructor as null.
     */
    public static class Builder {
        String _token;
        String _address;
        String _base;

        public Builder setToken(String token) {
            this._token = token;
            return this;
        }
        public Builder setAddress(String address) {
            this._address = address;
            return this;
        }
        public Builder setBase(String base) {
            this._base = base;
            return this;
        }

        public VaultUtils build() {
            return new VaultUtils(_address, _base, _token);
        }
    }
}
