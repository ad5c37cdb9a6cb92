package oracle.dbtools.transfer.location;

import oracle.dbtools.transfer.TransferMessages;

/**
 * {@link LocationTestInfo} is a container for the result of testing a location.
 * <ul>
 * <li> {@link #result} and {@link #throwable} should both be set if the result is
 * on the <code>fail</code> side (to helpful diagnostic information).
 * </ul>
 * For documentation on each value of {@link #result}, @see {@link Result}.
 * <ul>
 * <li> {@link #throwable} contains the underlying exception which
 * generated {@link #result}.
 * </ul>
 */
public class LocationTestInfo {
	/**
	 * Starts as FAIL under the no-argument constructor; toString and getResultString call
	 * getResult().name(), so a null result set later throws there.
	 */
	private Result result;
	private Throwable throwable;

	/**
	 * Result Codes of {@link LocationTestInfo}
	 * {@link Result#FAIL} is the default result code.
	 */
	public enum Result {
		NO_FACTORY,
		/** 
		 * user cancelled in a dialog presented during the test process */
		USER_CANCELLED,
		NOT_FOUND,
		NOT_ENABLED,
		PASS,
		/**
		 * default failure code used by {@link #LocationTestInfo()}.
		 */
		FAIL,
		NOT_FOUND_NO_PROMPT;
	}
	
	public LocationTestInfo() {
		// An untested or unfinished check reads as a failure by default.
		this( Result.FAIL, null );
	}
	
	public LocationTestInfo( Result result ) {
		this( result, null );
	}

	public LocationTestInfo( Result result, Throwable throwable ) {
		this.result = result;
		this.throwable = throwable;
	}
	
	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	/**
	 * Message keys have the form LocationTestInfo.<RESULT>, for example LocationTestInfo.PASS.
	 */
	private static String KEY_PREFIX = LocationTestInfo.class.getSimpleName()+".";
	public String getResultString() {
		return TransferMessages.get( KEY_PREFIX + getResult().name() );
	}

	@Override
	public String toString() {
		// The throwable is appended only when one is set, after the enum name and its localized
		// text.
		return getResult().name() + " " + getResultString() + (null==getThrowable()?"":" " + getThrowable());
	}
}
