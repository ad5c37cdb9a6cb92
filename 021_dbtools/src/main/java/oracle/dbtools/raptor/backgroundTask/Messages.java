/*
 * Looks up localized text for the background task package through one private instance that binds
 * the base class to the bundle named below. The static methods forward each key to that instance,
 * so callers never construct it. The constants hold bundle keys; RaptorTask and
 * RaptorTaskDescriptor pass the same key strings to getString, written as literals.
 */
package oracle.dbtools.raptor.backgroundTask;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Messages extends MessagesBase {

  /**
   * Each constant's value is the key exactly as it appears in the bundle, dot form kept, so
   * RaptorTaskManager_8 names the key "RaptorTaskManager.8".
   */
  public static final String RaptorTaskManager_8 = "RaptorTaskManager.8"; //$NON-NLS-1$
  public static final String RaptorTaskManager_4 = "RaptorTaskManager.4"; //$NON-NLS-1$
  public static final String RaptorTaskManager_5 = "RaptorTaskManager.5"; //$NON-NLS-1$
  public static final String RaptorTaskManager_6 = "RaptorTaskManager.6"; //$NON-NLS-1$
  public static final String RaptorTaskManager_7 = "RaptorTaskManager.7"; //$NON-NLS-1$
  public static final String RaptorTaskManager_1 = "RaptorTaskManager.1"; //$NON-NLS-1$
  public static final String RaptorTaskManager_2 = "RaptorTaskManager.2"; //$NON-NLS-1$
  public static final String RaptorTaskManager_3 = "RaptorTaskManager.3"; //$NON-NLS-1$
  public static final String RaptorTaskDescriptor_0 = "RaptorTaskDescriptor.0"; //$NON-NLS-1$
  public static final String NO_TASKS_AVAILABLE = "NO_TASKS_AVAILABLE"; 
  public static final String IRaptorTaskStatus_4 = "IRaptorTaskStatus.4"; //$NON-NLS-1$
  public static final String IRaptorTaskStatus_5 = "IRaptorTaskStatus.5"; //$NON-NLS-1$
  public static final String IRaptorTaskStatus_6 = "IRaptorTaskStatus.6"; //$NON-NLS-1$
  public static final String TaskLinkedList_0 = "TaskLinkedList.0"; //$NON-NLS-1$
  public static final String IRaptorTaskStatus_7 = "IRaptorTaskStatus.7"; //$NON-NLS-1$
  public static final String CANT_CANCEL_TASK_ALREADY_FAILED = "CANT_CANCEL_TASK_ALREADY_FAILED"; 
  public static final String IRaptorTaskStatus_0 = "IRaptorTaskStatus.0"; //$NON-NLS-1$
  public static final String IRaptorTaskStatus_1 = "IRaptorTaskStatus.1"; //$NON-NLS-1$
  public static final String IRaptorTaskStatus_2 = "IRaptorTaskStatus.2"; //$NON-NLS-1$
  public static final String IRaptorTaskStatus_3 = "IRaptorTaskStatus.3"; //$NON-NLS-1$
  public static final String RaptorTask_9 = "RaptorTask.9"; //$NON-NLS-1$
  public static final String RaptorTask_8 = "RaptorTask.8"; //$NON-NLS-1$
  public static final String RaptorTask_6 = "RaptorTask.6"; //$NON-NLS-1$
  public static final String ERROR_SCHEDULING_JOB = "ERROR_SCHEDULING_JOB"; ////$NON-NLS-1$
  public static final String RaptorTask_5 = "RaptorTask.5"; //$NON-NLS-1$
  public static final String RaptorTask_3 = "RaptorTask.3"; //$NON-NLS-1$
  public static final String RaptorTask_1 = "RaptorTask.1"; //$NON-NLS-1$
  public static final String RaptorTask_0 = "RaptorTask.0"; //$NON-NLS-1$
  public static final String CANT_CANCEL_TASK_PAUSED = "CANT_CANCEL_TASK_PAUSED";      
  public static final String RaptorTask_10 = "RaptorTask.10"; //$NON-NLS-1$
  public static final String JOBS_RUN_FAIL_DEPENDENT = "JOBS_RUN_FAIL_DEPENDENT";      
  public static final String JOBS_RUN_SUCCESSFUL = "JOBS_RUN_SUCCESSFUL";      
  public static final String CANT_CANCEL_TASK_ALREADY_FINISHED = "CANT_CANCEL_TASK_ALREADY_FINISHED";      
  public static final String TASK_NOT_CANCELLABLE = "TASK_NOT_CANCELLABLE";      
  
  /**
   * Bundle name.
   */
  private static final String BUNDLE_NAME = "oracle.dbtools.raptor.backgroundTask.Messages"; //$NON-NLS-1$

  /**
   * Singleton instance.
   */
  private static final Messages INSTANCE = new Messages();

  /**
   * Private constructor to enforce singleton usage.
   */
  private Messages()
  {
    // Hands the bundle name and this class's own loader to the base class, which performs the
    // lookup; the constructor runs once, when INSTANCE is initialized.
    super(BUNDLE_NAME, Messages.class.getClassLoader());
  }

  public static ResourceBundle getBundle()
  {
    // Exposes the bundle held by the single instance, for callers that need the ResourceBundle
    // itself rather than one string.
    return INSTANCE.getResourceBundle();
  }

  public static String getString(String key)
  {
    return INSTANCE.getStringImpl(key);
  }

  /**
   * Short alias for getString, giving the same result for the same key.
   */
  public static String get(String key)
  {
    return getString(key);
  }

  /**
   * Forwards the key and the varargs arguments together; the base class's formatImpl does the
   * substitution.
   */
  public static String format(String key, Object... arguments)
  {
    return INSTANCE.formatImpl(key, arguments);
  }
  
  public static Integer  getInteger(String key)
  {
    // Returns an Integer read by the base class under the key, not a string.
    return INSTANCE.getIntegerImpl(key);
  }
}
