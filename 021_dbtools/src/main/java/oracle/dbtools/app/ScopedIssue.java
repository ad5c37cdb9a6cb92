package oracle.dbtools.app;

import java.util.Map;

/**
 * An issue for which it makes sense to explicitly specify the scope.
 *
 */
public interface ScopedIssue  {

    /** (Optional) scope as parsed
     */
    Map<String, Object> scope();

    /** (Optional) scope as string
     */
    String scopeText();
}
