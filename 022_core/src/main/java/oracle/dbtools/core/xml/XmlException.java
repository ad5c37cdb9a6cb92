/*
 * Exception for XML failures, created only through the package-private of factory.
 */
package oracle.dbtools.core.xml;

import java.util.Objects;

import oracle.dbtools.core.util.DbtoolsException;

public class XmlException extends DbtoolsException {

	private static final long serialVersionUID = -8834090501966429861L;

	private XmlException(String message, Throwable cause) {
		super(message, cause);
	}

	static XmlException of(String message, Throwable cause) {
		Objects.requireNonNull(message);
		Objects.requireNonNull(cause);

		// A cause that is already an XmlException is returned as is, so the message is dropped and
		// wrappers never nest.
		return cause instanceof XmlException ? (XmlException) cause
				: new XmlException(message, cause);
	}

}
