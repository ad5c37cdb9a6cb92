/*
 * Entry point that finds the displays element under an XML document and wraps it as a
 * DisplaysElement tree. It returns null when that element is absent.
 */
package oracle.dbtools.xml.report;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

public class ReportFile implements ReportXmlElements {

	private final DisplaysElement displaysElement;
	
	public static ReportFile createDescriptor( XMLDocument doc,String globalResource)
	{
		ReportFile desc = null;
		// Only a direct child named displays is looked for. Without one the method returns null
		// and builds nothing.
		XMLNode navNode =  (XMLNode) XMLHelper.getChildNode(doc, "displays");
		if (navNode != null)
		{
			desc = new ReportFile(navNode, globalResource);
		}
		return desc;
	}

	public static ReportFile createDescriptor( XMLDocument doc)
	{
		
		return createDescriptor(doc, "");
	}

	/**
	 * Expects the displays node itself, not the document. Passing the document would look for
	 * folder children one level too high.
	 */
	public ReportFile(XMLNode node,String globalResource) {
		displaysElement = new DisplaysElement(node, globalResource);
	}
	public ReportFile(XMLNode node) {
		this(node, "");
	}

	public DisplaysElement getDisplaysElement() {
		return displaysElement;
	}

}
