package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

// Enum of possible states for a workflow.
// COMPLETED : workflow is completed
public enum AddDatabaseWorkflowStatus {
	/**
	 * NOT_ONBOARDED, IN_PROGRESS and FAILED are the states other than COMPLETED.
	 */
	NOT_ONBOARDED, IN_PROGRESS, COMPLETED, FAILED;
}
