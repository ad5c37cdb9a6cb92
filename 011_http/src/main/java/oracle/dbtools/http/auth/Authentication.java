/*
 * Holds the result of an authentication as string properties in one map. The typed token accessors
 * and the generic getValue/putValue read and write that same map, so setToken and
 * putValue(TOKEN_KEY, ...) change the same entry.
 */
package oracle.dbtools.http.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Authentication {

	/**
	 * These key names are also the JSON field names that BasicAuthenticationHandler reads from the
	 * token response.
	 */
	public static final String TOKEN_KEY = "access_token";
	public static final String TOKEN_TYPE_KEY = "token_type";
	public static final String REFRESH_KEY = "refresh_token";

	private Map<String, String> m_props = new HashMap<String, String>(); 
	
    public void setTokenType(String tokenType) {
    	m_props.put(TOKEN_TYPE_KEY, tokenType);
    }

    public String getTokenType() {
    	return m_props.get(TOKEN_TYPE_KEY);
    }

    public void setToken(String token) {
    	m_props.put(TOKEN_KEY, token);
    }

    public String getToken() {
    	return m_props.get(TOKEN_KEY);
    }
    
    public void setRefreshToken(String refreshToken) {
    	m_props.put(REFRESH_KEY, refreshToken);
    }

    public String getRefreshToken() {
    	return m_props.get(REFRESH_KEY);
    }
    
    public String getValue(String propName ) {
    	return m_props.get(propName);
	}

	public void putValue(String propName, String value) {
		m_props.put(propName, value);
		
	}

	/**
	 * Returns the map's live key view, so later puts show up in it.
	 */
	public Set<String> getPropertyNames() {
		return m_props.keySet();
	}

}
