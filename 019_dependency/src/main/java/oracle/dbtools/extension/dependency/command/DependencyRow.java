/*
 * Immutable value for one dependency edge as read by DependencyRepository.find. It holds the
 * depth, the parent and child objects, the dependency type text, a link name that may be null, and
 * whether the edge closes a cycle. The tree, table and JSON renderers read it only through its
 * accessors.
 */
package oracle.dbtools.extension.dependency.command;

/** A graph edge plus its depth and recursion state. */
final class DependencyRow {
    private final int depth;
    private final DependencyObject parent;
    private final DependencyObject object;
    private final String dependencyType;
    private final String referencedLinkName;
    private final boolean cycle;

    DependencyRow(int depth, DependencyObject parent, DependencyObject object,
            String dependencyType, String referencedLinkName, boolean cycle) {
        this.depth = depth;
        this.parent = parent;
        this.object = object;
        this.dependencyType = dependencyType;
        this.referencedLinkName = referencedLinkName;
        this.cycle = cycle;
    }

    int depth() {
        return depth;
    }

    DependencyObject parent() {
        return parent;
    }

    DependencyObject object() {
        return object;
    }

    String dependencyType() {
        return dependencyType;
    }

    String referencedLinkName() {
        return referencedLinkName;
    }

    boolean cycle() {
        return cycle;
    }
}
