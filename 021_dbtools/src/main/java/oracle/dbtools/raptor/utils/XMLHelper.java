package oracle.dbtools.raptor.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.xml.parser.v2.XMLNode;

/**
 * Reading helpers over DOM nodes: direct child elements by name, attributes and element text.
 */
public final class XMLHelper {
    private XMLHelper() {
    }

    /**
     * Uses the local name so a prefixed "x:foo" matches "foo". Nodes without a local name fall
     * back to the node name, prefix and all.
     */
    private static String nameOf(Node n) {
        String local = n.getLocalName();
        return local != null ? local : n.getNodeName();
    }

    /** The first direct child element with that name, or null. */
    public static Node getChildNode(Node parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList kids = parent.getChildNodes();
        for (int i = 0; kids != null && i < kids.getLength(); i++) {
            Node k = kids.item(i);
            // Looks at direct children only. The name must not be null once an element child is
            // met.
            if (k.getNodeType() == Node.ELEMENT_NODE && name.equals(nameOf(k))) {
                return k;
            }
        }
        return null;
    }

    /** Every direct child element with that name, in document order; never null. */
    public static XMLNode[] getChildNodes(Node parent, String name) {
        List<XMLNode> out = new ArrayList<>();
        if (parent != null) {
            NodeList kids = parent.getChildNodes();
            for (int i = 0; kids != null && i < kids.getLength(); i++) {
                Node k = kids.item(i);
                // Elements that are not XMLNode instances are left out, so this can be empty where
                // getChildNode finds a match.
                if (k instanceof XMLNode && k.getNodeType() == Node.ELEMENT_NODE && name.equals(nameOf(k))) {
                    out.add((XMLNode) k);
                }
            }
        }
        return out.toArray(new XMLNode[0]);
    }

    /** The attribute's value, or null when the node is not an element or has no such attribute. */
    public static String getAttributeNode(Node node, String attribute) {
        if (node == null) {
            return null;
        }
        if (node instanceof Element) {
            Element e = (Element) node;
            // DOM getAttribute gives "" for a missing attribute; the hasAttribute check turns that
            // into null.
            return e.hasAttribute(attribute) ? e.getAttribute(attribute) : null;
        }
        if (node.getAttributes() != null) {
            Node a = node.getAttributes().getNamedItem(attribute);
            return a == null ? null : a.getNodeValue();
        }
        return null;
    }

    /** The text of the first direct child element with that name, or null when there is none. */
    public static String getNodeValue(Node node, String childName) {
        Node child = getChildNode(node, childName);
        // getTextContent joins the text of all descendants, not only the element's own text.
        return child == null ? null : child.getTextContent();
    }
}
