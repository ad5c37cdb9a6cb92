package oracle.dbtools.extension.rest.exceptions;

/**
 * Used to search Modules by Name, by Path or by both.
 *
 */
public enum ModuleSearchOrigin {
	/**
	 * ALL means a module is matched on either its name or its path.
	 */
	NAME, PATH, ALL
}
