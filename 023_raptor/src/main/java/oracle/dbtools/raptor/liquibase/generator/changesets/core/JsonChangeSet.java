/*
 * Change set whose constructor runs the base class's DDL checks and clean-up, while getChange
 * returns null instead of any changelog text.
 */
package oracle.dbtools.raptor.liquibase.generator.changesets.core;

import java.sql.SQLException;

import oracle.dbtools.raptor.liquibase.exception.ObjectNotFoundException;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;

public class JsonChangeSet extends AbstractChangeSet {

	public JsonChangeSet(ChangeData data) throws ObjectNotFoundException, SQLException {
		super(data);
	}

	@Override
	public String getChange() {
		//Not implemented yet
		return null;
	}
}
