/*
 * Base class for Liquibase changes that apply only to Oracle databases. It holds the target
 * object's name, type, owner and source text, plus changelog identity (id, author, file). File
 * paths, both this change's own and its change set's, pass through
 * LbFileUtils.normalizeLogicalPath before they are stored. The copy constructor carries every
 * field and the change set across, so a subclass can be built from another change.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.change;

import java.util.Objects;

import liquibase.change.AbstractChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;

import lombok.Getter;
import lombok.Setter;

import oracle.dbtools.raptor.liquibase.util.LbFileUtils;

public abstract class AbstractOracleChange extends AbstractChange{

    /**
     * Defaults to false. The setter takes a String and uses Boolean.parseBoolean, so null, "yes"
     * or "1" all give false, and only "true" in any letter case gives true.
     */
    @Getter
    private Boolean replaceIfExists = false;
    @Getter
	@Setter
    private String  sourceType = null;
    @Getter
	@Setter
    private String  objectName = null;
    @Getter
	@Setter
    private String  objectType = null;
    @Getter
	@Setter
    private String  ownerName = null;
    @Getter
	@Setter
    private String  source = null;
    @Getter
	@Setter
    private String  id = null;
    @Getter
	@Setter
    private String  author = null;
    /**
     * There is no Lombok getter for this field; the hand-written accessors normalize the value
     * when it is written and again when it is read.
     */
    private String  file = null;
	@Setter
    private String  relativeToChangelogFile=null;

    AbstractOracleChange() {
    }
    
    // Get changelog related properties from parent
    AbstractOracleChange(AbstractOracleChange change) {
    	id = change.getId();
    	author = change.getAuthor();
    	// The null check means a source change with no file leaves this copy's file null.
    	if(change.getFile() != null) {
    	    this.file = LbFileUtils.normalizeLogicalPath(change.getFile());
        }
    	this.replaceIfExists = change.getReplaceIfExists();
    	this.sourceType = change.getSourceType();
        this.objectName = change.getObjectName();
        this.objectType = change.getObjectType();
        this.ownerName = change.getOwnerName();
        this.source = change.getSource();
        this.relativeToChangelogFile = change.getRelativeToChangelogFile();
        // This calls the parent class setter directly, skipping this class's override, so the
        // change set's path is not normalized again.
        super.setChangeSet(change.getChangeSet());

    }
    
    public String getFile() {
         return LbFileUtils.normalizeLogicalPath(file);
    }

    /**
     * Sets the file, normalized as a logical path.
     * @param file The file to set.
     */
    public void setFile(final String file) {
        this.file = LbFileUtils.normalizeLogicalPath(file);
    }
	
	
    public void setReplaceIfExists(String replace) {
        this.replaceIfExists = Boolean.parseBoolean(replace);
    }
    
    @Override
    public boolean supports(Database database) {
        return database instanceof OracleDatabase;
    }

    public String getRelativeToChangelogFile() {
         // When the value was never set, the string "false" is returned instead of null.
         return Objects.requireNonNullElse(relativeToChangelogFile, "false");
    }

    @Override
    public void setChangeSet(final ChangeSet changeSet) {
        // A null path is left as it is; any other path is normalized before the change set is
        // stored.
        if (changeSet.getFilePath() != null) {
            changeSet.setFilePath(LbFileUtils.normalizeLogicalPath(changeSet.getFilePath()));
        }
        super.setChangeSet(changeSet);
    }
}
