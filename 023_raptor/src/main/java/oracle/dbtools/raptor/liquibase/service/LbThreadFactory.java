package oracle.dbtools.raptor.liquibase.service;

import java.util.ArrayList;
import java.util.concurrent.ThreadFactory;

import lombok.Getter;
import lombok.NonNull;

/**
 * Thread factory for our service.  Helpful to track created threads.
 * 
 *
 */
public class LbThreadFactory implements ThreadFactory
{
	
	/* The threads created by this factory */
	@Getter
	ArrayList<LbThread> threads = new ArrayList<>();
	
	String serviceName;
	ThreadGroup serviceGroup;
	
	public LbThreadFactory(String serviceName)
	{
		serviceGroup = new ThreadGroup(serviceName);
		this.serviceName = serviceName;
	}
	
	@Override
	public Thread newThread(@NonNull Runnable r)
	{
		
		// Name suffix is the thread count followed by the literal digit 1, e.g. the third thread
		// gets "-Thread-21".
		LbThread t = new LbThread(serviceGroup, r, this.serviceName + "-Thread-" + threads.size() + "1");
		// Daemons: a pool left running when a job ends early does not keep the shell from exiting.
		t.setDaemon(true);
		this.threads.add(t);
		return t;
	}


}
