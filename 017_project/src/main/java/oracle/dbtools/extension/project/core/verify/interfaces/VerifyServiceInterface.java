package oracle.dbtools.extension.project.core.verify.interfaces;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.exceptions.InvalidCommandOptions;

/**
 * The interface for a verify service
 * 
 *
 */
public interface VerifyServiceInterface {
	/**
	 * Source of truth for messages since everything decends from this interface
	 */
	public static final List<ServiceMessage> serviceMessages = new LinkedList<ServiceMessage>();
	/**
	 * Tracks counts of messages and levels for the current verify
	 */
	public static final Map<MessageLevel, Integer> status = new HashMap<MessageLevel, Integer>();

	/**
	 * Finds the caller of the VerifyServiceInterface.executeTest method.
	 * Ignores and searches entries up the stacktrace to find the caller
	 * @return name of caller
	 */
	public static String getCallerClassName() {
		// Returns an array of StackTraceElements representing the current thread's stack trace
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
		// Index 0 is always the Thread.getStackTrace frame itself, so the scan starts at 1 and
		// skips frames of this interface too.
		for (int i = 1; i < stElements.length; i++) {
		    StackTraceElement ste = stElements[i];
		    // The first frame outside this interface and java.lang.Thread is taken as the caller;
		    // a default method called through an implementing class still reports this interface's
		    // name, so the implementer is skipped as well.
		    if (!ste.getClassName().equals(VerifyServiceInterface.class.getName()) && ste.getClassName().indexOf("java.lang.Thread")!=0) {
		        return ste.getClassName();
		    }
		}
		// Reached only when every frame belongs to this interface or Thread; a null caller fails
		// the VerifyEngine check below.
		return null;
	}

	/**
	 * Returns a short name for this test service
	 * @return String short name for this test
	 */
	public String getName();
	/**
	 * Returns the group that this test belongs to
	 * @return String short name of group
	 */
	public String getGroup();

	/**
	 * 
	 * Performs the test for this service
	 * 
	 * @param params contains information to run the test(s)
	 * @return boolean true if success no Errors detected, false otherwise
	 * 
	 */
	public boolean doTest(HashMap<String, Object> params);
	
	/**
	 * Runs the test; only VerifyEngine is allowed to call this method
	 * @param params contains information to run the test(s)
	 * @return boolean true if success no Errors detected, false otherwise
	 * @throws InvalidCommandOptions if called from anywhere other than VerifyEngine
	 */
	public default boolean executeTest(HashMap<String, Object> params) throws InvalidCommandOptions {
		// no other caller can call this method
		final String caller = getCallerClassName();
		// The caller is matched by its fully qualified name as a string, so renaming or moving
		// VerifyEngine makes every call throw here.
		if (!"oracle.dbtools.extension.project.core.verify.VerifyEngine".equals(caller)) {
			throw new InvalidCommandOptions(VerifyMessages.getString("BAD_DIRECT_CALL"));
		}
		// the static message data is shared by all services, so reset it for each test
		serviceMessages.clear();
		// Both collections are static and shared by every service and thread, so they hold only
		// the messages of the most recent test; running two tests at once would mix their
		// messages.
		status.clear();
		return doTest(params);
	}
	
	/**
	 * @return List of ServiceMessage objects for this verify test
	 */
	public default List<ServiceMessage> getMessages() {
		// Returns the shared static list itself, so a later executeTest clears whatever a caller
		// kept hold of.
		return serviceMessages;
	}
	
	/**
	 * Returns the total for an message level for this verify test
	 * @param MessageLevel level to count
	 * @return int count of the message level
	 */
	public default int getMessageCount(@NonNull MessageLevel MessageLevel) {
		// A level that was never added counts as 0 rather than null.
		return status.getOrDefault(MessageLevel, 0);
	}
	/**
	 * Returns the totals for all the message levels for this verify test
	 * @return Map map of message types and the count of that message level
	 */
	public default Map<MessageLevel,Integer> getMessageCounts() {
		// The live shared map is returned, not a copy; changes to it alter the counts for every
		// service.
		return status;
	}
	
	/**
	 * Adds a single ServiceMessage to the singular message data source
	 * @param level
	 * @param message
	 * @param type
	 * @param details
	 * 
	 */
	public default void addMessage (@NonNull MessageLevel level, @NonNull String message, String type, Object details) {
		// increment the status list for the MessageLevel
		if (status.containsKey(level)) {
			// Count and list are kept in step: each added message raises its level's count by one.
			status.put(level, status.get(level)+1);
		} else {
			status.put(level, 1); // first time we see this level
		}
		serviceMessages.add(new ServiceMessage(level, message, type, details));
	}
	/**
	 * Adds a single ServiceMessage to the singular message data source, simple overload
	 * @param level
	 * @param message
	 * 
	 */
	public default void addMessage (@NonNull MessageLevel level, @NonNull String message) {
		// increment the status list for the MessageLevel
		if (status.containsKey(level)) {
			status.put(level, status.get(level)+1);
		} else {
			status.put(level, 1); // first time we see this level
		}
		// This overload stores a null type and null detail.
		serviceMessages.add(new ServiceMessage(level, message, null, null));
	}

	/**
	 * Enum of possible message levels
	 *
	 */
	public enum MessageLevel {
		/**
		 * HIDDEN is counted and stored like any other level; nothing here treats it differently.
		 */
		INFO, WARN, ERROR, HIDDEN;
	}
	
    /**
     * Model for an individual message, used as the payload
     *
     */
    @AllArgsConstructor
    @Getter
    public static class ServiceMessage {
    	/**
    	 * Lombok's NonNull makes the generated constructor throw NullPointerException on a null
    	 * level or message.
    	 */
    	@NonNull
    	MessageLevel Level;
    	@NonNull
    	String message;
    	String type;
    	Object detail;    	
    }

}
