/*
 * Holds one snapshot of job counts by state, set through the constructor and read through getters;
 * no method changes them afterwards. JobsComponent shows only the running and waiting counts.
 */
package oracle.dbtools.extension.jobs;

public class JobsStatus {

	private int total;
	private int created;
	private int waiting;
	private int running;
	private int paused;
	private int finished;
	private int failed;

	/**
	 * All seven parameters are int, so callers must keep the order total, created, waiting,
	 * running, paused, finished, failed.
	 */
	public JobsStatus(int total, int created, int waiting, int running, int paused, int finished, int failed) {
		super();
		this.total = total;
		this.created = created;
		this.waiting = waiting;
		this.running = running;
		this.paused = paused;
		this.finished = finished;
		this.failed = failed;
	}

	public int getTotal() {
		return total;
	}

	public int getCreated() {
		return created;
	}

	public int getWaiting() {
		return waiting;
	}

	public int getRunning() {
		return running;
	}

	public int getPaused() {
		return paused;
	}

	public int getFinished() {
		return finished;
	}

	public int getFailed() {
		return failed;
	}

}
