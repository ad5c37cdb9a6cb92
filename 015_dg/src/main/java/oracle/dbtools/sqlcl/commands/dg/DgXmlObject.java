package oracle.dbtools.sqlcl.commands.dg;

import java.io.StringReader;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A document the broker returns. {@link #create(String)} picks the type from the root element:
 * RESULT (a result with messages, {@link DgResult}), TABLE (operations the client carries out,
 * {@link DgOpTable}) or VALUE (a single property value, {@link DgValue}); anything else stays a
 * plain DgXmlObject.
 */
public class DgXmlObject {
    protected static final Logger LOGGER = Logger.getLogger(DgXmlObject.class.getName());

    protected final Document xmlDoc;

    public DgXmlObject(Document xmlDoc) {
        this.xmlDoc = xmlDoc;
    }

    public Document getDocument() {
        return xmlDoc;
    }

    /** The root element's tag name, or null. */
    public String getName() {
        // Covers both a null document and a document that has no root element.
        return xmlDoc == null || xmlDoc.getDocumentElement() == null ? null : xmlDoc.getDocumentElement().getTagName();
    }

    /** The document as a typed object; null when the text is not well-formed XML. */
    public static DgXmlObject create(String xml) {
        Document doc = parse(xml);
        // A parse failure and a document without a root element both give null, never a plain
        // DgXmlObject.
        if (doc == null || doc.getDocumentElement() == null) {
            return null;
        }
        String root = doc.getDocumentElement().getTagName();
        // Root names are matched ignoring case, so a root named result or RESULT both give a
        // DgResult.
        if ("RESULT".equalsIgnoreCase(root)) {
            return new DgResult(doc);
        }
        if ("TABLE".equalsIgnoreCase(root)) {
            return new DgOpTable(doc);
        }
        if ("VALUE".equalsIgnoreCase(root)) {
            return new DgValue(doc);
        }
        // Any other root is kept as a plain object rather than refused, so the caller decides what
        // to do with it.
        return new DgXmlObject(doc);
    }

    /** Parses the text; null (logged) when it is null or not well-formed. */
    public static Document parse(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Secure processing makes the parser apply its processing limits, and entity
            // references are left unexpanded.
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            // Text made only of whitespace between two tags is dropped as well, so <VALUE>
            // </VALUE> reads as an empty value.
            DocumentBuilder b = f.newDocumentBuilder();
            // Whitespace between elements is dropped so element children are all elements.
            return b.parse(new InputSource(new StringReader(xml.replaceAll(">\\s+<", "><").trim())));
        } catch (Exception e) {
            // Any failure, including a parser configuration error, is logged at info level and
            // turned into null.
            LOGGER.info("Unable to parse broker document: " + e.getMessage());
            return null;
        }
    }
}
