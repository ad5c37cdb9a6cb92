// Stand-in for the maker's data type library: the statement binds are applied to.
package oracle.dbtools.raptor.datatypes;

import java.sql.Statement;

public class BindContext {

    private final Statement statement;

    public BindContext(Statement statement) {
        this.statement = statement;
    }

    public Statement getStatement() {
        return statement;
    }

    /** The JDBC interface the statement offers (CallableStatement, PreparedStatement or Statement). */
    public Class<? extends Statement> getEffectiveStatementClass() {
        if (statement instanceof java.sql.CallableStatement) {
            return java.sql.CallableStatement.class;
        }
        if (statement instanceof java.sql.PreparedStatement) {
            return java.sql.PreparedStatement.class;
        }
        return Statement.class;
    }
}
