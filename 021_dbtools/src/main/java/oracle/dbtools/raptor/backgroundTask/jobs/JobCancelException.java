/*
 * Unchecked error thrown when a job's task can't be cancelled.
 */
package oracle.dbtools.raptor.backgroundTask.jobs;

public class JobCancelException extends IllegalStateException
{
    public JobCancelException(final String message)
    {
        super(message);
    }
}
