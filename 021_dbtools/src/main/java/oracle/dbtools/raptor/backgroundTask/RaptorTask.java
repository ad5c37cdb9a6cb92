package oracle.dbtools.raptor.backgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.naming.OperationNotSupportedException;

/**
 * This is the context of an operation we wish to perform still allowing the user to perform actions in the background.
 * A RaptorTask can be run asynchronously to the UI via submitting to the task manager.
 * 
 * A Task should perform its action from within the implemented doWork and not override call. The RaptorTaskDescriptor
 * will aggregate the progress meta-data for the background process. A runnable control will observe in the foreground providing the user with interactions such as pausing
 * or cancelling the task.
 */
public abstract class RaptorTask<V> implements Callable<V> {

  /**
   * By default a task can be cancelled but not paused.
   */
  private boolean _isPausable = false;
  private boolean _isCancelable = true;
  /**
   * Set by requestCancel, requestPause and resume, usually from another thread. It only takes
   * effect when the worker calls checkCanProceed.
   */
  private IRaptorTaskStatus _requestedStatus = null;
  private Object _pauseLock = new Object();
  private Object _waitLock = new Object();

  private List<String> _tasksToWait4 = new ArrayList<String>();

  private RaptorTaskDescriptor _raptorTaskDescriptor;

  private java.util.concurrent.Future<V> _future = null;
  private boolean _outcomeSet;

  private IRaptorTaskProgressUpdater _updater = new TaskProgressUpdater();

  public RaptorTask(String name)
  {
    super();
    _raptorTaskDescriptor = new RaptorTaskDescriptor(name);

  }

  public RaptorTask(String name, boolean isInDeterminate)
  {
    super();
    _raptorTaskDescriptor = new RaptorTaskDescriptor(name, isInDeterminate);
  }

  public RaptorTask(String name, boolean isInDeterminate, IRaptorTaskRunMode mode)
  {
    super();
    _raptorTaskDescriptor = new RaptorTaskDescriptor(name, isInDeterminate, mode);
  }

  @Override
  public String toString()
  {
    // wait4 uses this string to remove the task itself from the list it waits on.
    return _raptorTaskDescriptor.getName() + "_" + hashCode(); //$NON-NLS-1$
  }

  /**
   * When cancellation is disabled, this returns false and changes nothing. FINISHED is requested
   * before cancel() runs, so even if cancel() returns false, the next checkCanProceed still
   * throws.
   */
  public final boolean requestCancel()
  {

    if (!isCancellable()) {
      return false;
    }
    _requestedStatus = IRaptorTaskStatus.FINISHED;
    setMessage(Messages.getString("RaptorTask.3")); //$NON-NLS-1$

    boolean cancelled = cancel();
    if (cancelled) {
      setMessage(Messages.getString("RaptorTask.0")); //$NON-NLS-1$ 
    }
    else {
      setMessage(Messages.getString("RaptorTask.5")); //$NON-NLS-1$
    }
    return cancelled;
  }

  /**
   * Executed on a call to cancel the task. Override this method to do task specific cancel work. Note the
   * concrete task MUST be cancellable for this to be executed. isCancellable() must return true
   * 
   * @return true if the best effort cancel is successful.
   */
  public boolean cancel()
  {
    return true;
  }

  /**
   * If a task says it's cancellable true must be returned for cancel to be called
   * @return
   */
  public boolean isCancellable()
  {
    return _isCancelable;

  }

  /**
   * Enable the task to be cancellable
   * @param cancellable
   */
  public void setCancellable(boolean cancellable)
  {
    this._isCancelable = cancellable;
  }

  /**
   * If a task say it's pausible true must be returned for a pause to be requested
   * @return
   */
  protected boolean isPausable()
  {
    return _isPausable;
  }

  /**
   * Enable the task to be pausible
   * @param pausable
   */
  public void setPausable(boolean pausable)
  {
    this._isPausable = pausable;
  }

  public final void requestPause()
  {
    if (!isPausable()) {
      return;
    }
    _requestedStatus = IRaptorTaskStatus.PAUSED;
    setMessage(Messages.getString("RaptorTask.6")); //$NON-NLS-1$
  }

  /* (non-Javadoc)
   * @see java.util.concurrent.Callable#call()
   * 
   */
  @Override
  public final V call() throws Exception
  {

    // changes state to running before doing the work
    setStatus(IRaptorTaskStatus.RUNNABLE);

    V returnObj = null;
    try {
      // tearDown runs whether doWork returns or throws.
      returnObj = doWork();
    }
    catch (Exception exception) {
      throw exception;
    }
    finally {
      tearDown();
    }
    // Reached only on normal completion. It wakes a getResult caller that is waiting on this
    // monitor.
    synchronized (this) {
      notify();
    }
    return returnObj;
  }

  /**
   * Does the work of the task.
   * 
   * @throws TaskException if the result cannot be computed normally such as an InterruptedException.
   */
  protected abstract V doWork() throws TaskException;

  protected void tearDown()
  {

  }

  /**
   * Called externally to release a pause.
   */
  public final void resume()
  {
    // Setting RUNNABLE makes the requested status match the status pause() restores. The next
    // checkCanProceed therefore does not pause again.
    synchronized (_pauseLock) {
      _requestedStatus = IRaptorTaskStatus.RUNNABLE;
      _pauseLock.notify();
    }
  }

  public final IRaptorTaskStatus getStatus()
  {
    return _raptorTaskDescriptor.getStatus();
  }

  public final RaptorTaskDescriptor getDescriptor()
  {
    return _raptorTaskDescriptor;
  }

  void setStatus(IRaptorTaskStatus status)
  {
    getDescriptor().setStatus(status);
  }

  public void setMessage(String message)
  {
    getDescriptor().setMessage(message);
  }

  /**
   * called internally to block the task until it is resumed
   */
  protected void pause()
  {
    // Blocks the worker thread on _pauseLock until resume() calls notify. The previous message is
    // restored afterwards.
    synchronized (_pauseLock) {
      try {
        _raptorTaskDescriptor.setStatus(IRaptorTaskStatus.PAUSED);
        String oldMessage = getDescriptor().getMessage();
        setMessage(Messages.getString("RaptorTask.8")); //$NON-NLS-1$
        _pauseLock.wait();
        setMessage(oldMessage);
        _raptorTaskDescriptor.setStatus(IRaptorTaskStatus.RUNNABLE);
      }
      catch (InterruptedException ie) {
        // TODO:Handle exception 
      }
    }
  }

  public List<String> getTasksToWait4()
  {
    return _tasksToWait4;
  }

  /**
   * wait for other tasks to finish
   * 
   * @param tasksNames 
   */
  protected void wait4(List<String> tasksNames)
  {
    // The status and message are saved and restored afterwards, so the task returns to its prior
    // state once the awaited tasks are done.
    String oldMessage = getDescriptor().getMessage();
    IRaptorTaskStatus oldStatus = getStatus();
    _raptorTaskDescriptor.setStatus(IRaptorTaskStatus.WAITING);
    setMessage(Messages.getString("RaptorTask.10")); //$NON-NLS-1$
    // Names add up across calls and are never removed here.
    _tasksToWait4.addAll(tasksNames);
    RaptorTaskManager raptorTaskManager = RaptorTaskManager.getInstance();
    List<RaptorTask<?>> tasks = raptorTaskManager.getTasksForNames(tasksNames);
    // Removes this task so that it never waits on itself.
    tasks.removeIf(t -> t.toString().equals(RaptorTask.this.toString())); 
    raptorTaskManager.wait4Tasks(tasks, _waitLock);
    setMessage(oldMessage);
    _raptorTaskDescriptor.setStatus(oldStatus);
  }

  /**
   * should be called internally to determine state at various points in the task proceed
   * @throws ExecutionException 
   */
  protected void checkCanProceed() throws ExecutionException
  {
    // A null request means nothing was asked. A request equal to the current status means it has
    // already been honoured.
    if (_requestedStatus == null || _requestedStatus == _raptorTaskDescriptor.getStatus()) {
      return;
    }

    switch (_requestedStatus) {
    case PAUSED:
      pause();
      break;
    case FINISHED:
      // Marked cancelled before throwing, so isCancelled is true whatever throwable is recorded
      // later.
      getDescriptor().setCancelled(true);
      throw new ExecutionException(new CancellationException(Messages.getString("RaptorTask.0"))); //$NON-NLS-1$
    default:
      break;
    }

  }

  void setFuture(Future<V> f)
  {
    _future = f;
  }

  /** 
   * Waits for and returns the result of the task. May only be called once.
   * 
   * @return
   * @throws InterruptedException
   * @throws ExecutionException
   */
  public V getResult() throws InterruptedException, ExecutionException
  {
    // A second call throws, because _future is cleared after the first successful get.
    if (_outcomeSet) {
      throw new ExecutionException(new OperationNotSupportedException("Can only call getResult once.")); //$NON-NLS-1$
    }
    // Polls once a second until a future is set or the status leaves NEW. A leave from NEW with no
    // future ends in the exception below.
    while (_future == null && getStatus() == IRaptorTaskStatus.NEW) {
      synchronized (this) {
        wait(1000);
      }
    }
    if (_future == null) {
      throw new ExecutionException(Messages.getString("RaptorTask.10"), new NullPointerException()); //$NON-NLS-1$
    }
    try {
      V _outcome = _future.get();
      _outcomeSet = true;
      _future = null;
      return _outcome;
    }
    catch (CancellationException ce) {
      // Wrapped so that callers only need to handle ExecutionException.
      throw new ExecutionException(ce);
    }
  }
  
  protected boolean mayInterrupt() {
	  return false;
  }
  
  public ISchedulingRule getSchedulingRule() {
	  return null;
  }

  public IRaptorTaskProgressUpdater getRaptorTaskProgressUpdater() {
    return _updater ;
  }
  
  
  /**
   * Gives workers a narrow view of the task: they can check for pause or cancel requests and reach
   * the descriptor.
   */
  private final class TaskProgressUpdater implements IRaptorTaskProgressUpdater {

    @Override
    public void checkCanProceed() throws ExecutionException {
      RaptorTask.this.checkCanProceed();
    } 

    @Override
    public RaptorTaskDescriptor getDescriptor() {
      return RaptorTask.this.getDescriptor();
    }
    
    @Override
    public boolean isCancellable() {
      return RaptorTask.this.isCancellable();
    } 
    
    @Override
    public boolean isPausable() {
      return RaptorTask.this.isPausable();
    }

  }

}
