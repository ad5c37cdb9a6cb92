package oracle.dbtools.sqlcl.commands.dg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A single property value returned by the broker: the root's "value" attribute, or its text.
 */
public class DgValue extends DgXmlObject {

    public String value;

    public DgValue(Document xmlDoc) {
        super(xmlDoc);
        Element root = xmlDoc.getDocumentElement();
        // An attribute wins even when it is empty; without one, the value is the text of the root
        // and all its descendants.
        value = root.hasAttribute("value") ? root.getAttribute("value") : root.getTextContent();
    }
}
