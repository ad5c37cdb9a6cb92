/*
 * Writes one localized line per call to a script runner context, so every runner reports progress
 * and failures through a single place. Each method looks up a fixed key in
 * AIEnrichmentExtensionMessages. Keys without values are read with getString. Keys with values go
 * through format, and the values are passed in the order of the method's parameters after ctx. The
 * class has no fields, so any instance can be shared. Nothing is returned: a call only writes to
 * the given context, which must not be null because writeln is called on it directly.
 */
package oracle.dbtools.extension.aienrichment.core.messages;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Centralized messages for AI Enrichment SQL Group runners
 * Uses AIEnrichmentExtensionMessages to resolve the message texts
 */
public class EnrichmentMessages {
    
    // ========== General Messages ==========
    
    public void ScriptRunningMessage(ScriptRunnerContext ctx) {
        // No values are needed, so the key's text is fetched with getString and written as read.
        ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_RUNNING"));
    }
    
    public void scriptInstalledMessage(ScriptRunnerContext ctx) {
        // Each install outcome has its own key here and in the two methods below, and none of them
        // takes a value.
        ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_INSTALLED_SUCCESSFULLY"));
    }
    
    public void scriptAlreadyInstalledMessage(ScriptRunnerContext ctx) {
        ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_ALREADY_INSTALLED"));
    }
    
    public void scriptNotInstalledMessage(ScriptRunnerContext ctx) {
        ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_NOT_INSTALLED"));
    }
    
    public void noConnectionMessage(ScriptRunnerContext ctx) {
        // This is written when no connection is available; like every method here it writes
        // exactly one line.
        ctx.writeln(AIEnrichmentExtensionMessages.getString("NO_CONN"));
    }
    
    public void scriptNotFoundMessage(ScriptRunnerContext ctx) {
        ctx.writeln(AIEnrichmentExtensionMessages.getString("SCRIPT_NOT_FOUND"));
    }
    
    // ========== List Tables Runner Messages ==========
    
    public void listTablesMessage(ScriptRunnerContext ctx) {
        ctx.writeln(AIEnrichmentExtensionMessages.getString("LIST_TABLES_MESSAGE"));
    }
    
    public void listTablesErrorMessage(ScriptRunnerContext ctx, String error) {
        // The error text is the only value filled into LIST_TABLES_ERROR.
        ctx.writeln(AIEnrichmentExtensionMessages.format("LIST_TABLES_ERROR", error));
    }
    
    // ========== SQL Group Management Runner Messages ==========
    
    public void createGroupMessage(ScriptRunnerContext ctx, String groupName) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("CREATE_GROUP_MESSAGE", groupName));
    }
    
    public void createGroupErrorMessage(ScriptRunnerContext ctx, String groupName, String error) {
        // The group name is passed before the error here, the opposite of the ERROR_* methods
        // further down, so each key's text has to expect its own order of values.
        ctx.writeln(AIEnrichmentExtensionMessages.format("CREATE_GROUP_ERROR", groupName, error));
    }
    
    public void dropGroupMessage(ScriptRunnerContext ctx, String groupName) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("DROP_GROUP_MESSAGE", groupName));
    }
    
    public void addToGroupMessage(ScriptRunnerContext ctx, String groupName, String objectName) {
        // The group comes first and then the object; deleteFromGroupMessage below keeps the same
        // order.
        ctx.writeln(AIEnrichmentExtensionMessages.format("ADD_TO_GROUP_MESSAGE", groupName, objectName));
    }
    
    public void deleteFromGroupMessage(ScriptRunnerContext ctx, String groupName, String objectName) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("DELETE_FROM_GROUP_MESSAGE", groupName, objectName));
    }
    
    public void setAnnotationMessage(ScriptRunnerContext ctx, String objectName, String objectType) {
        // Object name then object type, the same order used by the other three annotation methods
        // and by annotationsByObjectNameMessage.
        ctx.writeln(AIEnrichmentExtensionMessages.format("SET_ANNOTATION_MESSAGE", objectName, objectType));
    }
    
    public void editAnnotationMessage(ScriptRunnerContext ctx, String objectName, String objectType) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("EDIT_ANNOTATION_MESSAGE", objectName, objectType));
    }
    
    public void getAnnotationMessage(ScriptRunnerContext ctx, String objectName, String objectType) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("GET_ANNOTATION_MESSAGE", objectName, objectType));
    }
    
    public void deleteAnnotationMessage(ScriptRunnerContext ctx, String objectName, String objectType) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("DELETE_ANNOTATION_MESSAGE", objectName, objectType));
    }
    
    public void getGroupsMessage(ScriptRunnerContext ctx) {
        // This takes no values and uses getString, like the other methods that receive only ctx.
        ctx.writeln(AIEnrichmentExtensionMessages.getString("GET_GROUPS_MESSAGE"));
    }
    
    // ========== SQL Group Management Runner Error Messages ==========
    
    public void errorDroppingGroup(ScriptRunnerContext ctx, String error, String groupName) {
        // The error comes first and the group name second; swapping the arguments at a call site
        // would put each value in the other's place in the text.
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_DROPPING_GROUP", error, groupName));
    }
    
    public void errorAddingObjectToGroup(ScriptRunnerContext ctx, String error, String groupName) {
        // The same error-then-group order as errorDroppingGroup; the object being added is not
        // passed, only the group.
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_ADDING_OBJECT_TO_GROUP", error, groupName));
    }
    
    public void errorDeletingObjectFromGroup(ScriptRunnerContext ctx, String error, String groupName) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_DELETING_OBJECT_FROM_GROUP", error, groupName));
    }
    
    public void errorSettingAnnotation(ScriptRunnerContext ctx, String error) {
        // The annotation error methods pass only the error text, so the line does not name the
        // object the error concerned.
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_SETTING_ANNOTATION", error));
    }
    
    public void errorEditingAnnotation(ScriptRunnerContext ctx, String error) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_EDITING_ANNOTATION", error));
    }
    
    public void errorGettingAnnotation(ScriptRunnerContext ctx, String error) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_GETTING_ANNOTATION", error));
    }
    
    public void errorDeletingAnnotation(ScriptRunnerContext ctx, String error) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_DELETING_ANNOTATION", error));
    }
    
    public void errorGettingGroups(ScriptRunnerContext ctx, String error) {
        // The error text is the single value for ERROR_GETTING_GROUPS.
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_GETTING_GROUPS", error));
    }
    
    // ========== Query Executor Runner Messages ==========
    
    public void annotationsByObjectTypeMessage(ScriptRunnerContext ctx) {
        ctx.writeln(AIEnrichmentExtensionMessages.getString("ANNOTATIONS_BY_OBJECT_TYPE_MESSAGE"));
    }
    
    public void annotationsByObjectNameMessage(ScriptRunnerContext ctx, String objectName, String objectType) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ANNOTATIONS_BY_OBJECT_NAME_MESSAGE", objectName, objectType));
    }
    
    public void annotationDetailsMessage(ScriptRunnerContext ctx, String objectType, String objectName, 
                                        String label, String value) {
        // Four values go in as type, name, label, value; type comes before name here, the reverse
        // of annotationsByObjectNameMessage above.
        ctx.writeln(AIEnrichmentExtensionMessages.format("ANNOTATION_DETAILS_MESSAGE", objectType, objectName, 
                                         label, value));
    }
    
    public void groupsWithFewMembersMessage(ScriptRunnerContext ctx, int minMembers) {
        // minMembers is boxed to an Integer as the single format argument, so the key's text
        // receives a number rather than a string.
        ctx.writeln(AIEnrichmentExtensionMessages.format("GROUPS_WITH_FEW_MEMBERS_MESSAGE", minMembers));
    }
    
    public void tablesWithNoDescriptionMessage(ScriptRunnerContext ctx) {
        ctx.writeln(AIEnrichmentExtensionMessages.getString("TABLES_WITH_NO_DESCRIPTION_MESSAGE"));
    }
    
    public void notFullyEnrichedTablesMessage(ScriptRunnerContext ctx) {
        ctx.writeln(AIEnrichmentExtensionMessages.getString("NOT_FULLY_ENRICHED_TABLES_MESSAGE"));
    }
    
    public void enrichedObjectsCountMessage(ScriptRunnerContext ctx, int count) {
        // The count is boxed and passed as the only value; enrichableObjectsCountMessage below
        // does the same for its count.
        ctx.writeln(AIEnrichmentExtensionMessages.format("ENRICHED_OBJECTS_COUNT_MESSAGE", count));
    }
    
    public void enrichableObjectsCountMessage(ScriptRunnerContext ctx, int count) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ENRICHABLE_OBJECTS_COUNT_MESSAGE", count));
    }
    
    // ========== Query Executor Runner Error Messages ==========
    
    public void errorGettingAnnotationsByObjectType(ScriptRunnerContext ctx, String error) {
        // Each error method in this group passes only the error text, so the line does not say
        // which object type or table was involved.
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_GETTING_ANNOTATIONS_BY_OBJECT_TYPE", error));
    }
    
    public void errorGettingAnnotationsByObjectName(ScriptRunnerContext ctx, String error) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_GETTING_ANNOTATIONS_BY_OBJECT_NAME", error));
    }
    
    public void errorGettingGroupsWithFewMembers(ScriptRunnerContext ctx, String error) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_GETTING_GROUPS_WITH_FEW_MEMBERS", error));
    }
    
    public void errorGettingTablesWithNoDescription(ScriptRunnerContext ctx, String error) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_GETTING_TABLES_WITH_NO_DESCRIPTION", error));
    }
    
    public void errorGettingNotFullyEnrichedTables(ScriptRunnerContext ctx, String error) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_GETTING_NOT_FULLY_ENRICHED_TABLES", error));
    }
    
    public void errorGettingEnrichedObjectsCount(ScriptRunnerContext ctx, String error) {
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_GETTING_ENRICHED_OBJECTS_COUNT", error));
    }
    
    public void errorGettingEnrichableObjectsCount(ScriptRunnerContext ctx, String error) {
        // This is the last of the query error lines and follows the same pattern: one key, with
        // the error text as its only value.
        ctx.writeln(AIEnrichmentExtensionMessages.format("ERROR_GETTING_ENRICHABLE_OBJECTS_COUNT", error));
    }
}
