package oracle.dbtools.app.injection0;

/**
 * One step of a dependency chain from user input to dynamic SQL: the name, its line (zero based)
 * and its token span [begin, end).
 */
public class DependencyLink {
    private final String name;
    private final Integer line;
    private final int begin;
    private final int end;

    public DependencyLink(String name, Integer line, int begin, int end) {
        this.name = name;
        this.line = line;
        this.begin = begin;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public Integer getLine() {
        return line;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return name + (line == null ? "" : ":" + (line + 1));
    }
}
