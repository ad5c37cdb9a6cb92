package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractCommonPlSqlChange;

/**
 * The statement of a createOracle... change: the object's DDL, turned into SQL by
 * CreateOraclePlSqlGenerator.
 */
public class CreateOraclePlSqlStatement extends AbstractCommonPlSqlStatement {

    /**
     * Built only from a change; this class has no setter-filled form.
     */
    public CreateOraclePlSqlStatement(AbstractCommonPlSqlChange change) {
        super(change);
    }
}
