/*
 * Parser Ids for the extension's command verbs, from ADD to SHOW.
 */
package oracle.dbtools.extension.rcv.commands;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public enum RCVVerbs implements Id {
	ADD,
	BACKUP,
	CONFIGURE,
	FETCH,
	IMPORT,
	REMOVE,
	RUN,
	SHOW;
}
