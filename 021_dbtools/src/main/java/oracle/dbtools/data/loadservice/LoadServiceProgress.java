package oracle.dbtools.data.loadservice;

import java.sql.BatchUpdateException;

public interface LoadServiceProgress {
	
	/**
	 * Update the batch progress prior to executing the batch
	 * @param batchRow start row of the batch
	 * @param batchLastRow end row of the batch
	 */
	public void updateBatch(long batchRow, long batchLastRow);
	
	/**
	 * Registers the details of a row which has failed during batch execution
	 * @param batchRow the start row of the batch
	 * @param rowNumber the row that failed
	 * @param insertCommand insert statement of the failed row
	 */
	default void updateRowErrorDetails (long batchRow, long rowNumber, String insertCommand) {
		
	}
	
	/**
	 * BatchUpdateException occurred
	 * @param batchRow the start row of the batch
	 * @param e BatchUpdateException returned by executeBatch
	 */
	default void updateBatchException (long batchRow, BatchUpdateException e) {
		
	}
	
}
