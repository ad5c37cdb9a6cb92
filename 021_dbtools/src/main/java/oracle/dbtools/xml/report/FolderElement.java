/*
 * Builds one folder of a report tree from XML. It reads the name, tooltip and description texts
 * and the id attribute. It then creates a DisplayElement, with ObjectQueries read from that
 * display's node, for each direct display child, and a FolderElement for each direct folder child,
 * recursively. globalResource is copied unchanged to every level, so the whole tree shares the
 * value given at the root.
 */
package oracle.dbtools.xml.report;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.query.ObjectQueries;
import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

public class FolderElement implements ReportXmlElements {

	private final String id;
	private final String name;
	private final String tooltip;
	private final String description;
	private final List<DisplayElement> displays = new ArrayList<>();
	private final List<FolderElement> folders = new ArrayList<>();
	private final String globalResource;

	public FolderElement(XMLNode node, String globalResource) {
		this.globalResource = globalResource;
		name = XMLHelper.getNodeValue(node, "name");
		tooltip = XMLHelper.getNodeValue(node, "tooltip");
		description = XMLHelper.getNodeValue(node, "description");
		id = XMLHelper.getAttributeNode(node, "id");
		// Displays and subfolders go into separate lists, so the order in which they are read does
		// not mix them.
		XMLNode[] displaysElements = XMLHelper.getChildNodes(node, "display");
		if (displaysElements != null) {
			for (XMLNode displayElement : displaysElements) {
				ObjectQueries queries = new ObjectQueries(displayElement);
				// Uses the three-argument constructor so each display carries its queries.
				displays.add(new DisplayElement(displayElement, queries, globalResource));
			}
		}
		XMLNode[] foldersElements = XMLHelper.getChildNodes(node, "folder");
		if (foldersElements != null) {
			for (XMLNode folderElement : foldersElements) {
				// Recursion depth follows the nesting of folder elements in the XML.
				folders.add(new FolderElement(folderElement, globalResource));
			}
		}

	}
	public FolderElement(XMLNode node) {
		this(node, "");
	}

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getTooltip() {
		return tooltip;
	}
	public String getDescription() {
		return description;
	}
	public List<DisplayElement> getDisplays() {
		return displays;
	}
	public List<FolderElement> getFolders() {
		return folders;
	}
	public String globalResource() {
		return globalResource;
	}

}
