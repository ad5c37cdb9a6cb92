/*
 * Holds one parsed broker message and renders it as text. toString returns errorMsg unchanged if
 * set. Otherwise it returns just prefix and number, or errorMsgFmt filled with prefix, number and
 * whichever tags are set.
 */
package oracle.dbtools.sqlcl.commands.dg;

public class DgResultMessage {
	protected int			severity  = DgDBUtils.SEVERITY_OK;
	protected int			errNum   	 = -1;
	protected String		prefix       = null;
	protected String		tag1      	 = null;
	protected String		tag2	     = null;
	protected String		errorMsgFmt  = null;
	protected String		errorMsg  	 = null;
	
	@Override
	public String toString() {		
		if(errorMsg != null) {
			return errorMsg;
		}
		if(errorMsgFmt == null) {
			return String.format("%s-%d", prefix, errNum);
		}
		if(errorMsgFmt.startsWith(prefix)) {
			if(tag1 != null && tag2!=null) {
				return String.format(errorMsgFmt, prefix, errNum, tag1,tag2);
			} else if(tag1!=null) {
				return String.format(errorMsgFmt, prefix, errNum, tag1);
			} else {
				return String.format(errorMsgFmt, prefix, errNum);
			}
		} else {
			// When the format lacks the prefix, a "%s-%d: " header is prepended. For example,
			// prefix "ORA", errNum 16502, errorMsgFmt "%s" and tag1 "x" give "ORA-16502: x".
			String format = "%s-%d: " + errorMsgFmt;
			if(tag1 != null && tag2!=null) {
				return String.format(format, prefix, errNum, tag1,tag2);
			} else if(tag1!=null) {
				return String.format(format, prefix, errNum, tag1);
			} else {
				return String.format(format, prefix, errNum);
			}			
		}
	}	
		
}
