package oracle.dbtools.sqlcl.commands.dg;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A table of operations the broker asks the client to carry out, one row (TR) per operation with
 * its cells (TD) in order: operation, object id, connect identifier.
 */
public class DgOpTable extends DgXmlObject {

    public List<List<String>> trList = new ArrayList<List<String>>();

    public DgOpTable(Document xmlDoc) {
        super(xmlDoc);
        NodeList rows = xmlDoc.getDocumentElement().getElementsByTagName("TR");
        for (int i = 0; i < rows.getLength(); i++) {
            List<String> cells = new ArrayList<String>();
            NodeList tds = ((Element) rows.item(i)).getElementsByTagName("TD");
            for (int j = 0; j < tds.getLength(); j++) {
                cells.add(tds.item(j).getTextContent().trim());
            }
            trList.add(cells);
        }
    }
}
