package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small helpers for reading the alias and report XML files.
 */
public final class ParserUtil {

    private ParserUtil() {
    }

    /**
     * The text of an element: its CDATA sections and text children joined, trimmed. For example,
     * {@code <NAME><![CDATA[Top SQL]]></NAME>} gives "Top SQL". Null for a null node or an
     * element without text.
     */
    public static String getCdataValue(Node node) {
        if (node == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct children are read. Text inside nested elements, and comments, are left
            // out.
            if (child.getNodeType() == Node.CDATA_SECTION_NODE || child.getNodeType() == Node.TEXT_NODE) {
                sb.append(child.getNodeValue());
            }
        }
        String value = sb.toString().trim();
        // Text made only of whitespace counts as none, so null is returned.
        return value.isEmpty() ? null : value;
    }
}
