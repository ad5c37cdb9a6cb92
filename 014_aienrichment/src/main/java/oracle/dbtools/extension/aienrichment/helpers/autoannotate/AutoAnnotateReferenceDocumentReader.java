/*
 * Turns a reference document into plain text, taking either a local file by path or a downloaded
 * response body. Downloaded bodies are classified in a fixed precedence as HTML, PDF, Office, text
 * or unsupported. HTML is parsed with Jsoup, stripped of non-content elements and flattened into
 * lines, while the other kinds go to the matching langchain4j parser. Local files are classified
 * only by name, and anything not PDF or Office is parsed as text. Parser failures surface as
 * AIEnrichmentException carrying the source text.
 */
package oracle.dbtools.extension.aienrichment.helpers.autoannotate;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentParser;
import dev.langchain4j.data.document.loader.FileSystemDocumentLoader;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.document.parser.apache.pdfbox.ApachePdfBoxDocumentParser;
import dev.langchain4j.data.document.parser.apache.poi.ApachePoiDocumentParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

import oracle.dbtools.extension.aienrichment.exceptions.AIEnrichmentException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

final class AutoAnnotateReferenceDocumentReader
{
	/**
	 * UNSUPPORTED serves both as the "no signal" result of each classifier step and as the final
	 * rejection.
	 */
	enum RemoteDocumentKind
	{
		HTML,
		PDF,
		OFFICE,
		TEXT,
		UNSUPPORTED
	}

	/**
	 * There is no HTML or unsupported kind here, so every local file gets some parser.
	 */
	private enum DocumentKind
	{
		PDF,
		OFFICE,
		TEXT
	}

	/**
	 * Minimum length of the normalized page text. A page reduced to something like "Loading..."
	 * (10 chars) is rejected.
	 */
	private static final int MIN_HTML_CONTENT_LENGTH = 20;

	private AutoAnnotateReferenceDocumentReader()
	{
	}

	/**
	 * Omits Content-Disposition and treats the requested source as the final URL too.
	 */
	static String read(String referenceSource, String contentType, byte[] responseBytes) throws AIEnrichmentException
	{
		return read(referenceSource, contentType, null, responseBytes);
	}

	/**
	 * Uses the requested source as the final URL as well.
	 */
	static String read(String referenceSource, String contentType, String contentDisposition, byte[] responseBytes) throws AIEnrichmentException
	{
		return read(referenceSource, referenceSource, contentType, contentDisposition, responseBytes);
	}

	static String read(String referenceSource, String downloadedReferenceSource, String contentType, String contentDisposition, byte[] responseBytes) throws AIEnrichmentException
	{
		RemoteDocumentKind kind = classifyRemoteDocumentKind(referenceSource, downloadedReferenceSource, contentType, contentDisposition, responseBytes);
		if(kind == RemoteDocumentKind.UNSUPPORTED)
		{
			throw unsupportedFormat(referenceSource);
		}
		if(kind == RemoteDocumentKind.HTML)
		{
			// Returns without trimming, since normalizeHtmlText already trims each line and drops
			// blank ones.
			return parseHtml(responseBytes, contentType, referenceSource);
		}

		Document document = parse(responseBytes,
				parserFor(kind),
				referenceSource);
		return document.text().trim();
	}

	/**
	 * Kind comes only from the name, so "page.html" goes through the text parser with its markup
	 * kept. Runtime failures from loading or parsing become a format-unsupported error.
	 */
	static String read(Path referencePath, String referenceSource) throws AIEnrichmentException
	{
		DocumentKind kind = inferDocumentKind(referenceSource);
		try
		{
			Document document = FileSystemDocumentLoader.loadDocument(referencePath, parserFor(kind));
			return document.text().trim();
		}
		catch(RuntimeException e)
		{
			throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_REFERENCE_FORMAT_UNSUPPORTED", referenceSource);
		}
	}

	/**
	 * Classifies with no Content-Disposition and the requested name standing in for the final URL.
	 */
	static RemoteDocumentKind inferRemoteDocumentKind(String referenceSource, String contentType, byte[] responseBytes)
	{
		return classifyRemoteDocumentKind(referenceSource, referenceSource, contentType, null, responseBytes);
	}

	// Precedence: magic bytes, content type, Content-Disposition filename, requested name, final URL name
	private static RemoteDocumentKind classifyRemoteDocumentKind(String referenceSource,
			String downloadedReferenceSource,
			String contentType,
			String contentDisposition,
			byte[] responseBytes)
	{
		// A body starting with "%PDF-" is classified as PDF even when served as "text/html". A
		// body with no known signature, typed "application/octet-stream", with a URL ending ".md",
		// falls through to TEXT.
		String normalizedContentType = normalizeContentType(contentType);
		RemoteDocumentKind contentTypeKind = kindForContentType(normalizedContentType);
		RemoteDocumentKind magicKind = kindForMagicBytes(responseBytes);
		RemoteDocumentKind contentDispositionKind = kindForReferenceName(contentDispositionFilename(contentDisposition));
		if(magicKind != RemoteDocumentKind.UNSUPPORTED)
		{
			return magicKind;
		}
		if(contentTypeKind != RemoteDocumentKind.UNSUPPORTED)
		{
			return contentTypeKind;
		}
		if(contentDispositionKind != RemoteDocumentKind.UNSUPPORTED)
		{
			return contentDispositionKind;
		}
		RemoteDocumentKind referenceSourceKind = kindForReferenceName(referenceSource);
		if(referenceSourceKind != RemoteDocumentKind.UNSUPPORTED)
		{
			return referenceSourceKind;
		}
		// This may still return UNSUPPORTED, which read turns into an error.
		return kindForReferenceName(downloadedReferenceSource);
	}

	private static String parseHtml(byte[] responseBytes, String contentType, String referenceSource) throws AIEnrichmentException
	{
		org.jsoup.nodes.Document htmlDocument;
		try
		{
			// A null charset lets Jsoup detect the encoding from a byte-order mark or meta tag,
			// and otherwise use UTF-8.
			htmlDocument = Jsoup.parse(new ByteArrayInputStream(responseBytes), charsetName(contentType), referenceSource);
		}
		catch(IOException | RuntimeException e)
		{
			throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_REFERENCE_HTML_PARSE_ERROR", referenceSource);
		}

		// Whole subtrees are removed, so text in head, such as the title, and in page chrome is
		// excluded.
		htmlDocument.select("script, style, noscript, svg, template, head, header, footer, nav, aside").remove();

		String finalText = normalizeHtmlText(extractHtmlText(htmlDocument.body()));
		if(finalText.length() < MIN_HTML_CONTENT_LENGTH)
		{
			throw unsupportedHtml(referenceSource);
		}
		return finalText;
	}

	private static DocumentKind inferDocumentKind(String referenceSource)
	{
		// Only the lower-cased last path segment is tested, so "a/REPORT.PDF" counts as PDF.
		String name = referenceName(referenceSource);
		if(name.endsWith(".pdf"))
		{
			return DocumentKind.PDF;
		}
		if(isOfficeReference(referenceSource))
		{
			return DocumentKind.OFFICE;
		}
		return DocumentKind.TEXT;
	}

	/**
	 * Finds the charset parameter case-insensitively and unquotes it. "text/html;
	 * Charset=\"ISO-8859-1\"" gives "ISO-8859-1"; no parameter gives null.
	 */
	private static String charsetName(String contentType)
	{
		String value = contentType == null ? "" : contentType;
		for(String part : value.split(";"))
		{
			String parameter = part.trim();
			int separator = parameter.indexOf('=');
			if(separator > 0 && "charset".equalsIgnoreCase(parameter.substring(0, separator)))
			{
				return unquote(parameter.substring(separator + 1).trim());
			}
		}
		return null;
	}

	/**
	 * Splits on any line break, trims each line, collapses runs of spaces, tabs, vertical tabs,
	 * form feeds and carriage returns to one space, and drops empty lines. For example, "  a \t b
	 * \n\n\n c" becomes "a b\nc".
	 */
	private static String normalizeHtmlText(String text)
	{
		StringBuilder out = new StringBuilder();
		for(String rawLine : text.split("\\R"))
		{
			String line = rawLine.trim().replaceAll("[ \\t\\x0B\\f\\r]+", " ");
			if(!line.isEmpty())
			{
				if(!out.isEmpty())
				{
					out.append('\n');
				}
				out.append(line);
			}
		}
		return out.toString();
	}

	private static String extractHtmlText(Element body)
	{
		StringBuilder out = new StringBuilder();
		appendHtmlText(body, out);
		return out.toString();
	}

	/**
	 * Depth-first walk that appends raw text, whitespace included, for normalizeHtmlText to tidy
	 * later. Nodes that are neither text nor elements add only their children's text.
	 */
	private static void appendHtmlText(Node node, StringBuilder out)
	{
		if(node instanceof TextNode textNode)
		{
			out.append(textNode.getWholeText());
			return;
		}
		// Boundary elements get a break before and after their content, so "<p>a</p><p>b</p>"
		// yields "a\nb" rather than "ab".
		boolean textBoundary = node instanceof Element element && isTextBoundary(element);
		if(textBoundary)
		{
			appendLineBreak(out);
		}
		for(Node child : node.childNodes())
		{
			appendHtmlText(child, out);
		}
		if(textBoundary)
		{
			appendLineBreak(out);
		}
	}

	private static boolean isTextBoundary(Element element)
	{
		// br, td and th are named explicitly so line breaks and table cells separate their text.
		return element.isBlock()
				|| "br".equals(element.normalName())
				|| "td".equals(element.normalName())
				|| "th".equals(element.normalName());
	}

	private static void appendLineBreak(StringBuilder out)
	{
		// Never adds a leading break or two breaks in a row, so nested blocks do not pile up empty
		// lines.
		if(!out.isEmpty() && out.charAt(out.length() - 1) != '\n')
		{
			out.append('\n');
		}
	}

	private static Document parse(byte[] responseBytes, DocumentParser parser, String referenceSource) throws AIEnrichmentException
	{
		try
		{
			// Runtime failures, such as a corrupt PDF, are wrapped as format-unsupported.
			return parser.parse(new ByteArrayInputStream(responseBytes));
		}
		catch(RuntimeException e)
		{
			throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_REFERENCE_FORMAT_UNSUPPORTED", referenceSource);
		}
	}

	/**
	 * HTML and UNSUPPORTED never reach here from read, so the default effectively covers TEXT.
	 */
	private static DocumentParser parserFor(RemoteDocumentKind kind)
	{
		return switch(kind)
		{
			case PDF -> new ApachePdfBoxDocumentParser();
			case OFFICE -> new ApachePoiDocumentParser();
			default -> new TextDocumentParser();
		};
	}

	private static DocumentParser parserFor(DocumentKind kind)
	{
		// A fresh parser is created on each call, and the default covers TEXT.
		return switch(kind)
		{
			case PDF -> new ApachePdfBoxDocumentParser();
			case OFFICE -> new ApachePoiDocumentParser();
			default -> new TextDocumentParser();
		};
	}

	private static AIEnrichmentException unsupportedFormat(String referenceSource)
	{
		return AIEnrichmentException.message("AUTO_ANNOTATE_REFERENCE_FORMAT_UNSUPPORTED", referenceSource);
	}

	private static AIEnrichmentException unsupportedHtml(String referenceSource)
	{
		return AIEnrichmentException.message("AUTO_ANNOTATE_REFERENCE_HTML_UNSUPPORTED", referenceSource);
	}

	/**
	 * Callers pass the normalized type, so these checks are exact lower-case matches without
	 * parameters.
	 */
	private static boolean isPdfContentType(String contentType)
	{
		return "application/pdf".equals(contentType);
	}

	private static boolean isHtmlContentType(String contentType)
	{
		return "text/html".equals(contentType) || "application/xhtml+xml".equals(contentType);
	}

	private static boolean isOfficeContentType(String contentType)
	{
		return "application/msword".equals(contentType)
				|| "application/vnd.ms-excel".equals(contentType)
				|| "application/vnd.ms-powerpoint".equals(contentType)
				|| "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(contentType)
				|| "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(contentType)
				|| "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(contentType);
	}

	private static boolean isTextContentType(String contentType)
	{
		return "text/plain".equals(contentType)
				|| "text/markdown".equals(contentType)
				|| "text/csv".equals(contentType)
				|| "text/xml".equals(contentType)
				|| "application/json".equals(contentType)
				|| "application/xml".equals(contentType)
				|| "application/markdown".equals(contentType);
	}

	/**
	 * " Text/HTML; charset=UTF-8" becomes "text/html", and null becomes "".
	 */
	private static String normalizeContentType(String contentType)
	{
		String normalized = contentType == null ? "" : contentType.trim().toLowerCase(Locale.ROOT);
		int separator = normalized.indexOf(';');
		return separator >= 0 ? normalized.substring(0, separator).trim() : normalized;
	}

	private static boolean startsWithPdfHeader(byte[] content)
	{
		// Delegates to startsWithAscii, which holds the PDF signature bytes.
		return startsWithAscii(content);
	}

	// ZIP signature, used by the Office Open XML formats
	private static boolean startsWithOfficeOpenXmlHeader(byte[] content)
	{
		// Any ZIP body matches this check, so it is handed to the Office parser. Bodies shorter
		// than 4 bytes never match.
		return content.length >= 4
				&& content[0] == 'P'
				&& content[1] == 'K'
				&& content[2] == 0x03
				&& content[3] == 0x04;
	}

	// OLE compound file signature, used by the legacy Office formats
	private static boolean startsWithOfficeOleHeader(byte[] content)
	{
		return content.length >= 8
				&& (content[0] & 0xFF) == 0xD0
				&& (content[1] & 0xFF) == 0xCF
				&& content[2] == 0x11
				&& (content[3] & 0xFF) == 0xE0
				&& (content[4] & 0xFF) == 0xA1
				&& (content[5] & 0xFF) == 0xB1
				&& content[6] == 0x1A
				&& (content[7] & 0xFF) == 0xE1;
	}

	private static boolean startsWithAscii(byte[] content)
	{
		// Byte-by-byte prefix compare; content shorter than the header is false.
		byte[] header = "%PDF-".getBytes(StandardCharsets.US_ASCII);
		if(content.length < header.length)
		{
			return false;
		}
		for(int i = 0; i < header.length; i++)
		{
			if(content[i] != header[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Package-visible; matching is on the lower-cased last segment, so "INDEX.HTM?x=1" counts.
	 */
	static boolean isHtmlReference(String referenceSource)
	{
		String name = referenceName(referenceSource);
		return name.endsWith(".html") || name.endsWith(".htm");
	}

	private static boolean isOfficeReference(String referenceSource)
	{
		String name = referenceName(referenceSource);
		return name.endsWith(".doc")
				|| name.endsWith(".docx")
				|| name.endsWith(".xls")
				|| name.endsWith(".xlsx")
				|| name.endsWith(".ppt")
				|| name.endsWith(".pptx");
	}

	private static boolean isTextReference(String referenceSource)
	{
		String name = referenceName(referenceSource);
		// Extension list for TEXT; ".sql" and ".log" have no matching content-type check.
		return name.endsWith(".txt")
				|| name.endsWith(".md")
				|| name.endsWith(".markdown")
				|| name.endsWith(".csv")
				|| name.endsWith(".json")
				|| name.endsWith(".xml")
				|| name.endsWith(".sql")
				|| name.endsWith(".log");
	}

	private static RemoteDocumentKind kindForContentType(String contentType)
	{
		// Tested in the order HTML, PDF, Office, text; a single normalized type can match at most
		// one of them.
		if(isHtmlContentType(contentType))
		{
			return RemoteDocumentKind.HTML;
		}
		if(isPdfContentType(contentType))
		{
			return RemoteDocumentKind.PDF;
		}
		if(isOfficeContentType(contentType))
		{
			return RemoteDocumentKind.OFFICE;
		}
		if(isTextContentType(contentType))
		{
			return RemoteDocumentKind.TEXT;
		}
		return RemoteDocumentKind.UNSUPPORTED;
	}

	private static RemoteDocumentKind kindForMagicBytes(byte[] responseBytes)
	{
		// The PDF signature is tested before the two Office signatures.
		if(startsWithPdfHeader(responseBytes))
		{
			return RemoteDocumentKind.PDF;
		}
		if(startsWithOfficeOpenXmlHeader(responseBytes) || startsWithOfficeOleHeader(responseBytes))
		{
			return RemoteDocumentKind.OFFICE;
		}
		return RemoteDocumentKind.UNSUPPORTED;
	}

	private static RemoteDocumentKind kindForReferenceName(String referenceSource)
	{
		// HTML is tested first, but the extension sets do not overlap, so order does not change
		// the result.
		if(isHtmlReference(referenceSource))
		{
			return RemoteDocumentKind.HTML;
		}
		if(referenceName(referenceSource).endsWith(".pdf"))
		{
			return RemoteDocumentKind.PDF;
		}
		if(isOfficeReference(referenceSource))
		{
			return RemoteDocumentKind.OFFICE;
		}
		if(isTextReference(referenceSource))
		{
			return RemoteDocumentKind.TEXT;
		}
		return RemoteDocumentKind.UNSUPPORTED;
	}

	private static String contentDispositionFilename(String contentDisposition)
	{
		// 'attachment; filename="Report.pdf"' gives "Report.pdf". A missing header gives "", whose
		// kind is UNSUPPORTED. A "filename*" parameter has a different key and is not matched.
		String value = contentDisposition == null ? "" : contentDisposition.trim();
		for(String part : value.split(";"))
		{
			String parameter = part.trim();
			int separator = parameter.indexOf('=');
			if(separator > 0 && "filename".equalsIgnoreCase(parameter.substring(0, separator)))
			{
				return unquote(parameter.substring(separator + 1).trim());
			}
		}
		return "";
	}

	private static String unquote(String value)
	{
		// Strips one surrounding pair of double quotes. A lone quote, or text quoted on one side
		// only, is returned as is.
		if(value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
		{
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	// Lower-cased last path segment, without query string or fragment
	static String referenceName(String referenceSource)
	{
		String value = referenceSource == null ? "" : referenceSource.trim().toLowerCase(Locale.ROOT);
		int query = value.indexOf('?');
		if(query >= 0)
		{
			value = value.substring(0, query);
		}
		int fragment = value.indexOf('#');
		if(fragment >= 0)
		{
			value = value.substring(0, fragment);
		}
		int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
		return slash >= 0 ? value.substring(slash + 1) : value;
	}
}
