package oracle.dbtools.raptor.liquibase.generator.changesets.interfaces;

import liquibase.exception.LiquibaseException;

/**
 * ChangeSet level. It stores information from the top level of a changeset tag
 * 
 *
 */
public interface ChangeSet
{
  /**
   * Returns the changeset text; Liquibase failures propagate to the caller.
   */
  public String getChange() throws LiquibaseException;
}
