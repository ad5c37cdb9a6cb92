/*
 * Lets a transfer write to a cloud storage object through an ordinary OutputStream. asOutputStream
 * buffers the bytes in a local temp file. Closing that stream queues a background RaptorTask that
 * sends the file to the object through copy(), with up to three attempts. A listener then deletes
 * the temp file when the task ends. asOutputStreamOrig instead feeds a pipe that the task reads
 * while the caller writes. BusyTaskListener instances record themselves in _taskListeners between
 * scheduling and completion, so hasTask and listTasks reflect the tasks still open against this
 * location.
 */
package oracle.dbtools.transfer.location;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskStatus;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskDescriptor;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.transfer.utility.TransferException;
import oracle.dbtools.util.Logger;

public class StoreAndForwardStorageLocation extends Location {

  private static final Class<?> clazz = OracleOciStorageLocation.class;

  private CloudStorageUrl storageUrl;
  private String profile;
  private String credential;

  private static final int PIPE_SIZE = 8192;

  /**
   * Profile-based location; credential stays null, so toString shows the profile.
   */
  public StoreAndForwardStorageLocation(CloudStorageUrl storageUrl, String profile) {
    super();
    this.storageUrl = storageUrl;
    this.profile = profile;
  }

  /**
   * Credential-based location; profile stays null, which makes toString fall back to the
   * credential.
   */
  public StoreAndForwardStorageLocation(CloudStorageUrl storageUrl, String credential, Connection conn) {
    super();
    this.storageUrl = storageUrl;
    this.credential = credential;
  }

  /**
   * Deal with task started and then errors (should we report errors)
   * 
   *
   */
  public static class UserTaskListener extends RaptorTaskAdapter {

    /**
     * Set only by taskFailed; stays null after a cancel or a normal finish.
     */
    private Throwable _taskThrowable;

    // Store the status while we have a taskDescriptor, i.e. between start and done
    private boolean started;
    /**
     * Set by done(), which every cancel, fail and finish handler calls; waitForDone polls this
     * flag.
     */
    private boolean done;
    private IRaptorTaskStatus _status;

    public Throwable getThrowable() {
      return _taskThrowable;
    }

    public boolean hasStarted() {
      return started;
    }

    /**
     * Polls every 250 ms with no timeout until taskRunning sets the flag; an interrupt ends the
     * wait with InterruptedException.
     */
    public void waitForStart() throws InterruptedException {
      while (!hasStarted()) {
        Thread.sleep(250);
      }
    }

    public boolean isDone() {
      return done;
    }

    public void waitForDone() throws InterruptedException {
      while (!isDone()) {
        Thread.sleep(250);
      }
    }

    public IRaptorTaskStatus getStatus() {
      return _status;
    }

    public void taskRunning(RaptorTaskEvent event) {
      started = true;
    }

    @Override
    public void stateChanged(RaptorTaskEvent event) {
      super.stateChanged(event);
      // Keeps the latest status so callers can read it after the task has ended.
      _status = event.getTaskDescriptor().getStatus();
    }

    public void taskCancelled(RaptorTaskEvent event) {
      Logger.info(clazz, describe(event));
      done();
    }

    public void taskFailed(RaptorTaskEvent event) {
      Logger.info(clazz, describe(event), event.getThrowable());
      // The throwable is stored before done() so a thread woken by waitForDone can already see it.
      _taskThrowable = event.getThrowable();
      done();
    }

    public void taskFinished(RaptorTaskEvent event) {
      Logger.info(clazz, describe(event));
      done();
    }

    public void done() {
      done = true;
    }
  }


  /**
   * Forwards every event and query to the delegate, so waiting on the wrapper observes the
   * delegate's state. The delegate marks itself done in its own cancel, fail and finish handlers;
   * the wrapper then calls its own done() once, which subclasses override to add cleanup.
   */
  public static class UserTaskListenerWrapper extends UserTaskListener {
    UserTaskListener delegate;
    public UserTaskListenerWrapper(UserTaskListener listener)
      { delegate=listener; }
    @Override
    public void taskPaused(RaptorTaskEvent event) { delegate.taskPaused(event); }
    @Override
    public void taskScheduled(RaptorTaskEvent event) { delegate.taskScheduled(event); }
    @Override
    public void messageChanged(RaptorTaskEvent event) { delegate.messageChanged(event); }
    @Override
    public void progressChanged(RaptorTaskEvent event) { delegate.progressChanged(event); }
    @Override
    public String toString() { return super.toString()+"[delegate="+delegate.toString()+"]"; }
    @Override
    public Throwable getThrowable() { return delegate.getThrowable(); }
    @Override
    public boolean hasStarted() { return delegate.hasStarted(); }
    @Override
    public void waitForStart() throws InterruptedException { delegate.waitForStart(); }
    @Override
    public boolean isDone() { return delegate.isDone(); }
    @Override
    public void waitForDone() throws InterruptedException { delegate.waitForDone(); }
    @Override
    public IRaptorTaskStatus getStatus() { return delegate.getStatus(); }
    @Override
    public void taskRunning(RaptorTaskEvent event) {
      delegate.taskRunning(event);
    }
    @Override
    public void stateChanged(RaptorTaskEvent event) {
      delegate.stateChanged(event);
    }
    @Override
    public void taskCancelled(RaptorTaskEvent event) {
      delegate.taskCancelled(event);
      // The delegate runs first, so its done flag, which isDone reports, is set before the
      // wrapper's own done() does any extra work.
      done();
    }
    @Override
    public void taskFailed(RaptorTaskEvent event) {
      delegate.taskFailed(event);
      done();
    }
    @Override
    public void taskFinished(RaptorTaskEvent event) {
      delegate.taskFinished(event);
      done();
    }
  };

  /**
   *  Placeholder for a temporary-file based output stream; currently returns null.
   *  
   *  @param target
   *  @return null
   *  @throws IOException
   */
  private OutputStream asOutputStreamTemp(CloudStorageUrl target) throws IOException {
    OutputStream out = null;
    return out;
  }
  
  /**
   * Create an output stream backed by a local temporary file which is copied to the Cloud
   * asynchronously when the stream is closed.
   * 
   * @param path
   *          target path
   * @param aListener
   *          to be called
   * @return new output stream
   * @throws IOException
   */
  public OutputStream asOutputStream(Path path, UserTaskListener aListener) throws IOException {
    // Creates the temp file and returns a stream at once; nothing reaches the cloud until close().
    Logger.info(getClass(), String.valueOf(path));
    OutputStream os = null;
    final UserTaskListener listener = aListener;
    try {
      CloudStorageUrl targetCsu = getTargetUrl(path);
      // Rejects a target that does not name an object before any temp file is created.
      targetCsu.validateUrlAsObject();
      // write output to a temp file named after the target object
      String tempPrefix = (targetCsu.getNameSpace()+"_"+targetCsu.getBucket()+"_"+targetCsu.getObject()).replaceAll("[^A-Za-z0-9._-]", "_") + "_";
      // Creates the file in java.io.tmpdir; a null suffix gives ".tmp". For example, namespace
      // "ns", bucket "b" and object "dir/a b.csv" sanitize to the prefix "ns_b_dir_a_b.csv_".
      Path tempPath = Files.createTempFile(FileSystems.getDefault().getPath(System.getProperty("java.io.tmpdir")), tempPrefix, null);
      File tempFile = tempPath.toFile();
      os = new FileOutputStream(tempFile);
      // Writes go straight to the temp file; only close() is changed, and it is what triggers the
      // upload.
      os = new FilterOutputStream(os)
      {
        @Override
        public void close() throws IOException {
      
      	// write temp file to Cloud object
      	super.close();
      	// super.close() above flushes and closes the file before the task reads it. The object's
      	// OCI path becomes the task name shown by describe().
      	String name = String.valueOf(targetCsu.getFinalUrlAsOCI().getPath());          
          RaptorTask<Void> task = new RaptorTask<Void>(name, true, IRaptorTaskRunMode.NO_GUI) {
            @Override
            protected Void doWork() throws TaskException {
      	    // Three attempts in all. Each attempt reopens the temp file from its start. A
      	    // TransferException on attempts one and two loops again; on the third it is wrapped in
      	    // a TaskException. Any other throwable ends the task at once.
      	    int retry = 3;
      	    while(retry!=0) {
                try {
                  String target = null==path ? null : path.toString();
                  InputStream is = new BufferedInputStream(new FileInputStream(tempFile));
                  copy(is, target);
                  // Zero ends the loop after a successful copy.
                  retry = 0; // got away!
                } catch (Throwable t) {
      	        if(t instanceof TransferException) {
      	          if(--retry == 0) {     // exhausted
      	            throw new TaskException(t);
      	          }
      	        } else if(t instanceof TaskException) {
      	          throw (TaskException)t;
                  } else
      	        {
      	          throw new TaskException(t);        	        	
      	        }
      		  }
      	    }
              return null; // VOID ONLY 
            }
          };
      	// tidy up for our listener
        	if(listener != null) {
        	  // Wraps the caller's listener so the caller still sees every event. This override
        	  // adds temp file deletion after the delegate is marked done, so a thread in
        	  // waitForDone may wake just before the file is removed.
        	  task.getDescriptor().addListener(new UserTaskListenerWrapper(listener) {
        		public void done() {
        		  super.done();
        		  tempFile.delete();
        		}
        	  });
          } else {
           // With no caller listener, a plain listener still deletes the temp file once the task
           // is cancelled, fails or finishes.
           task.getDescriptor().addListener(new UserTaskListener() {
           public void done() {
             super.done();
             tempFile.delete();
           }
           });
        	}
          // Registers the task in _taskListeners when it is scheduled, so hasTask reports the
          // pending upload.
          BusyTaskListener ourListener = new BusyTaskListener();
          task.getDescriptor().addListener(ourListener);
          // Only queues the task: close() returns before the upload ends, and a caller who needs
          // the result must wait on its listener.
          RaptorTaskManager.getInstance().addTask(task);
        }

      };
    } catch (Throwable t) {
      // Any failure while resolving the URL or creating the file reaches the caller as an
      // IOException.
      throw asIOException(t);
    }
    return os;
  }

  /**
   * Streams through a pipe instead of a temp file. The background task reads the pipe while the
   * caller writes to the returned stream, so no local copy is kept and there is no retry.
   */
  public OutputStream asOutputStreamOrig(Path path, UserTaskListener aListener) throws IOException {
    Logger.info(getClass(), String.valueOf(path));
    OutputStream os = null;
    final UserTaskListener listener = aListener;
    try {
      CloudStorageUrl targetUrl = getTargetUrl(path);
      targetUrl.validateUrlAsObject();
      // Holds 8192 bytes; once full, the caller's writes block until the task reads.
      PipedInputStream is = new PipedInputStream(PIPE_SIZE);
      // 1. Make sure "output" has target piped stream
      os = new PipedOutputStream(is) {
        @Override
        public void close() throws IOException {
          // TODO: avoid error on task side of pipe due to premature closure
          try {
            // Gives the reading task 250 ms to drain the pipe before the write end is closed.
            Thread.sleep(250); // wait for background task to complete
          } catch (InterruptedException e) {
            Logger.ignore(getClass(), e);
          }
          super.close();
        }
      };
      String name = String.valueOf(targetUrl.getFinalUrlAsOCI().getPath());
      RaptorTask<Void> task = new RaptorTask<Void>(name, true, IRaptorTaskRunMode.NO_GUI) {

        @Override
        protected Void doWork() throws TaskException {
          try {
            String target = null == path ? null : path.toString();
            copy(is, target);
          } catch (Throwable t) {
            if (t instanceof TaskException) {
              throw (TaskException) t;
            } else {
              throw new TaskException(t);
            }
          }
          return null; // VOID ONLY
        }
      };
      if (listener != null) {
        // The caller's listener is attached unwrapped here, since there is no temp file to clean
        // up.
        task.getDescriptor().addListener(listener);
      }
      BusyTaskListener ourListener = new BusyTaskListener();
      task.getDescriptor().addListener(ourListener);
      RaptorTaskManager.getInstance().addTask(task);
      // Returns only once the task is running, so a reader is attached before the caller writes.
      ourListener.waitForStart();
    } catch (Throwable t) {
      throw asIOException(t);
    }
    return os;
  }

  protected static String describe(RaptorTaskEvent event) {
    return describe(event.getTaskDescriptor());
  }

  protected static String describe(BusyTaskListener listener) {
    return describe(listener.getTaskDescriptor());
  }

  protected static String describe(RaptorTaskDescriptor rtd) {
    String msg = rtd.getMessage();
    // For a task named "x" with a null message, this yields a newline, four spaces, "x", the
    // status's string form, and a trailing space and newline.
    return String.format("\n    %s %s %s\n", rtd.getName(), rtd.getStatus(), null == msg ? "" : msg);
  }

  /**
   * Given a parameter that returns a URL with relative path or a simple name e.g. "scriptname" then
   * qualify the root we used with @param URL that is not fully qualified.
   * 
   * @param path
   * @return qualified target URL from a @param path that is either fully URL or simle extension off storageURL.
   * @throws IOException
   */
  protected CloudStorageUrl getTargetUrl(Path path) throws IOException {
    // Turns backslash separators into slashes before qualifying, so "dir\a.csv" becomes
    // "dir/a.csv".
    return getTargetUrl(null == path ? null : path.toString().replace("\\", "/"));
  }
  
  protected CloudStorageUrl getTargetUrl(String path ) throws IOException {
    CloudStorageUrl targetUrl;
    try {
      // A null or empty path returns the base storageUrl object itself, not a new one.
      if (path == null || path.isEmpty()) {
        targetUrl = storageUrl;
      } else {
        // ToDo - urldecode()
        targetUrl = new CloudStorageUrl(storageUrl.getFinalUrl());
        targetUrl.qualifiedUrl(path);
      }
    } catch (Throwable t) {
      throw asIOException(t);
    }
    return targetUrl;
  }

  @Override
  public ScriptOutput logExecuteScript(String tagName, String executeScriptStr, String scriptName, String targetDir) {
    return super.logExecuteScript(tagName, executeScriptStr, scriptName, targetDir);
  }
  
  @Override
  public ScriptOutput executeScript(String executeScriptStr, String scriptName, String targetDir) {
    return super.executeScript(executeScriptStr, scriptName, targetDir);
  }
  
  
  
  @Override
  public String toString() {
    String url = storageUrl.toString();
    try {
      // If the final URL cannot be resolved, the plain storageUrl text from above is kept.
      url = String.valueOf(storageUrl.getFinalUrl());
    } catch (Throwable t) {
      Logger.ignore(getClass(), t);
    }
    // Shows whichever of profile or credential the constructor set; for example, "myprofile@<url>
    // " followed by the superclass text.
    return (profile != null ? profile : credential) + "@" + url + " " + super.toString();
  } 

  
  @Override
  public boolean doPreProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException {
    // Adds no behaviour of its own; pre-processing is left to Location.
    return super.doPreProcessing(transferId, fileInfos, targetDir);
  }

  @Override
  public void doPostProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException, TransferRestartRequest {
    super.doPostProcessing(transferId, fileInfos, targetDir);
  }
  


  /**
   * As it happens, on Cloud, there may be multiple concurrent tasks taking place. 
   */
  private List<BusyTaskListener> _taskListeners = new ArrayList<>();

  /**
   * 
   * @return true if some task has been started against the Cloud service associated with this location
   */
  protected boolean hasTask() {
    // True from a task's scheduling event until its cancel, fail or finish handler removes it.
    return !_taskListeners.isEmpty();
  }

  /**
   * @return a summary of the tasks that are scheduled
   */
  protected String listTasks() {
    StringBuilder buf = new StringBuilder();
    for (BusyTaskListener listener : _taskListeners) {
      // Each describe() entry already starts and ends with a newline, so entries are separated by
      // blank lines.
      buf.append(describe(listener)).append('\n');
    }
    return buf.toString();
  }

  private void removeTask(BusyTaskListener task) {
    _taskListeners.remove(task);
  }

  private void addTask(BusyTaskListener task) {
    _taskListeners.add(task);
  }

  /**
   * Deal with task started and then done.
   */
  protected class BusyTaskListener extends RaptorTaskAdapter {

    // the most recent descriptor; may be null if no state change has been seen yet
    private RaptorTaskDescriptor taskDescriptor;

    /**
     * Set once by taskRunning and never cleared; waitForStart polls it every 250 ms.
     */
    private boolean started;

    public boolean hasStarted() {
      return started;
    }

    public void waitForStart() throws InterruptedException {
      while (!hasStarted()) {
        Thread.sleep(250);
      }
    }

    protected RaptorTaskDescriptor getTaskDescriptor() {
      return taskDescriptor;
    }

    @Override
    public void stateChanged(RaptorTaskEvent event) {
      super.stateChanged(event);
      // Replaced on every state change, so listTasks describes the task's latest message and
      // status.
      taskDescriptor = event.getTaskDescriptor();
    }

    @Override
    public void taskScheduled(RaptorTaskEvent event) {
      Logger.info(clazz, describe(event));
      // The listener adds itself, not the task, so removeTask in done() can remove this same
      // entry.
      addTask(this);
    }

    @Override
    public void taskRunning(RaptorTaskEvent event) {
      started = true;
    }

    @Override
    public void taskCancelled(RaptorTaskEvent event) {
      Logger.info(clazz, describe(event));
      done();
    }

    @Override
    public void taskFailed(RaptorTaskEvent event) {
      Logger.info(clazz, describe(event), event.getThrowable());
      done();
    }

    @Override
    public void taskFinished(RaptorTaskEvent event) {
      Logger.info(clazz, describe(event));
      done();
    }

    /**
     * Removes this listener from the location's list; it is called from each terminal event
     * handler.
     */
    protected void done() {
      removeTask(this);
    }
  }

  private static String fileToString(String filePath) {
    StringBuilder contentBuilder = new StringBuilder();

    // Reads the file as UTF-8 line by line and adds a newline after each line, so a file without a
    // final newline gains one. On an IOException the stack trace is printed and whatever text was
    // already read is returned.
    try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8)) {
      stream.forEach(s -> contentBuilder.append(s).append("\n"));
    } catch (IOException e) {
      e.printStackTrace();
    }

    return contentBuilder.toString();
  }

/**
 * Formats with at least two integer digits and four decimals; for example, 3.5 becomes "03.5000".
 */
private static DecimalFormat df = new DecimalFormat("#00.0000");

}
