/*
 * Records the row range last reported through updateBatch and counts how many reports have
 * arrived, exposing both through plain getters.
 */
package oracle.dbtools.data.loadservice;

/**
 * 
 * Example monitor to track load progress
 *
 */
public class LoadServiceMonitor implements LoadServiceProgress {
		
	private long startRow;
	private long endRow;
	private long batchCount;
		
	@Override
	public void updateBatch(long startRow, long endRow) {
		this.startRow = startRow;
		this.endRow = endRow;
		// Incremented on every call, so each report of the same range counts again.
		batchCount++;
	}
	
	public long startRow() {
		return startRow;
	}
	public long endRow() {
		return endRow;
	}
	
	public long batchCount() {
		return batchCount;
	}
			
}
