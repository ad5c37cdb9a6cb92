/*
 * String property NAME, short name N, naming a stored connection; it does not accept a null value
 * and completes from saved connection names through NamedConnectionsCompleter.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;
import oracle.dbtools.raptor.newscriptrunner.util.completer.NamedConnectionsCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public enum NamedConnectionProperty implements StringProperty {
    NAME;
    
    @Override
    public String getShortName() {
        return "N";
    }
    @Override
    public boolean matchesNull() {
        return false;
    }

    @Override
    public List<SemanticCompleter> getCompleters() {
        return List.of(new NamedConnectionsCompleter());
    }
}
