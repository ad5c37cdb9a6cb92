/*
 * Holds the folder trees built from the direct folder children of a displays XML node, passing
 * globalResource on to each folder. The one-argument constructor uses an empty string.
 */
package oracle.dbtools.xml.report;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

public class DisplaysElement implements ReportXmlElements {

	private final List<FolderElement> folders = new ArrayList<>();
	
	public DisplaysElement(XMLNode node) {
		this(node, "");
	}

	public DisplaysElement(XMLNode node, String globalResource) {
		XMLNode[] folderElements = XMLHelper.getChildNodes(node, "folder");
		// With no folder children the list stays empty.
		if(folderElements != null){
			for(XMLNode folderElement: folderElements){
				folders.add(new FolderElement(folderElement, globalResource));
			}
		}
	}

	public List<FolderElement> getFolders() {
		return folders;
	}

}
