// Stand-in for the maker's XML parser element type (an XMLNode that is an org.w3c.dom.Element).
package oracle.xml.parser.v2;

import org.w3c.dom.Element;

public interface XMLElement extends XMLNode, Element {
}
