/*
 * Carries the same statement data as AbstractOracleBaseStatement but redeclares every field, so
 * the constructors, getters and setters written here read and write these copies while the base
 * class's private fields keep their own values. Because both constructors start from the base
 * no-arg constructor, the base fields stay at their defaults. Instances are built from an
 * AbstractOracleChange, normalizing its changeset path and writing it back, or copied from another
 * statement. The identity setters clear the cached sqls, and isRelative turns the
 * relativeToChangelogFile string into a boolean.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import liquibase.change.Change;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;

import lombok.Getter;
import lombok.Setter;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractOracleChange;
import oracle.dbtools.raptor.liquibase.util.LbFileUtils;

public abstract class AbstractOracleStatement extends AbstractOracleBaseStatement {
    /**
     * The Lombok getter replaces the base one and returns the raw value, so callers may get null
     * rather than "false".
     */
    @Getter
    @Setter
    private String relativeToChangelogFile;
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
     * Exposed only through getObjectType, which uppercases it.
     */
    private String objectType;
    /**
     * Defaults to true; for a primitive boolean Lombok names the getter isReplaceIfExists.
     */
    @Getter
    @Setter
    private boolean replaceIfExists = true;
    @Getter
    private String source;
    @Getter
    private String sourceType;
    @Getter
    private Change change;
    /**
     * Written through the explicit setValidation below, which leaves sqls in place.
     */
    @Getter
    private ValidationErrors validation;
    @Getter
    @Setter
    private Sql[] sqls;

    protected AbstractOracleStatement() {
    }

    /**
     * A null change leaves all fields at their defaults; continueOnError is set only when a
     * changeset is present.
     */
    protected AbstractOracleStatement(AbstractOracleChange change) {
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
            this.setContinueOnError(continueOnError(change));
        }
        if ((change != null) && (change.getChangeSet() != null)
                && (change.getChangeSet().getFilePath() != null)) {
            // Normalized once and stored both in the changeset and in this.file, so the two agree.
            String path = LbFileUtils.normalizeLogicalPath(change.getChangeSet().getFilePath());
            change.getChangeSet().setFilePath(path);
            this.file = path;
        }
        this.validation = null;
        this.sqls = null;
    }

    /**
     * stmt must be non-null. With no id, values are read from its change, which must be an
     * AbstractOracleChange for the casts to succeed; a null change or changeset leaves those
     * fields null.
     */
    protected AbstractOracleStatement(AbstractOracleStatement stmt) {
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
            // getObjectType uppercases, so "table" is stored here as "TABLE".
            this.objectType = stmt.getObjectType();
            this.source = stmt.getSource();
            this.sourceType = stmt.getSourceType();
        }
        this.replaceIfExists = stmt.getReplaceIfExists();
        this.relativeToChangelogFile = stmt.getRelativeToChangelogFile();
        this.change = stmt.getChange();
        this.validation = stmt.getValidation();
        // Assigns the same array reference, so both statements share the cached Sql array.
        this.sqls = stmt.sqls;
        // This step reads failOnError from the change's changeset when both exist. A null
        // failOnError sets continueOnError to false.
        if (stmt.getChange() != null && stmt.getChange().getChangeSet() != null) {
            super.setContinueOnError(continueOnError(stmt.getChange()));
        }
    }

    @Override
    public void setId(String id) {
        this.id = id;
        this.sqls = null;
    }

    @Override
    public void setChange(Change change) {
        this.change = change;
        this.sqls = null;
    }

    @Override
    public void setAuthor(String author) {
        this.author = author;
        this.sqls = null;
    }

    @Override
    public void setObjectName(String objectName) {
        this.objectName = objectName;
        this.sqls = null;
    }

    @Override
    public String getObjectType() {
        if (null != objectType) {
            return objectType.toUpperCase();
        }
        return null;
    }

    @Override
    public void setObjectType(String objectType) {
        this.objectType = objectType;
        this.sqls = null;
    }

    @Override
    public void setSource(String source) {
        this.source = source;
        this.sqls = null;
    }

    @Override
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
        this.sqls = null;
    }

    /**
     * Case-insensitive match on "true": "TRUE" gives true, while null or "yes" gives false.
     */
    public boolean isRelative() {
        return "true".equalsIgnoreCase(relativeToChangelogFile);
    }

    /**
     * Does not reset sqls, so the cached statements survive a new validation result.
     */
    @Override
    public void setValidation(ValidationErrors validation) {
        this.validation = validation;
    }
    /**
     * Null clears the path without calling normalizeLogicalPath; any other value is normalized
     * first.
     */
    @Override
    public void setFile(String file) {
        if (file != null) {
            this.file = LbFileUtils.normalizeLogicalPath(file);
        } else {
            this.file = null;
        }
        this.sqls = null;
    }

    @Override
    public void setObjectOwner(String ownerName) {
        this.ownerName = ownerName;
        this.sqls = null;
    }
}
