// Stand-in for the maker's XML parser document type (an XMLNode that is an org.w3c.dom.Document).
package oracle.xml.parser.v2;

import org.w3c.dom.Document;

public interface XMLDocument extends XMLNode, Document {
}
