package oracle.dbtools.extension.dependency.command;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/** Plain-text tree rendering for dependency rows. */
final class DependencyTreeRenderer {
    private DependencyTreeRenderer() {
    }

    /** Writes the root label followed by indented, tree-like child rows. */
    static void write(ScriptRunnerContext ctx, DependencyObject root, List<DependencyRow> rows) {
        ctx.writeln(root.displayName());
        for (DependencyRow row : rows) {
            ctx.writeln(render(row));
        }
    }

    /** Renders a single row, indented by its depth. */
    static String render(DependencyRow row) {
        String cycleMark = row.cycle() ? " [cycle]" : "";
        if (row.referencedLinkName() != null) {
            cycleMark += " [@" + row.referencedLinkName() + ']';
        }
        return "  ".repeat(row.depth()) + "└─ " + row.object().displayName() + cycleMark;
    }
}
