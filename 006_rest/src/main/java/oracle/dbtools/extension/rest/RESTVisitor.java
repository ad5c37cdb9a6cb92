package oracle.dbtools.extension.rest;

import java.io.IOException;

import oracle.dbtools.rest.model.RestHandlerParameter;
import oracle.dbtools.rest.model.RestModule;
import oracle.dbtools.rest.model.RestResourceHandler;
import oracle.dbtools.rest.model.RestTemplate;

/**
 * This interface implements the visitor pattern
 * to export Java objects to PL/SQL.
 * 
 * This interface is deprecated and no longer used in code generation.
 */
@Deprecated
public interface RESTVisitor {
	/**
	 * One overload per model type; the export entity is the root that is visited first.
	 */
	void visit(RESTExtractor.ExportEntity exportEntity) throws IOException;

	void visit(RestModule module) throws IOException;

	void visit(RestTemplate template) throws IOException;

	void visit(RestResourceHandler resourceHandler) throws IOException;

	/**
	 * Unlike the other visits this one cannot throw IOException.
	 */
	void visit(RestHandlerParameter handlerParameter);
}
