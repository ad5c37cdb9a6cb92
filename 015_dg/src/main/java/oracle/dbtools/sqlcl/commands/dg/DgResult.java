/*
 * Turns a RESULT XML document into a list of DgResultMessage objects, with one entry for each
 * MESSAGE element, and does all of this in the constructor. The status child elements of each
 * message set its severity. WARNING and FAILURE children also fill in the error number, prefix,
 * tags and text through parseErrorMsg.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DgResult extends DgXmlObject {
	
	public List<DgResultMessage>	resultMsgList		= new ArrayList<DgResultMessage>();
	protected static final Logger	LOGGER	= Logger.getLogger(DgResult.class.getName());
	
	public DgResult(Document xmlDoc) {
		super(xmlDoc);
		
		Element rootElement = xmlDoc.getDocumentElement();
		assert(rootElement.getTagName().equalsIgnoreCase("RESULT"));
		// getElementsByTagName matches MESSAGE elements at any depth below the root, in document
		// order, so nested messages are collected too.
		NodeList msgNodeList = rootElement.getElementsByTagName("MESSAGE");
		for (int i_msg = 0; i_msg < msgNodeList.getLength(); i_msg++) {
			Node msgElement = msgNodeList.item(i_msg);
			DgResultMessage rm =new DgResultMessage();
			resultMsgList.add(rm);
			NodeList nodes = msgElement.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
	            // Only element children are examined; text or whitespace nodes between tags
	            // are skipped.
	            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
	            	continue;
	            Element element = (Element) nodes.item(i);
	            String name = element.getTagName();
	            // Severity is overwritten by each status child, so when a message holds several,
	            // the last one in document order wins.
	            if("SUCCESS".equalsIgnoreCase(name)) {
	            	rm.severity = DgDBUtils.SEVERITY_OK;	//No error message
	            }
	            else if("WARNING".equalsIgnoreCase(name)) {
	            	rm.severity = DgDBUtils.SEVERITY_WARNING;
	            	parseErrorMsg(rm, element);
	            }
	            else if("FAILURE".equalsIgnoreCase(name)) {
	            	rm.severity = DgDBUtils.SEVERITY_ERROR;
	            	parseErrorMsg(rm, element);
	            } else {
	            	LOGGER.info("Unknown tag name: " + name);
	            }
			}
		}			
	}

	private void parseErrorMsg(DgResultMessage rm, Element element) {
		String val = element.getAttribute("error_num");
    	// DOM returns an empty string for a missing attribute, so errNum then keeps its default of
    	// -1.
    	if(val != null && !val.isEmpty()) 
    		rm.errNum = Integer.valueOf(val);
    	// Missing attributes come back as empty strings, not null, so these fields hold "" when
    	// the element lacks them.
    	rm.prefix = element.getAttribute("error_prefix");
    	rm.tag1 = element.getAttribute("error_tag1");
    	rm.tag2 = element.getAttribute("error_tag2");    		            	
    	// Only the first ERROR_TEXT descendant is used, and it becomes a format string for
    	// toString. Without one, the element's whole text is kept as a finished message.
    	Node fmtElement = element.getElementsByTagName("ERROR_TEXT").item(0);
    	if (fmtElement != null) {
    		rm.errorMsgFmt = fmtElement.getTextContent();
    	} else {
    		rm.errorMsg =  element.getTextContent();
    	}
	}

}
