/*
 * Holds one REST template: its URI pattern, entity tag mode and query, priority, connection name,
 * comments and at most one resource handler per HTTP method. The string form of the entity tag is
 * normalized into ENTITY_TAG_TYPE, whose constants pair a stored code with a localized label read
 * from RestMessages when the enum initializes. Handlers live in a map keyed by method type; adding
 * a handler for a method that already has one replaces it.
 */
package oracle.dbtools.rest.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.data.common.NullOrEmpty;
import oracle.dbtools.rest.RestMessages;

public class RestTemplate {
	/**
	 * Codes accepted by setEntityTag(String); "HASH" has no enum constant of its own and maps to
	 * SECURE_HASH.
	 */
	public static final String ENTITY_TAG_HASH = "HASH";
	public static final String ENTITY_TAG_SECURE_HASH = "SECURE_HASH";
	public static final String ENTITY_TAG_QUERY = "QUERY"; 
	public static final String ENTITY_TAG_NONE = "NONE";
	
	private String _uriPattern;
    private ENTITY_TAG_TYPE _entityTag;
    private String _entityTagQuery;
    private int _priority;
    private String _qualifiedConnName;
    
    /**
     * Labels are fetched once at enum initialization, so RestMessages must be loadable by then;
     * SECURE_HASH uses the ENTITY_TAG_HASH label.
     */
    public static enum ENTITY_TAG_TYPE {
    	SECURE_HASH(ENTITY_TAG_SECURE_HASH, RestMessages.getString(RestMessages.ENTITY_TAG_HASH)),
    	QUERY(ENTITY_TAG_QUERY, RestMessages.getString(RestMessages.ENTITY_TAG_QUERY)), 
    	NONE(ENTITY_TAG_NONE, RestMessages.getString(RestMessages.ENTITY_TAG_NONE));
    	
    	private String type;
    	private String nlsName;
    	private ENTITY_TAG_TYPE(final String type, final String nlsName) {
    		this.type = type;
    		this.nlsName = nlsName;
    	}
    	
    	public String getType() {
    		return this.type;
    	}
    	
    	public String getNLS() {
    		return this.nlsName;
    	}
    };

    /**
     * Keyed by method, so a template holds at most one handler per HTTP method.
     */
    private Map<RestResourceHandler.HTTP_METHOD_TYPE, RestResourceHandler> _resourceHandlers = new HashMap<RestResourceHandler.HTTP_METHOD_TYPE, RestResourceHandler>();

    private String _comments;

    /* get/set _uriPattern -- URI Pattern */
    public String getURIPattern() {
        return _uriPattern;
    }
    
    public void setURIPattern(String pattern) {
    	_uriPattern = pattern;
    }
    
    /* get/set _entityTag -- ENTITY TAG used to specify the tag query, hash, or blank */
    public ENTITY_TAG_TYPE getEntityTag() {
    	return _entityTag;
    }
    
    public void setEntityTag(ENTITY_TAG_TYPE entityTag) {
        _entityTag = entityTag;
    }
    
    /**
     * Null or empty input leaves the current value unchanged. Input is trimmed and upper-cased, so
     * " query " gives QUERY. Unrecognized text such as "ETAG" falls back to SECURE_HASH.
     */
    public void setEntityTag(String p_entityTag) {
    	if(NullOrEmpty.nullOrEmpty(p_entityTag)) {
    		return;
    	}
    	String entityTag = p_entityTag.trim().toUpperCase(); 
    	switch(entityTag) {
	    	case ENTITY_TAG_SECURE_HASH:
	    	case ENTITY_TAG_HASH:
	    		_entityTag = ENTITY_TAG_TYPE.SECURE_HASH;
	    		break;
	    	case ENTITY_TAG_QUERY:
	    		_entityTag = ENTITY_TAG_TYPE.QUERY;
	    		break;
	    	case ENTITY_TAG_NONE:
	    		_entityTag = ENTITY_TAG_TYPE.NONE;
	    		break;
	    	default:
	    		_entityTag = ENTITY_TAG_TYPE.SECURE_HASH;
    	}
    }
    
    /* get/set _entityTagQuery -- query used when the entity tag type is QUERY */
    public String getEntityTagQuery() {
        return _entityTagQuery;
    }
        
    public void setEntityTagQuery(String query) {
        _entityTagQuery = query;
    }

    /* get/set _priority -- priority */
    public int getPriority() {
        return _priority;
    }
        
    public void setPriority(int priority) {
        _priority = priority;
    }
    
    /* get/set _qualifiedConnName -- connection name */
    public String getConnectionName() {
        return _qualifiedConnName;
    }

    public void setConnectionName(String qualifiedConnName) {
        _qualifiedConnName = qualifiedConnName;
    }

    /* REST Handlers for the template */
    public Map<RestResourceHandler.HTTP_METHOD_TYPE, RestResourceHandler> getResourceHandlers() {
        return _resourceHandlers;
    }
    
    /**
     * Replaces the map object itself; later add and remove calls change the map that was passed
     * in.
     */
    public void setResourceHandlers(Map<RestResourceHandler.HTTP_METHOD_TYPE, RestResourceHandler> resourceHandlers) {
        _resourceHandlers = resourceHandlers;
    }
    
    /**
     * Adds to the existing map instead of replacing it; if two handlers share a method type, the
     * later one in the list wins.
     */
    public void setResourceHandlers(List<RestResourceHandler> handlers) {
    	for(RestResourceHandler h: handlers) {
    		addResourceHandler(h.getMethodType(), h);
    	}
    }    
    
    public void addResourceHandler(RestResourceHandler.HTTP_METHOD_TYPE handlerType, RestResourceHandler handler) {
        _resourceHandlers.put(handlerType, handler);
    }

    public RestResourceHandler getResourceHandler(RestResourceHandler.HTTP_METHOD_TYPE handlerType) {
        return _resourceHandlers.get(handlerType);
    }

    /**
     * Returns the handler that was removed, or null if that method had none.
     */
    public RestResourceHandler removeResourceHandler(RestResourceHandler.HTTP_METHOD_TYPE handlerType) {
        return _resourceHandlers.remove(handlerType);
    }

    public boolean handlerExists(RestResourceHandler.HTTP_METHOD_TYPE handlerType) {
        return _resourceHandlers.containsKey(handlerType);
    }

    /* get/set _comments -- comments */
    public String getComments() {
    	return _comments;
    }

    public void setComments(String comments) {
        _comments = comments;
    }
}
