// Stand-in for the maker's report action item (oracle.dbtools.xml.actions.ItemElement).
package oracle.dbtools.xml.actions;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.xml.parser.v2.XMLNode;

/**
 * An {@code <item>} of a report display: an action the user can run on a row, with its title,
 * help, confirmation text and SQL, e.g.
 * {@code <item reload="true"><title>Drop</title><sql><![CDATA[drop table #TABLE_NAME#]]></sql></item>}.
 */
public class ItemElement {
    private final String id;
    private final String type;
    private final String title;
    private final String help;
    private final String confirmation;
    private final String sql;
    private final boolean reload;
    private final boolean reloadParent;
    private final String globalResource;

    public ItemElement(XMLNode node, String globalResource) {
        this.globalResource = globalResource;
        Element e = node instanceof Element ? (Element) node : null;
        this.id = attribute(e, "id");
        this.type = attribute(e, "type");
        this.reload = Boolean.parseBoolean(attribute(e, "reload"));
        this.reloadParent = Boolean.parseBoolean(attribute(e, "reloadparent"));
        this.title = text(node, "title");
        this.help = text(node, "help");
        this.confirmation = text(node, "confirmation");
        this.sql = text(node, "sql");
    }

    private static String attribute(Element e, String name) {
        if (e == null) {
            return null;
        }
        String v = e.getAttribute(name);
        return v == null || v.isEmpty() ? null : v;
    }

    private static String text(Node parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            String n = c.getLocalName() != null ? c.getLocalName() : c.getNodeName();
            if (c.getNodeType() == Node.ELEMENT_NODE && name.equalsIgnoreCase(n)) {
                return c.getTextContent().trim();
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getHelp() {
        return help;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getSql() {
        return sql;
    }

    public boolean isReload() {
        return reload;
    }

    public boolean isReloadParent() {
        return reloadParent;
    }

    public String getGlobalResource() {
        return globalResource;
    }
}
