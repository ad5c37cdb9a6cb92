// Stand-in for the maker's APEXlang compiler: the errors and warnings of one compilation.
package oracle.apexlang.core;

public class APEXLangCompilationResult {

    private final Object[] errors;
    private final Object[] warnings;

    public APEXLangCompilationResult(Object[] errors, Object[] warnings) {
        this.errors = errors == null ? new Object[0] : errors;
        this.warnings = warnings == null ? new Object[0] : warnings;
    }

    public Object[] getErrors() {
        return errors;
    }

    public Object[] getWarnings() {
        return warnings;
    }
}
