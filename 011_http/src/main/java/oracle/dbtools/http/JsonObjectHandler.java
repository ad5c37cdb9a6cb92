package oracle.dbtools.http;

import com.fasterxml.jackson.core.TreeNode;

import java.io.IOException;
import java.io.Reader;

/** 
 *  A JSON decoding response handler.  
 *   
 */
public abstract class JsonObjectHandler<V> extends AbstractJsonHandler<V> {

	/**
	 * Final, so subclasses only see a parsed tree and cannot replace the reading step.
	 */
	@Override
	protected final V build(Reader content) throws IOException {
    	try {
			return build(getObjectMapper().treeFrom(content));
		} catch (JSONProtocolException e) {
			// Callers expect IOException only. A protocol error is unwrapped: an IOException cause
			// is rethrown as it is, and any other cause, or the exception itself when there is no
			// cause, is wrapped.
			final Throwable t = e.getCause();
			if (t instanceof IOException) 
				throw (IOException)t;
			else throw new IOException(t != null ? t : e);
		}
	}

	/**
	 * The method that will actually do the translation from message content
	 * into an appropriate return value.
	 * @param node An JSON tooling node
	 * @return result of building response
	 * @throws IOException
	 */
	protected abstract V build(TreeNode node) throws IOException;
}
