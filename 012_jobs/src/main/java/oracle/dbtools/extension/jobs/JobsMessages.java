/*
 * Gives static access to the JobsMessages resource bundle through one private instance of a
 * MessagesBase subclass, loaded with this class's class loader. Each static accessor forwards to
 * the matching instance method, and get is simply another name for getString. The string constants
 * name the bundle's keys, so callers can refer to a field instead of a literal.
 */
package oracle.dbtools.extension.jobs;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class JobsMessages extends MessagesBase {
	/**
	 * This class cannot be instantiated but provides several static methods to access resource
	 * bundle elements
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.jobs.JobsMessages";

	/**
	 * Created once when the class is initialised; because the constructor is private, every static
	 * method works on this same instance.
	 */
	private static final JobsMessages INSTANCE = new JobsMessages();

	private JobsMessages() {
		super(BUNDLE_NAME, JobsMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}

	/**
	 * Looks the key up through the shared instance; BackgroundCommand and JobsCommand read their
	 * descriptions and version this way.
	 */
	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	public static String get(String key) {
		return getString(key);
	}

	/**
	 * Arguments are passed unchanged to formatImpl; BackgroundCommand uses this with
	 * Jobs.Run.Started and the new job's id.
	 */
	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	/***********
	 *
	 * Message Keys:
	 *
	 ***********/
	public static final String Jobs_Details_Id = "Jobs.Details.Id";
	/**
	 * Each constant's value equals its key text, so passing a field or the same literal, as the
	 * commands do, reaches the same message.
	 */
	public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
	public static final String Jobs_Run_FailDependent = "Jobs.Run.FailDependent";
	public static final String Jobs_Details_Logfile = "Jobs.Details.Logfile";
	public static final String Jobs_NoJobWithId = "Jobs.NoJobWithId";
	public static final String JOBS_DESC = "JOBS_DESC";
	public static final String Jobs_NoJobWithName = "Jobs.NoJobWithName";
	public static final String Jobs_Details_Pausable = "Jobs.Details.Pausable";
	public static final String Jobs_NoJobs = "Jobs.NoJobs";
	public static final String Jobs_Logs_DeleteOk = "Jobs.Logs.DeleteOk";
	public static final String Jobs_Details_StartedAt = "Jobs.Details.StartedAt";
	public static final String Jobs_Details_ElapsedTime = "Jobs.Details.ElapsedTime";
	public static final String BACKGROUND_DESC = "BACKGROUND_DESC";
	public static final String Jobs_Logs_ShowError = "Jobs.Logs.ShowError";
	public static final String Jobs_Cancel_Request = "Jobs.Cancel.Request";
	public static final String Jobs_Details_Throwable = "Jobs.Details.Throwable";
	public static final String Jobs_Delete_NoJobs = "Jobs.Delete.NoJobs";
	public static final String WAIT_DESC = "WAIT_DESC";
	public static final String Jobs_Run_NoCommand = "Jobs.Run.NoCommand";
	public static final String Jobs_Details_Progress = "Jobs.Details.Progress";
	public static final String Jobs_Details_ConnectionIdentifier = "Jobs.Details.ConnectionIdentifier";
	public static final String Jobs_Details_Status = "Jobs.Details.Status";
	public static final String Jobs_Details_Context = "Jobs.Details.Context";
	public static final String Jobs_Details_Name = "Jobs.Details.Name";
	public static final String Jobs_Details_Cancellable = "Jobs.Details.Cancellable";
	public static final String Jobs_Details_Connection = "Jobs.Details.Connection";
	public static final String Jobs_Run_Started = "Jobs.Run.Started";
	public static final String Jobs_Details_Sqlid = "Jobs.Details.Sqlid";
	public static final String Jobs_Logs_DeleteError = "Jobs.Logs.DeleteError";
	public static final String Jobs_Delete_Deleted = "Jobs.Delete.Deleted";
	public static final String Jobs_Details_Waiting4 = "Jobs.Details.Waiting4";
	public static final String Jobs_Details_ProgressAt = "Jobs.Details.ProgressAt";
	public static final String Jobs_Details_InDeterminate = "Jobs.Details.InDeterminate";
	public static final String Jobs_Details_RunMode = "Jobs.Details.RunMode";
	public static final String Jobs_Run_Successful = "Jobs.Run.Successful";
	public static final String Jobs_Details_ParsedCommand = "Jobs.Details.ParsedCommand";
	public static final String Jobs_Details_Message = "Jobs.Details.Message";
	public static final String Jobs_Details_Command = "Jobs.Details.Command";
}
