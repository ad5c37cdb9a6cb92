/*
 * String property SAVE, short name SA, that accepts a null value and offers connection-folder
 * completion unless the current context turns that support off.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.save.ConnectionFolderCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public enum NameProperty implements StringProperty {
    SAVE;
    
    @Override
    public String getShortName() {
        return "SA";
    }
    
    @Override
    public boolean matchesNull() {
        return true;
    }

    @Override
    public List<SemanticCompleter> getCompleters() {
    	final ScriptRunnerContext context = ScriptRunnerContext.getCurrentContext();
		if (context == null) {// no context: default value is true.
			return List.of(new ConnectionFolderCompleter());
		}
		// A non-null value must be a Boolean, since it is cast directly; an unset property counts
		// as enabled, so only an explicit false removes the completer.
		final Object connectionSupportProperty = context.getProperty("IS_CONNECTIONS_FOLDER_SUPPORT_ENABLED");	
		final boolean isConnectionsFolderSupportEnabled = connectionSupportProperty != null ?(boolean) connectionSupportProperty : true;
		if(isConnectionsFolderSupportEnabled) {
			return List.of(new ConnectionFolderCompleter()); 
		}
        
        return Collections.EMPTY_LIST;
    }
}
