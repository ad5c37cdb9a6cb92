/*
 * Base for jobs run on the LbExecutorService pool: run first checks that the current thread is an
 * LbThread holding an open connection, which beforeExecute sets, and only then calls the
 * subclass's runJob; any other case throws RejectedExecutionException.
 */
package oracle.dbtools.raptor.liquibase.service;

import com.google.common.base.Throwables;

import java.sql.SQLException;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runnable whose job only runs on an LbThread holding an open connection
 * 
 *
 */
public abstract class LbRunnable implements Runnable
{
	
	public abstract void runJob() throws RejectedExecutionException;
	
	/**
	 * isClosed can itself fail, so that SQLException is rethrown as RejectedExecutionException
	 * carrying the stack trace text.
	 */
	private void checkConnection()
	{
		if(Thread.currentThread() instanceof LbThread)
		{
			try
			{
				if(((LbThread) Thread.currentThread()).getConnection() == null || ((LbThread) Thread.currentThread()).getConnection().isClosed())
				{
					throw new RejectedExecutionException("No connection available to run job");
				}
			}
			catch (SQLException e)
			{
				throw new RejectedExecutionException(Throwables.getStackTraceAsString(e),e);
			}
		}
		else
		{
			throw new RejectedExecutionException("LbRunnable can only run with an LbThread!!?!?");
		}
	}
	
	@Override
	public void run()
	{
		// The check must come first so that runJob can rely on the thread's connection.
		checkConnection();
		runJob();
	}
  
}
