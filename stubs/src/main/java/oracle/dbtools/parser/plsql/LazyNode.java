// Stand-in for the SQL parser library's lazily expanded parse node.
package oracle.dbtools.parser.plsql;

import oracle.dbtools.parser.ParseNode;

/** A parse node whose subtree is built on demand; in the stand-in it is an ordinary node. */
public class LazyNode extends ParseNode {
    public LazyNode(int from, int to, String... labels) {
        super(from, to, labels);
    }
}
