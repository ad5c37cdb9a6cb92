/*
 * Reformats an XML string with indentation by parsing it into a DOM and writing it back through a
 * transformer, both taken from SecureXmlFactories.
 */
package oracle.dbtools.extension.project.core.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.dbtools.core.xml.SecureXmlFactories;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLFormatter {

	/**
	 * Holds only static methods, so no instances are made.
	 */
	private XMLFormatter() {
	}

	/**
	 * Format XML using the given encoding
	 * @param xml
	 * @return String
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 * @throws TransformerException 
	 */
	public static String prettyFormat(String xml, String encoding, boolean ignoreDeclaration) throws SAXException, IOException, ParserConfigurationException, TransformerException {
		String OMIT_XML_DECLARATION = ignoreDeclaration ? "yes" : "no";
		DocumentBuilder documentBuilder = SecureXmlFactories.newDocumentBuilderFactory().newDocumentBuilder();
		// Malformed input throws SAXException here, before any output is produced.
		Document doc = documentBuilder.parse(new InputSource(new StringReader(xml)));
		StringWriter out = new StringWriter();
		Transformer transformer = SecureXmlFactories.newTransformerFactory().newTransformer();
		// Output goes to a StringWriter, so the encoding only names the charset in the declaration
		// and the returned characters are not re-encoded. With ignoreDeclaration set, that name
		// does not appear at all.
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, OMIT_XML_DECLARATION);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
