/*
 * Builds JAXP document-builder and transformer factories with a fixed set of restrictive settings,
 * and returns a new factory on each call with nothing cached. Parser features that raise a checked
 * configuration exception are wrapped by XmlException.of and rethrown, so callers see no checked
 * exception. The class only holds static methods.
 */
package oracle.dbtools.core.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * XML factories set up against external entity and DTD attacks: secure processing on, no
 * doctype declarations, no external entities, DTDs or stylesheets.
 */
public final class SecureXmlFactories {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private SecureXmlFactories() {
	}

	public static DocumentBuilderFactory newDocumentBuilderFactory() {
		final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		try {
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// If the parser does not support one of these features, the call throws and the
			// features after it are never set.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			f.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {
			throw XmlException.of("Unable to configure a secure XML parser", e); //$NON-NLS-1$
		}
		// These setters throw no checked exception, so they sit outside the try.
		f.setXIncludeAware(false);
		// Entity references are kept as nodes instead of being replaced by their text.
		f.setExpandEntityReferences(false);
		f.setNamespaceAware(true);
		return f;
	}

	public static TransformerFactory newTransformerFactory() {
		final TransformerFactory f = TransformerFactory.newInstance();
		try {
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (TransformerConfigurationException e) {
			throw XmlException.of("Unable to configure a secure XML transformer", e); //$NON-NLS-1$
		}
		// setAttribute throws an unchecked IllegalArgumentException when the implementation does
		// not know the attribute, and it is not caught here.
		f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
		f.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, ""); //$NON-NLS-1$
		return f;
	}
}
