/*
 * Holds the identity and object details of one Oracle Liquibase statement: changeset id, author,
 * file path, object name, owner and type, source and source type, plus a cached Sql array and
 * validation errors. A statement is filled either from an AbstractOracleChange and its changeset,
 * or copied from another statement. The setters for the identity and object fields reset sqls to
 * null, so anything reading sqls sees the cache dropped after such a change. continueOnError on
 * the Liquibase base class is derived from the changeset's failOnError.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import java.util.Objects;

import liquibase.change.Change;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.statement.AbstractSqlStatement;

import lombok.Getter;
import lombok.Setter;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractOracleChange;
import oracle.dbtools.raptor.liquibase.util.LbFileUtils;

public abstract class AbstractOracleBaseStatement extends AbstractSqlStatement {
    @Getter
    private String file;
    @Getter
    private String id;
    @Getter
    private String author;
    @Getter
    private String objectName;
    @Getter
    private String ownerName;
    /**
     * Has no Lombok getter, because getObjectType below returns it uppercased.
     */
    private String objectType;
    /**
     * Defaults to true, so a statement built with no change replaces existing objects; its setter
     * leaves sqls as they are.
     */
    @Setter
    private boolean replaceIfExists = true;
    @Getter
    private String source;
    @Getter
    private String sourceType;
    /**
     * Read through getRelativeToChangelogFile, which turns null into "false".
     */
    private String relativeToChangelogFile;
    @Getter
    private Change change;
    @Getter
    @Setter
    private ValidationErrors validation;
    /**
     * Reset to null by the identity setters below; setSqls and setValidation do not reset it.
     */
    @Getter
    @Setter
    private Sql[] sqls;

    protected AbstractOracleBaseStatement() {
    }

    /**
     * A null change leaves every field at its default (replaceIfExists true) and leaves
     * continueOnError untouched.
     */
    protected AbstractOracleBaseStatement(AbstractOracleChange change) {
        if (change != null) {
            this.objectName = change.getObjectName();
            this.ownerName = change.getOwnerName();
            this.objectType = change.getObjectType();
            this.replaceIfExists = change.getReplaceIfExists();
            this.source = change.getSource();
            this.sourceType = change.getSourceType();
            this.relativeToChangelogFile = change.getRelativeToChangelogFile();
            this.change = change;
        }
        if (change != null && change.getChangeSet() != null) {
            this.id = change.getChangeSet().getId();
            this.author = change.getChangeSet().getAuthor();
            // Set only when a changeset exists, so a change with no changeset keeps the inherited
            // continueOnError.
            super.setContinueOnError(continueOnError(change));
        }
        if ((change != null) && (change.getChangeSet() != null)
                && (change.getChangeSet().getFilePath() != null)) {
            // The normalized path is written back into the shared changeset, so the changeset and
            // this.file hold the same string afterwards.
            final String path = LbFileUtils.normalizeLogicalPath(change.getChangeSet().getFilePath());
            change.getChangeSet().setFilePath(path);
            this.file = path;
        }
        this.validation = null;
        this.sqls = null;
    }

    /**
     * stmt must be non-null. When it has no id, fields are taken again from its change, which must
     * then be an AbstractOracleChange or the casts fail; if that change or changeset is null,
     * those fields stay null.
     */
    protected AbstractOracleBaseStatement(AbstractOracleBaseStatement stmt) {
        if (stmt.getId() == null) {
            if (stmt.getChange() != null && stmt.getChange().getChangeSet() != null
                    && stmt.getChange().getChangeSet().getFilePath() != null) {
                this.file = LbFileUtils.normalizeLogicalPath(stmt.getChange().getChangeSet().getFilePath());
                stmt.getChange().getChangeSet().setFilePath(this.getFile());
            }
            if (stmt.getChange() != null && stmt.getChange().getChangeSet() != null) {
                this.id = stmt.getChange().getChangeSet().getId();
                this.author = stmt.getChange().getChangeSet().getAuthor();
                this.objectName = ((AbstractOracleChange) stmt.getChange()).getObjectName();
                this.ownerName = ((AbstractOracleChange) stmt.getChange()).getOwnerName();
                this.objectType = ((AbstractOracleChange) stmt.getChange()).getObjectType();
                this.source = ((AbstractOracleChange) stmt.getChange()).getSource();
                this.sourceType = ((AbstractOracleChange) stmt.getChange()).getSourceType();
            }
        } else {
            this.file = LbFileUtils.normalizeLogicalPath(stmt.getFile());
            this.id = stmt.getId();
            this.author = stmt.getAuthor();
            this.objectName = stmt.getObjectName();
            this.ownerName = stmt.getOwnerName();
            // Copied through the getter, so a source type "view" arrives here as "VIEW".
            this.objectType = stmt.getObjectType();
            this.source = stmt.getSource();
            this.sourceType = stmt.getSourceType();
        }
        this.replaceIfExists = stmt.getReplaceIfExists();
        this.relativeToChangelogFile = stmt.getRelativeToChangelogFile();
        this.change = stmt.getChange();
        this.validation = stmt.getValidation();
        // Only the array reference is assigned, so both statements share one Sql array.
        this.sqls = stmt.sqls;
        // Unlike the first constructor this always sets the flag; a null change yields false.
        super.setContinueOnError(continueOnError(stmt.getChange()));
    }

    /**
     * continueOnError is true only when failOnError is set and false. A missing change, changeset
     * or failOnError counts as stop on error.
     */
    protected static boolean continueOnError(Change change) {
        return change != null && change.getChangeSet() != null
                && Boolean.FALSE.equals(change.getChangeSet().getFailOnError());
    }

    public void setId(String id) {
        this.id = id;
        this.sqls = null;
    }

    public void setAuthor(String author) {
        this.author = author;
        this.sqls = null;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
        this.sqls = null;
    }

    /**
     * Uppercases on every read, e.g. "package body" gives "PACKAGE BODY"; null stays null.
     */
    public String getObjectType() {
        if (null != objectType)
            return objectType.toUpperCase();
        return null;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
        this.sqls = null;
    }

    public void setSource(String source) {
        this.source = source;
        this.sqls = null;
    }

    public Boolean getReplaceIfExists() {
        return replaceIfExists;
    }

    public String getRelativeToChangelogFile() {
        // Returns the string "false" when no value was set.
        return Objects.requireNonNullElse(relativeToChangelogFile, "false");
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
        this.sqls = null;
    }

    /**
     * A null path stays null instead of being passed to normalizeLogicalPath.
     */
    public void setFile(String file) {
        if (file != null) {
            this.file = LbFileUtils.normalizeLogicalPath(file);
        } else {
            this.file = null;
        }
        this.sqls = null;
    }

    public void setChange(Change change) {
        this.change = change;
        this.sqls = null;
    }

    public void setObjectOwner(String ownerName) {
        this.ownerName = ownerName;
        this.sqls = null;
    }
}
