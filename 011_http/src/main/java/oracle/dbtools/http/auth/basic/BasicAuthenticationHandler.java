/*
 * Turns a token endpoint response into an Authentication by overriding the AbstractResponseHandler
 * hooks. A success body is read as JSON, and its access_token, token_type and refresh_token fields
 * are copied in. A 400 body is read for error and error_description and thrown as
 * AuthenticationFailedException. Every other error status becomes an IOException carrying the
 * status line.
 */
package oracle.dbtools.http.auth.basic;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.stree.JrsValue;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;

import oracle.dbtools.core.util.Pair;
import oracle.dbtools.http.AbstractJsonHandler;
import oracle.dbtools.http.AbstractResponseHandler;
import oracle.dbtools.http.Client;
import oracle.dbtools.http.auth.Authentication;
import oracle.dbtools.http.auth.AuthenticationFailedException;
import oracle.dbtools.http.logger.Logger;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.message.StatusLine;

/** 
 *  A response handler that decodes the JSON authentication response.  
 *   
 */
public class BasicAuthenticationHandler extends AbstractResponseHandler<Authentication> {

    private static final Logger LOGGER = Logger.of(BasicAuthenticationHandler.class);

    private static final String RESPONSE_ERROR_DESCRIPTION = "error_description";
    private static final String RESPONSE_ERROR = "error";
    
	/**
	 * A read or parse failure is only logged, so error and message can stay null. The warning is
	 * still logged and the pair is still returned.
	 */
	private static Pair<String, String> parseErrorString(ClassicHttpResponse resp) {
		String error = null;
		String message = null;
		try (Reader r = Client.createReader(resp)) {
			JSON mapper = AbstractJsonHandler.getObjectMapper();
			TreeNode node = mapper.treeFrom(r);
			// path is used instead of a direct lookup because it does not return null for an
			// absent field.
			error = ((JrsValue)node.path(RESPONSE_ERROR)).asText();
			message = ((JrsValue)node.path(RESPONSE_ERROR_DESCRIPTION)).asText();
		} catch (IOException e) {
			LOGGER.error(e);
		}
		LOGGER.warning(MessageFormat.format("{0}: {1}", error, message)); // $NON-NLS-1$
		
		return Pair.of(error, message);
	}

	/**
	 * The reader is opened and closed inside try-with-resources, so the body is consumed exactly
	 * once here.
	 */
	private Authentication parseAuthentication(ClassicHttpResponse resp) throws IOException {
		Authentication auth = new Authentication();
		try( Reader r = Client.createReader(resp)) {
			JSON mapper = AbstractJsonHandler.getObjectMapper();
			TreeNode node = mapper.treeFrom(r);
			auth.setToken(((JrsValue)node.path(Authentication.TOKEN_KEY)).asText());
			auth.setTokenType(((JrsValue)node.path(Authentication.TOKEN_TYPE_KEY)).asText());
			auth.setRefreshToken(((JrsValue)node.path(Authentication.REFRESH_KEY)).asText());
		}
		
		return auth;
	}

	@Override
	protected Authentication handleSuccess(ClassicHttpResponse resp) throws IOException {
	    return parseAuthentication(resp);
	}

	/**
	 * Server failures are also typed as AuthenticationFailedException, so callers catching that
	 * type see them too.
	 */
	@Override
	protected IOException createInternalServerError(String errorMessage, String errorText, String errorTextType) {
		return new AuthenticationFailedException(errorMessage, errorText, errorTextType);
	}

	@Override
	protected Authentication handleError(ClassicHttpResponse resp) throws IOException {
		final int code = resp.getCode();
		switch (code) {
		// For example, a 400 with error "invalid_grant" throws AuthenticationFailedException with
		// that code as the message and the description as "text" details.
		case HttpStatus.SC_BAD_REQUEST: // bad credentials
			// Parse the JSON error returned in the response body.
			Pair<String, String> error = parseErrorString(resp);
			if (error != null) {
				throw new AuthenticationFailedException(error.first(), error.second());
			}
			break;
		}		
		// Reached for any status other than 400, for example a 401, and then the status line
		// becomes the IOException message.
		throw new IOException(new StatusLine(resp).toString());
	}

}
