/*
 * Turns report-definition XML into a list of Alias objects, one for each qualifying report
 * display. processXML parses the stream and hands every FOLDER directly under a DISPLAYS root to
 * processFolderNode. That method recurses through nested folders, building a slash-separated path,
 * and then hands each DISPLAY to processDisplayNode. processDisplayNode filters with canAdd,
 * recurses into nested displays and appends an alias. The returned list is the parser's own field,
 * so a later call on the same instance clears and refills it.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.query.ObjectQueries;
import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportsParser {
	// top level xml element
	private static final String DISPLAYS = "DISPLAYS";
	private static final String DISPLAY = "DISPLAY";
	private static final String FOLDER = "FOLDER";

	private static final String NAME = "NAME";
	private static final String DESCRIPTION = "DESCRIPTION";
	protected static Logger LOGGER = Logger.getLogger(ReportsParser.class.getName());


	ArrayList<Alias> aliases = new ArrayList<Alias>();


	/**
	 * The stream opened here is closed by the InputStream overload's finally block.
	 */
	public ArrayList<Alias> processXML(URL u) throws Exception {
		return processXML(u.openStream());
	}


	public ArrayList<Alias> processXML(InputStream is) throws Exception {
		try {

			DOMParser parser = new DOMParser();
			// Clearing first makes each call return only the aliases of this document.
			aliases.clear();
			parser.setPreserveWhitespace(false);

			parser.parse(is);
			XMLDocument document = parser.getDocument();
			NodeList rootNodes = document.getChildNodes();
			for (int i = 0; i < rootNodes.getLength(); i++) {
				Node rootNode = rootNodes.item(i);
				String rootNodeName = rootNode.getNodeName();
				// Matching is case-insensitive, and only FOLDER children of DISPLAYS are walked,
				// so a DISPLAY placed directly under DISPLAYS yields no alias.
				if (rootNodeName.equalsIgnoreCase(DISPLAYS)) {
					NodeList rootChildren = rootNode.getChildNodes();
					for (int j = 0; j < rootChildren.getLength(); j++) {
						Node rootChild = rootChildren.item(j);
						String rootChildNodeName = rootChild.getNodeName();
						if (rootChildNodeName.equalsIgnoreCase(FOLDER)) {
							processFolderNode(rootChild, "");
						}
					}
				}
			}
		} finally {
			// The stream is closed even when parsing throws, and a failure while closing is
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		
		return aliases;
	}

	/**
	 * process 0...n folder nodes to add to an arraylist for later merging
	 * 
	 * @param folderNode - folder node
	 * @param parentFolderName - path of the enclosing folder
	 */
	private void processFolderNode(Node folderNode, String parentFolderName) {
		NodeList childNodes = folderNode.getChildNodes();
		String folderName = null;

		// Children are collected first because the folder's NAME may come after its subfolders and
		// displays, and the full path must be known before they are processed.
		List<Node> displayNodes = new ArrayList<Node>();
		List<Node> folderNodes = new ArrayList<Node>();

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			String nodeName = childNode.getNodeName();
			if (nodeName.equalsIgnoreCase(FOLDER)) {
				folderNodes.add(childNode);
			} else if (nodeName.equalsIgnoreCase(DISPLAY)) {
				displayNodes.add(childNode);
			} else if (nodeName.equalsIgnoreCase(NAME)) {
				// If several NAME elements appear, the last one wins.
				folderName = ParserUtil.getCdataValue(childNode);
			}
		}
		// For example, a parent path "" and NAME "Database" give "/Database", and a nested
		// "Storage" then gives "/Database/Storage". A folder without a NAME keeps its parent's
		// path.
		if (folderName == null) {
			folderName = parentFolderName;
		} else {
			folderName = parentFolderName + "/" + folderName;
		}
		for (Node node : folderNodes) {
			processFolderNode(node, folderName);
		}
		for (Node node : displayNodes) {
			processDisplayNode(node, folderName);
		}
	}
	
	/**
	 * Only plain tables (style="Table" with no type) and type="Report" displays
	 * are turned into aliases.
	 */
	private boolean canAdd(String style, String type) {
		// For example, style "Table" with no type passes, style "Chart" with type "Report" passes,
		// and style "Table" with type "Chart" fails.
		if ("Table".equalsIgnoreCase(style) && (type == null || type.isBlank())) {
			return true;
		}
		return "Report".equalsIgnoreCase(type);
	}
	
	private void processDisplayNode(Node displayNode, String folderName) {
		String style = XMLHelper.getAttributeNode(displayNode, "style");
		String type = XMLHelper.getAttributeNode(displayNode, "type");

		if (!canAdd(style, type)) {
			return;
		}

		NodeList childNodes = displayNode.getChildNodes();

		String queryName = null;
		String description = null;

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			String nodeName = childNode.getNodeName();
			if (nodeName.equalsIgnoreCase(NAME)) {
				queryName = ParserUtil.getCdataValue(childNode);
			} else if (nodeName.equalsIgnoreCase(DESCRIPTION)) {
				description = ParserUtil.getCdataValue(childNode);
			} else if (nodeName.equalsIgnoreCase(DISPLAY)) {
				// A nested display is checked by canAdd on its own and added before its parent,
				// under the same folder path.
				processDisplayNode(childNode, folderName);
			}
		}
		
		// The cast needs the node to come from the Oracle DOM parser used in processXML.
		ObjectQueries queries = new ObjectQueries((XMLNode) displayNode);
		
		// With folder "/Database", no DESCRIPTION and NAME "Sessions", the description becomes
		// "/Database: Sessions".
		if (description == null) {
			description = queryName;
		}
		if (folderName == null) {
			folderName = "";
		} else {
			description = folderName + ": " + description;
		}
		
		// For example, "top sessions" becomes "topsessions", then "Topsessions", then
		// "RepTopsessions". Every unnamed display gets the same name, "RepNoName".
		if (queryName == null || queryName.isBlank()) {
			queryName = "RepNoName"; 
		} else {
			queryName = queryName.replace(" ", "");
			queryName = queryName.substring(0,1).toUpperCase() + queryName.substring(1);
			queryName = "Rep" + queryName;
		}

		Alias alias = new Alias(queryName, description, queries, "report", true);
		aliases.add(alias);
	}

	/**
	 * Loads every XML file under the reports package path and registers its aliases in the Aliases
	 * singleton. Because the try surrounds the loop, the first failing file stops the remaining
	 * ones.
	 */
	public static void main(String[] args) {
		ReportsParser mp = new ReportsParser();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		List<Path> paths  = FileUtils.getFilesInPackage("META-INF/reports/oracle/", "xml");
		cl.getResource("META-INF/reports/oracle/report/AboutYourDatabase.xml");
		try {
			for (Path p : paths) {
				ArrayList<Alias> aliases = mp.processXML(p.toUri().toURL());
				Aliases.getInstance().add(aliases);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
