package oracle.dbtools.raptor.liquibase.service;

import com.google.common.base.Throwables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Extends ThreadPoolExecutor to provide our own service monitor
 * which manages our threads to reuse our connection(s)
 * 
 *
 */
public class LbExecutorService extends ThreadPoolExecutor
{
  
	String serviceName;
	ScriptRunnerContext ctx;
	
	ConcurrentLinkedQueue<Connection> connections = new ConcurrentLinkedQueue<>();
	
	/**
	 * LbExecutorService maintains threads with connections
	 * to monitor runnable completion where a runnable will block the
	 * thread or its connection until ready.
	 * 
	 * @param ctx
	 * @param coreCount
	 * @param maxCount
	 * @param keepAlive
	 * @param timeUnit
	 * @param serviceName
	 */
	public LbExecutorService(ScriptRunnerContext ctx, int coreCount, int maxCount, int keepAlive, TimeUnit timeUnit, String serviceName)
	{
		// The queue is unbounded, so threads beyond coreCount are never created and maxCount has
		// no effect.
		super(coreCount, maxCount, keepAlive, timeUnit, new LinkedBlockingQueue<Runnable>());
		setThreadFactory(new LbThreadFactory(serviceName));
		this.serviceName = serviceName;
		this.ctx = ctx;
		// Core threads stay alive while idle so each keeps its place for a pooled connection.
		allowCoreThreadTimeOut(false);
		this.prestartAllCoreThreads();
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		// Only LbThreads carry a connection, so other threads are left alone.
		if(Thread.currentThread() instanceof LbThread)
		{
			// Returns the connection to the pool and clears it from the thread so no idle thread
			// holds it.
			connections.add(((LbThread)Thread.currentThread()).getConnection());
			((LbThread)Thread.currentThread()).setConnection(null);
		}

		super.afterExecute(r, t);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r)
	{
		try {
			if(Thread.currentThread() instanceof LbThread)
			{
				// Reuses a pooled connection when one is open, otherwise clones a fresh one with
				// autocommit off.
				Connection conn = connections.poll();
				if(conn == null || conn.isClosed())
				{
					conn = ctx.cloneCLIConnection();
					conn.setAutoCommit(false);
				}
				
				
				((LbThread)Thread.currentThread()).setConnection(conn);
			}
			
		}
		catch(SQLException e)
		{
			// A failed connection aborts the task before it runs, with the stack trace as the
			// message.
			throw new RejectedExecutionException(Throwables.getStackTraceAsString(e),e);
		}
		super.beforeExecute(t, r);
	}

	@Override
	protected void terminated()
	{
		// Closes only connections sitting in the pool; a connection still held by a thread is not
		// in it.
		this.closeConnections();
	}
	
	
	private void closeConnections()
	{
		for(Connection c : this.connections)
		{
			try
			{
				if(!c.isClosed())
				{
					c.close();
				}
			}
			catch(SQLException e)
			{
				// The first close failure stops the loop, leaving later connections open.
				throw new RejectedExecutionException(Throwables.getStackTraceAsString(e),e);
			}
		}
	}
	
}
