package oracle.dbtools.app.injection;

import java.util.LinkedHashMap;
import java.util.Map;

/** A scope: its symbols by name, nested scopes being symbols too. */
class SymbolTable extends Symbol {
    /**
     * Iterates in insertion order. A repeated name replaces the earlier symbol.
     */
    private final Map<String, Symbol> symbols = new LinkedHashMap<>();

    SymbolTable(String name) {
        super(name);
    }

    Map<String, Symbol> getSymbols() {
        return symbols;
    }
}
