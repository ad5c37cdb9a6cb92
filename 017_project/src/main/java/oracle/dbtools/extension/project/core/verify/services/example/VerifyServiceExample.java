package oracle.dbtools.extension.project.core.verify.services.example;

import java.util.HashMap;

import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

/**
 * Example implementation of VerifyServiceInterface
 *
 */
public class VerifyServiceExample implements VerifyServiceInterface {
	/**
	 * Returns a short name for this test service
	 * @return String short name for this test
	 */
	public String getName() {
		return "ExampleTest";
	}
	/**
	 * Returns the group that this test belongs to
	 * @return String short name of group
	 */
	public String getGroup() {
		return "Examples";
	}
	
	/**
	 * Basic implementation of VerifyServiceInterface
	 * 
	 * @param params, a param of the current context
	 * @return true if success no Errors detected, false otherwise
	 */
	@Override
	public boolean doTest(HashMap<String, Object> params) {
		// Adding one INFO message and no ERROR is what makes returning true consistent with the
		// contract.
		addMessage(MessageLevel.INFO, "a message", null, null);
		return true;
	}

}
