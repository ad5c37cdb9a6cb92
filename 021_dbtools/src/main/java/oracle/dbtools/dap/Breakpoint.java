/*
 * Pairs a line number with a verified flag and writes both into a single JSON object string.
 */
package oracle.dbtools.dap;

import oracle.dbtools.parser.json.Jsonable;

public class Breakpoint implements Jsonable {
	int line;
	boolean verified = true;
	public Breakpoint(int line, boolean verified) {
		super();
		this.line = line;
		this.verified = verified;
	}

	public String toJson() {
		return "{ \"verified\": " + verified + ", \"line\":"+line+" }";
	}
	


}
