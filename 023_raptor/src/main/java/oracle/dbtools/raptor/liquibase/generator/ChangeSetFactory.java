/*
 * Maps a format name to the change set class for that format, built over the given change data,
 * and wraps lookup or SQL failures raised while building it in a LiquibaseException.
 */
package oracle.dbtools.raptor.liquibase.generator;

import java.sql.SQLException;
import java.util.Objects;

import liquibase.exception.LiquibaseException;

import oracle.dbtools.raptor.liquibase.exception.ObjectNotFoundException;
import oracle.dbtools.raptor.liquibase.generator.changesets.core.JsonChangeSet;
import oracle.dbtools.raptor.liquibase.generator.changesets.core.SqlChangeSet;
import oracle.dbtools.raptor.liquibase.generator.changesets.core.XmlChangeSet;
import oracle.dbtools.raptor.liquibase.generator.changesets.core.YamlChangeSet;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;
import oracle.dbtools.raptor.liquibase.generator.changesets.interfaces.ChangeSet;

@SuppressWarnings("WeakerAccess")
public class ChangeSetFactory {

    /**
     * The constant names are the accepted format strings, because the factory compares against
     * each constant's toString.
     */
    public enum TYPE {
        SQL, YAML, XML, JSON
    }


    /**
     * Checks the constants in order with exact, case-sensitive matching: "XML" yields an
     * XmlChangeSet, while "xml", null or an unknown name returns null.
     */
    public ChangeSet getChangeGenerator(String changeType, ChangeData data) throws LiquibaseException {

        try {
            if (Objects.equals(changeType, TYPE.SQL.toString())) {
                return new SqlChangeSet(data);
            } else if (Objects.equals(changeType, TYPE.YAML.toString())) {
                return new YamlChangeSet(data);
            } else if (Objects.equals(changeType, TYPE.XML.toString())) {
                return new XmlChangeSet(data);
            } else if (Objects.equals(changeType, TYPE.JSON.toString())) {
                return new JsonChangeSet(data);
            }
        } catch (ObjectNotFoundException | SQLException e) {
            // Only the localized message is carried over, not the cause.
            throw new LiquibaseException(e.getLocalizedMessage());
        }

        return null;
    }
}
