// Stand-in for the maker's APEX extension: the APEXlang compiler, which only the maker has; transpile reports that.
package oracle.dbtools.extension.apex.core.apexlang;

import java.nio.file.Path;
import java.util.Map;

import oracle.apexlang.core.APEXLangCompilationResult;

public class APEXLangTranspiler {

    private final String mmdVersion;

    public APEXLangTranspiler(String mmdVersion) {
        this.mmdVersion = mmdVersion;
    }

    /** Not available outside the maker's APEX extension: always throws. */
    public APEXLangCompilationResult transpile(Path sourcePath, Map<String, String> options) {
        throw new UnsupportedOperationException("The APEXlang compiler (MMD " + mmdVersion
                + ") is not available; cannot compile " + sourcePath);
    }

    public String formatErrors(Object[] errors) {
        return format("Error", errors);
    }

    public String formatWarnings(Object[] warnings) {
        return format("Warning", warnings);
    }

    private static String format(String kind, Object[] items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object o : items) {
                sb.append(kind).append(": ").append(o).append('\n');
            }
        }
        return sb.toString().trim();
    }
}
