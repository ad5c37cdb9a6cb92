/*
 * Pairs one database object with two flags: whether to write its data and whether to write its
 * DDL. Schema, name, type and connection are read through to the wrapped object on each call, so
 * the list model's duplicate check and the reconciler's existence check use what that object
 * returns.
 */
package oracle.dbtools.extract.models;

import java.sql.Connection;

import oracle.dbtools.common.utils.BasicDBObject;

/**
 * One database object of an extract and what to write for it.
 */
public class ExtractObject {
    /**
     * Set once, and a null here makes every read-through getter throw NullPointerException.
     */
    private final BasicDBObject dbObject;
    /**
     * Both flags start false until they are set through the isExtractData and isExtractDDL
     * setters.
     */
    private boolean extractData;
    private boolean extractDDL;

    public ExtractObject(BasicDBObject dbObject) {
        this.dbObject = dbObject;
    }

    public BasicDBObject getDBObject() {
        return dbObject;
    }

    public String getSchema() {
        return dbObject.getSchemaName();
    }

    public String getName() {
        return dbObject.getObjectName();
    }

    public String getType() {
        return dbObject.getObjectType();
    }

    public Connection getConnection() {
        return dbObject.getConnection();
    }

    public boolean isExtractData() {
        return extractData;
    }

    public void isExtractData(boolean extractData) {
        this.extractData = extractData;
    }

    public boolean isExtractDDL() {
        return extractDDL;
    }

    public void isExtractDDL(boolean extractDDL) {
        this.extractDDL = extractDDL;
    }
}
