/*
 * Extends JGit's GitAPIException, so handlers for JGit API errors also catch it.
 */
package oracle.dbtools.extension.project.core.exceptions;

import org.eclipse.jgit.api.errors.GitAPIException;

public class GitRefException extends GitAPIException {

    public GitRefException(String message) {
        super(message);
    }

    public GitRefException(String message, Throwable cause) {
        super(message, cause);
    }

}
