package oracle.dbtools.raptor.backgroundTask;

import java.util.EventObject;

/**
 * One change of a task's descriptor: which property changed, its old value, and the task's
 * throwable when it failed.
 */
public class RaptorTaskEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final long time;
    private RaptorTaskDescriptor.PROPERTY property;
    /**
     * Not serialized, so a deserialized event has a null old value and a null throwable.
     */
    private transient Object oldValue;
    private transient Throwable throwable;

    /**
     * Only the time is fixed here; property, old value and throwable stay null until set.
     */
    public RaptorTaskEvent(RaptorTaskDescriptor source, long time) {
        super(source);
        this.time = time;
    }

    public RaptorTaskDescriptor getTaskDescriptor() {
        return (RaptorTaskDescriptor) getSource();
    }

    /** When the change happened, in milliseconds since the epoch. */
    public long getTime() {
        return time;
    }

    /**
     * Property and old value are set together, so a later call replaces both.
     */
    public void setChangedProperty(RaptorTaskDescriptor.PROPERTY property, Object oldValue) {
        this.property = property;
        this.oldValue = oldValue;
    }

    public RaptorTaskDescriptor.PROPERTY getChangedProperty() {
        return property;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
