package oracle.dbtools.common.ddl;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.dbtools.common.utils.BasicDBObject;

/**
 * Generates the DDL of one kind of database object.
 */
public interface IObjectDDL {

    /** The DDL that creates the object. */
    String getDDL(BasicDBObject basicDBObject) throws Exception;

    /** The DDL of the object for an action ("DDL ", "COPY", "SCRIPT", "DEP"...). */
    String getDDL(BasicDBObject basicDBObject, String action) throws Exception;

    /** The DDL used when the object is copied to another schema. */
    String getCopyDDL(BasicDBObject basicDBObject) throws Exception;

    /** The DDL written into a script. */
    String getScriptDDL(BasicDBObject basicDBObject) throws Exception;

    /** The GRANT statements of the object. */
    String getGrantsDDL(BasicDBObject basicDBObject) throws Exception;

    /** The objects of a type in a schema. */
    ArrayList<BasicDBObject> getSchemaObjects(Connection conn, String schema, String type);

    /** A name filter for {@link #getSchemaObjects}. */
    void setFilter(String filter);
}
