package oracle.dbtools.raptor.liquibase.service;

import java.sql.Connection;

import lombok.Getter;
import lombok.Setter;

/**
 * Thread with a member to store a connection
 * 
 *
 */
public class LbThread extends Thread
{


	/*
	 * An SqlConnection will be set when
	 * the thread is in the active state.
	 */
	@Getter @Setter
	Connection connection;
	
	/**
	 * LbThread maintains a connection so that the monitor service
	 * can reuse connections.
	 * 
	 * @param group
	 * @param task
	 * @param name
	 */
	public LbThread(ThreadGroup group, Runnable task, String name)
	{
		// The connection starts null and is set by the executor around each task.
		super(group, task, name);
	}

}
