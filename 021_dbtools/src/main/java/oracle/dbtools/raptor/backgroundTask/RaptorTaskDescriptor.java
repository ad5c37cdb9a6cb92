package oracle.dbtools.raptor.backgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Icon;

import oracle.dbtools.raptor.backgroundTask.ui.IImageRegistry;

/**
 * Holds a record of operations on a Task
 * 
 * TODO: do we really need to be in a listener lock to notify a change of state
 */
public class RaptorTaskDescriptor {

  /**
   * NAME has no listener callback. Notifying with NAME throws IllegalStateException once any
   * listener is registered.
   */
  public enum PROPERTY {
    NAME, MESSAGE, PROGRESS, STATUS
  };

  private String _name;
  private String _message;
  private long _startTime;
  private long _lastProgressTime;
  /**
   * -1 means no override, so elapsed time is computed from timestamps.
   */
  private long _elapseTime = -1L;

  private int _progress;
  private IRaptorTaskStatus _status;
  private IRaptorTaskRunMode _runMode = IRaptorTaskRunMode.MODAL_OPTIONAL;
  private List<IRaptorTaskListener> _listenerList;
  private boolean _isInDeterminate = true;
  private Throwable _throwable;
  private boolean m_isCancelled;

  /**
   * Held while listeners are called. makeProgress(units, true) tries it for up to 500 ms instead
   * of blocking.
   */
  ReentrantLock _listenerLock = new ReentrantLock();

  static boolean DEBUG_TASK_STATES = false;

  public RaptorTaskDescriptor(String taskName)
  {
    this._name = taskName;
    // _listenerList is still null here, so notifyListener returns early and this first NEW change
    // reaches no listener.
    setStatus(IRaptorTaskStatus.NEW);
    _listenerList = new ArrayList<IRaptorTaskListener>();
  }

  public RaptorTaskDescriptor(String taskName, boolean flagInDeterminate)
  {
    this(taskName);
    this._isInDeterminate = flagInDeterminate;
  }

  public RaptorTaskDescriptor(String taskName, boolean flagInDeterminate, IRaptorTaskRunMode mode)
  {
    this(taskName, flagInDeterminate);
    this._runMode = mode;
  }

  public void removeListener(IRaptorTaskListener listener)
  {
    synchronized (_listenerList) {
      this._listenerList.remove(listener);
    }
  }

  void removeAllListeners()
  {
    synchronized (_listenerList) {
      this._listenerList.clear();
    }
  }

  public void addListener(IRaptorTaskListener listener)
  {
    synchronized (_listenerList) {
      this._listenerList.add(listener);
    }
  }

  /**
   * called internally upon an update to the task descriptor
   * @param field 
   * @param oldVal 
   */
  void notifyListener(PROPERTY field, Object oldVal)
  {
    // The progress timestamp moves only after the task has started, only for non-status changes,
    // and never once FINISHED or FAILED. This freezes elapsed time at completion.
    if (_startTime > 0L && !(oldVal instanceof IRaptorTaskStatus) && _status != IRaptorTaskStatus.FINISHED
        && _status != IRaptorTaskStatus.FAILED) {
      _lastProgressTime = System.currentTimeMillis();
    }
    if (_listenerList == null) {
      return;
    }
    try {

      // The lock is reentrant. In makeProgress(units, true) the thread already holds it from
      // tryLock, so the hold count is 2 here. This finally releases one hold and unlockListener
      // releases the other.
      _listenerLock.lock();

      synchronized (_listenerList) {
        // One event, carrying the current throwable, is shared by all listeners for this change.
        RaptorTaskEvent raptorTaskEvent = new RaptorTaskEvent(this, System.currentTimeMillis());
        raptorTaskEvent.setChangedProperty(field, oldVal);
        raptorTaskEvent.setThrowable(_throwable);
        for (IRaptorTaskListener listener : this._listenerList) {

          switch (field) {

          case MESSAGE:
            listener.messageChanged(raptorTaskEvent);
            break;
          case PROGRESS:
            listener.progressChanged(raptorTaskEvent);
            break;
          case STATUS:
            listener.stateChanged(raptorTaskEvent);
            break;
          default:
            throw new IllegalStateException(Messages.getString("RaptorTaskDescriptor.0") + getStatus()); //$NON-NLS-1$
          }
        }
      }
    }
    finally {
      _listenerLock.unlock();
    }
    if (DEBUG_TASK_STATES) {
      String msg = getName() + " " + field.toString() + "="; //$NON-NLS-1$ //$NON-NLS-2$
      switch (field) {

      case MESSAGE:
        msg += getMessage();
        break;
      case PROGRESS:
        msg += getProgress();
        break;
      case STATUS:
        msg += getStatus();
        break;
      default:
        break;
      }
      System.err.println(msg + " >listeners notified"); //$NON-NLS-1$
    }

  }

  /** 
   * use this for times when we can delay listeners
   * use this more complex method of active waiting when we need to make sure an operation happens
   * 
   * @return
   */
  private boolean tryListenerLocked()
  {
    try {
      // Gives up after 500 ms, or at once if interrupted.
      return _listenerLock.tryLock(500, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  private void unlockListener()
  {
    // Unlocks only if tryLock actually succeeded on this thread.
    if (_listenerLock.isHeldByCurrentThread()) {
      _listenerLock.unlock();
    }
  }

  public boolean isCancelled()
  {
    // Cancelled if flagged, or if the throwable is a CancellationException either directly or as
    // the cause of an ExecutionException.
    if (m_isCancelled) {
      return true;
    }

    if (_throwable instanceof ExecutionException) {
      return (((ExecutionException)_throwable).getCause() instanceof CancellationException);
    }
    return (_throwable instanceof CancellationException);
  }

  public void setCancelled(boolean isCancelled)
  {
    m_isCancelled = isCancelled;
  }

  /**
   * An override wins. Otherwise, for example, start 1000 and last progress 4500 give 3500. Before
   * the task starts both are 0, so the result is 0.
   */
  public long getElapsedTime()
  {
    if (_elapseTime != -1) {
      return _elapseTime;
    }
    return _lastProgressTime - _startTime;
  }

  public long getStartTime()
  {
    return _startTime;
  }

  public long getLastProgressTime()
  {
    return _lastProgressTime;
  }

  public Icon getIcon()
  {
    if (getStatus() == null) {
      return null;
    }
    if (getStatus() == IRaptorTaskStatus.FAILED) {
      return IImageRegistry.LIGHT_RED;
    }
    if (getStatus() == IRaptorTaskStatus.RUNNABLE) {
      return IImageRegistry.LIGHT_GREEN;
    }
    // Any other status, including WAITING, and a FINISHED task that was cancelled fall through to
    // red.
    if (getStatus() == IRaptorTaskStatus.NEW || getStatus() == IRaptorTaskStatus.PAUSED) {
      return IImageRegistry.LIGHT_YELLOW;
    }
    if (getStatus() == IRaptorTaskStatus.FINISHED && !isCancelled()) {
      return IImageRegistry.LIGHT_GREEN;
    }
    return IImageRegistry.LIGHT_RED;
  }

  public String getMessage()
  {
    return _message;
  }

  public String getName()
  {
    return _name;
  }

  public int getProgress()
  {
    return this._progress;
  }

  public IRaptorTaskStatus getStatus()
  {
    return this._status;
  }

  public Throwable getThrowable()
  {
    return _throwable;
  }

  /**
   * called internally update progress
   * 
   * @param units fire change event - by default this will hold a lock on the listener
   */
  public void makeProgress(int units)
  {
    int oldVal = this._progress;
    this._progress += units;
    notifyListener(PROPERTY.PROGRESS, oldVal);
  }

  /**
   * called internally update progress
   * 
   * @param units fire change event 
   * @param useListenerLock hold the lock on the listener or try it come around next time
   */
  public void makeProgress(int units, boolean useListenerLock)
  {
    // If the lock is not obtained within 500 ms, the units are still added but no event fires. The
    // next notified change reports the accumulated value.
    if (useListenerLock) {
      try {
        if (tryListenerLocked()) {
          makeProgress(units);
        }
        else {
          this._progress += units;
        }
      }
      finally {
        unlockListener();
      }
      return;
    }
    makeProgress(units);
  }

  /**
   * called internally update message
   * @param message 
   */
  public void setMessage(String message)
  {
    String oldMsg = this._message;
    this._message = message;
    notifyListener(PROPERTY.MESSAGE, oldMsg);
  }

  /**
   * called internally setProgress
   * @param units 
   */
  public void setProgress(int units)
  {
    int oldVal = this._progress;
    this._progress = units;
    notifyListener(PROPERTY.PROGRESS, oldVal);

  }

  /**
   * called internally tracks the status of the task
   * @param status 
   * 
   */
  void setStatus(IRaptorTaskStatus status)
  {
    setStatus(status, null);
  }

  /**
   * 
   *  called internally tracks the status of the task and the throwable when detected
   *  
   * @param status
   * @param th
   */
  void setStatus(IRaptorTaskStatus status, Throwable th)
  {

    IRaptorTaskStatus  oldStatus = _status;
    // The start time is set only on the first RUNNABLE, so resuming after a pause or wait keeps
    // the original start.
    if (_startTime == 0 && status == IRaptorTaskStatus.RUNNABLE) {
      this._startTime = System.currentTimeMillis();
      this._lastProgressTime = this._startTime;
    }
    this._status = status;
    // Replaced on every status change, so setStatus(status) clears any earlier throwable.
    this._throwable = th;
    // NEW is always notified, even when the status is unchanged.
    if (oldStatus != status || status == IRaptorTaskStatus.NEW) {
      notifyListener(PROPERTY.STATUS, oldStatus);
    }
  }

  /**
   * Whether or not this task shows no actual progress
   * 
   * @return
   */
  public boolean isInDeterminate()
  {
    return _isInDeterminate;
  }

  /**
   * The mode the task should be run in
   * 
   * @return
   */
  public IRaptorTaskRunMode getRunMode()
  {
    return _runMode;
  }

  public void overrideElapseTime(long elapseTime)
  {
    this._elapseTime = elapseTime;
  }

}
