/*
 * A Liquibase change that records an Oracle object's SXML form. generateStatements copies the
 * inherited name, type, source and changelog identity into one CreateInternalSxmlStatement. Its
 * inverse is a DropInternalSxmlChange copied from this change's fields.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.change;

import java.sql.SQLException;
import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.CreateInternalSxmlStatement;
import oracle.dbtools.raptor.liquibase.util.LbUtils;

@DatabaseChange(name = "CreateInternalSxmlChange", description = "Create Oracle Sxml Object", priority = 1)
public class CreateInternalSxmlChange extends AbstractCommonSxmlChange {

    public CreateInternalSxmlChange() {
    }
    
    public CreateInternalSxmlChange(AbstractOracleChange change) {
        super(change);
    }
    
    /**
     * The inverse gets the same name, type, source and change set through the copy constructor.
     */
    protected Change[] createInverses() {
        DropInternalSxmlChange stmt = new DropInternalSxmlChange(this);
        
        return new Change[] { stmt };
    }
    
    @Override
    public String getConfirmationMessage() {
        // For example, objectType "TABLE" and objectName "EMP" give "TABLE EMP created
        // successfully".
        return MessageFormat.format("{0} {1} created successfully", getObjectType(), getObjectName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The owner comes from the current schema, not the inherited ownerName. It first tries
        // Liquibase's schema for the command's database. If that throws LiquibaseException, it
        // falls back to the live connection's schema. If that throws SQLException, the owner is
        // "UNKNOWN".
        String schema = null;
        try {
           schema = LbUtils.getLiquibaseSchema(LbUtils.getCommand().getDb());
        } catch (LiquibaseException e) {
           try {
              schema = LbUtils.getConfig().getContext().getCurrentConnection().getSchema();
           } catch (SQLException ex) {
              schema = "UNKNOWN";
           }
        }
        CreateInternalSxmlStatement stmt = new CreateInternalSxmlStatement();
        stmt.setObjectName(getObjectName());
        stmt.setObjectOwner(schema);
        stmt.setObjectType(getObjectType());
        stmt.setSource(getSource());
        stmt.setId(getId());
        stmt.setFile(getFile());
        stmt.setAuthor(getAuthor());
        return new SqlStatement[]{ stmt };
    }


}
