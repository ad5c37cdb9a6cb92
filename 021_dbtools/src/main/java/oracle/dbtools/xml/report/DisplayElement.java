/*
 * Turns one display XML element into a tree node. It reads the attributes id, type, style and
 * enable, and the child texts name, description, tooltip and drillclass. It wraps each item child
 * in an ItemElement and recurses into nested display children, building each child's ObjectQueries
 * from that child's own node. The same globalResource string is passed down unchanged to every
 * item and nested display.
 */
package oracle.dbtools.xml.report;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.query.ObjectQueries;
import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.dbtools.xml.actions.ItemElement;
import oracle.xml.parser.v2.XMLNode;

public class DisplayElement implements ReportXmlElements{

	/**
	 * Delegates first, then sets queries. The two- and one-argument constructors leave queries
	 * null.
	 */
	public DisplayElement(XMLNode node, ObjectQueries queries,String globalResource){
		this(node, globalResource);
		this.queries = queries;
	}

	public DisplayElement(XMLNode node) {
		this(node, "");
	}

	public DisplayElement(XMLNode node,String globalResource) {
		this.globalResource = globalResource;
		id = XMLHelper.getAttributeNode(node, "id");
		type = XMLHelper.getAttributeNode(node, "type");
		style = XMLHelper.getAttributeNode(node, "style");
		enable = XMLHelper.getAttributeNode(node, "enable");
		name = XMLHelper.getNodeValue(node, "name");
		description = XMLHelper.getNodeValue(node,"description");
		tooltip = XMLHelper.getNodeValue(node, "tooltip");
		drillClass = XMLHelper.getNodeValue(node, "drillclass");
		XMLNode[] itemsElements = XMLHelper.getChildNodes(node, "item");
		XMLNode[] displayChildrenElements = XMLHelper.getChildNodes(node, "display");
		// The null checks let an element with no item or display children build with empty lists.
		if (itemsElements != null) {
			for (XMLNode itemElement : itemsElements) {
				items.add(new ItemElement(itemElement,globalResource));
			}
		}
		if (displayChildrenElements != null) {
			for (XMLNode displayChildElement : displayChildrenElements) {
				// Each nested display reads its queries from its own node, not from the parent's.
				ObjectQueries queries = new ObjectQueries(displayChildElement);
				displayChildren.add(new DisplayElement(displayChildElement, queries,globalResource));
			}
		}


	}

	public String getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public String getStyle() {
		return style;
	}
	public String getEnable() {
		return enable;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public String getTooltip() {
		return tooltip;
	}
	public String getDrillClass() {
		return drillClass;
	}


	public ObjectQueries queries() {
		return queries;
	}

	public List<ItemElement> items() {
		return items;
	}
	public String globalResource() {
		return globalResource;
	}
	public List<DisplayElement> displayChildren() {
		return displayChildren;
	}

	private final String id;
	private final String type;
	private final String style;
	private final String enable;
	private final String name;
	private final String description;
	private final String tooltip;
	private final String drillClass;
	private final List<ItemElement> items = new ArrayList<>();
	/**
	 * Not final, because the constructor that sets it delegates with this(...), and Java forbids
	 * assigning a final field after such a call.
	 */
	private ObjectQueries queries;
	private final String globalResource;
	private final List<DisplayElement> displayChildren = new ArrayList<>();


}
