package oracle.dbtools.http;

/**
 * Exception indicating a detected error with the format of the JSON returned in a response 
 */
class JSONProtocolException extends CloudProtocolException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries the failure with separate details text and a tag naming that text's type.
	 */
	JSONProtocolException(String s, String additionalDetails, String textType) {
		super(s, additionalDetails, textType);
	}
	
	/**
	 * Used when the response JSON has the wrong shape; both descriptions are substituted into the
	 * invalid-JSON message.
	 */
	JSONProtocolException(String expectedFormat, String describeActualFormat) {
		super(HttpResources.format(HttpResources.MESSAGE_INVALID_JSON, expectedFormat, describeActualFormat));
	}

	/**
	 * Used when an expected JSON member is absent; its name fills the missing-element message.
	 */
	JSONProtocolException(String jsonElementName) {
		super(HttpResources.format(HttpResources.MESSAGE_MISSING_JSON_ELEMENT, jsonElementName));
	}
	
}
