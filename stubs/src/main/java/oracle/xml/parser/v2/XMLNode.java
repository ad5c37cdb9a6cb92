// Stand-in for the maker's XML parser node type: every node of a document parsed by the stand-in
// DOMParser is an XMLNode over a JDK DOM node, with XPath helpers.
package oracle.xml.parser.v2;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Throws XPathExpressionException here where the XDK throws XSLException.
 */
public interface XMLNode extends Node {

    /** Nodes matching the XPath expression, relative to this node. */
    NodeList selectNodes(String xpath) throws XPathExpressionException;

    /** The first node matching the XPath expression, or null. */
    Node selectSingleNode(String xpath) throws XPathExpressionException;

    /** The string value of the XPath expression. */
    String valueOf(String xpath) throws XPathExpressionException;

    /** The text content of this node. */
    String getText();
}
