package oracle.dbtools.extension.rcv.models.ora;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node with an ordered, mutable child list. Children may be null; the lookup and removal
 * methods skip null children.
 */
public class Node<V> {
    private V value;
    private List<Node<V>> children;

    public Node(V value) {
        this.value = value;
        this.children = new ArrayList<>();
    }

    /**
     * 
     * @return The value of the node
     */
    public V getValue() {
        return value;
    }

    /**
     * 
     * @return List of child nodes.
     */
    public List<Node<V>> getChildren() {
        // Returns the live list, so changes made through it change this node.
        return this.children;
    }

    /**
     * Adds a new child node to current node
     * 
     * @param child The new child node to add.
     * @return self.
     */
    public Node<V> addChild(Node<V> child) {
        this.children.add(child);
        return this;
    }

    /**
     * Adds a list of children nodes to the current node
     * 
     * @param children List of children nodes to add.
     * @return self.
     */
    public Node<V> addChildren(List<Node<V>> children) {
        this.children.addAll(children);
        return this;
    }

    /**
     * Sets the child node(s) of the current node to the given node(s)
     * 
     * @param children New node(s) to set as child(ren).
     * @return self.
     */
    public Node<V> setChildren(List<Node<V>> children) {
        // Stores the given list itself. A list from List.of is immutable, so later addChild calls
        // on this node would throw.
        this.children = children;
        return this;
    }

    /**
     * Sets the value of the current node
     * 
     * @param v The new value.
     * @return self.
     */
    public Node<V> setValue(V v) {
        value = v;
        return this;
    }

    /**
     * 
     * @param value The key to get the node for.
     * @return The tree node which matches exactly with the given value. If
     *         multiple nodes have the same value, only the first one found is
     *         returned.
     */
    public Node<V> getNode(V value) {
        // Depth-first and pre-order, with this node checked first. This node's own value must not
        // be null.
        if (this.value.equals(value)) {
            return this;
        }
        for (Node<V> child : this.children) {
            if (child == null) {
                continue;
            }
            Node<V> result = child.getNode(value);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * 
     * @param value The value to look for.
     * @return List of all nodes whose value matches with the given value
     */
    public List<Node<V>> getAllNodes(V value) {
        // Breadth-first over the whole subtree, this node included. Removing from the front of an
        // ArrayList costs linear time per step.
        List<Node<V>> results = new ArrayList<>();
        List<Node<V>> nodes = new ArrayList<>();
        nodes.add(this);

        while (!nodes.isEmpty()) {
            Node<V> n = nodes.remove(0);
            if (n != null) {
                if (n.getValue().equals(value)) {
                    results.add(n);
                }
                nodes.addAll(n.children);
            }
        }

        return results;
    }

    /**
     * Removes the node from the tree (including subtree if it has child nodes), and
     * returns it.
     *
     * @param value The key which should match the value of the node that is
     *              required to be removed.
     * @return The node which is removed. If the current node's value is the key
     *         required to be removed, returns null.
     */
    public Node<V> remove(V value) {
        // Only descendants are tested, never this node. Only the first match in depth-first order
        // is removed, and its subtree goes with it.
        for (Node<V> child : this.children) {
            if (child != null) {
                if (child.value.equals(value)) {
                    // The method returns right after this removal, so the for-each iterator is not
                    // advanced again.
                    this.children.remove(child);
                    return child;
                } else {
                    Node<V> removed = child.remove(value);
                    if (removed != null) {
                        return removed;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return true if node has no children, false otherwise.
     */
    public boolean isLeaf() {
        return children.isEmpty();
    }
}
