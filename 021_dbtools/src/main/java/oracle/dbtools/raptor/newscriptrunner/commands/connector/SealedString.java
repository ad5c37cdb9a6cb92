/*
 * Keeps a string sealed in a TextSecret and turns it back into plain text in toString, returning
 * an empty string when the secret holds no value.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * A simple wrapper class for {@link TextSecret}
 *
 */
public class SealedString {
	private final TextSecret secret;

	public SealedString(String value) {
		secret = Secrets.instance().of(value == null ? null : value.toCharArray(), true);
	}

	@Override
	public String toString() {
		return secret.mapOrElse(String::new, () -> "");
	}
}
