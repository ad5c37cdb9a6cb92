/*
 * Builds the prompt for automatic annotation by loading a Markdown template from the classpath and
 * filling four placeholders: the target names, the schema information, text drawn from reference
 * sources, and extra user guidance. Reference sources come as a comma-separated list. Each entry
 * is read as a local path or as a file, http or https URL, and its content is turned into text by
 * AutoAnnotateReferenceDocumentReader. Blank inputs become "[none]". An optional limit is checked
 * against the finished prompt, so it fails only after every source has been read.
 */
package oracle.dbtools.extension.aienrichment.helpers.autoannotate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import oracle.dbtools.extension.aienrichment.exceptions.AIEnrichmentException;

public final class AutoAnnotatePromptBuilder
{
	/**
	 * Timeouts for http and https sources: 10 seconds to connect and 30 seconds of waiting on each
	 * read. They apply to one source, not to the whole list.
	 */
	private static final int URL_CONNECT_TIMEOUT_MS = 10_000;
	private static final int URL_READ_TIMEOUT_MS = 30_000;

	/**
	 * Resolved through the class loader, so the path has no leading slash.
	 */
	private static final String PROMPT_RESOURCE =
			"oracle/dbtools/extension/aienrichment/prompts/auto_annotate_description.md";

	private AutoAnnotatePromptBuilder()
	{
	}

	/**
	 * Same as the six-argument form with no length limit.
	 */
	public static String buildPrompt(
			List<AnnotationTarget> targets,
			String schemaInformation,
			String prompt,
			String promptFile,
			String referenceSources) throws AIEnrichmentException
	{
		return buildPrompt(targets, schemaInformation, prompt, promptFile, referenceSources, null);
	}

	public static String buildPrompt(
			List<AnnotationTarget> targets,
			String schemaInformation,
			String prompt,
			String promptFile,
			String referenceSources,
			Integer limit) throws AIEnrichmentException
	{
		// The replacements run in sequence, each over the whole current string. A later
		// placeholder token that appears inside earlier inserted text is substituted as well. The
		// user guidance goes in last, so its text is never rewritten. Reference sources are all
		// read before the guidance file.
		String builtPrompt = loadTemplate()
				.replace("${target_annotations}", renderTargetAnnotations(targets))
				.replace("${schema_information}", valueIfExistsOrNone(schemaInformation))
				.replace("${reference_context}", valueIfExistsOrNone(readReferenceSources(referenceSources)))
				.replace("${user_guidance}", valueIfExistsOrNone(readAdditionalPrompts(prompt, promptFile)));
		// The limit counts Java chars of the fully substituted prompt, not template size or
		// tokens.
		validateLimit(builtPrompt, limit);
		return builtPrompt;
	}

	/**
	 * Decodes as UTF-8 and rejoins lines with "\n". A CRLF template therefore comes out with LF
	 * only, and a final newline is dropped.
	 */
	private static String loadTemplate() throws AIEnrichmentException
	{
		try(InputStream in = AutoAnnotatePromptBuilder.class.getClassLoader().getResourceAsStream(PROMPT_RESOURCE))
		{
			if(in == null)
			{
				throw AIEnrichmentException.message("PROMPT_RESOURCE_NOT_FOUND", PROMPT_RESOURCE);
			}
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
			{
				return reader.lines().collect(Collectors.joining("\n"));
			}
		}
		catch(Exception e)
		{
			// This also catches the not-found exception thrown above, so callers see it wrapped as
			// PROMPT_RESOURCE_LOAD_ERROR.
			throw AIEnrichmentException.wrap(e, "PROMPT_RESOURCE_LOAD_ERROR");
		}
	}

	/**
	 * For example, null, "" and "   " give "[none]", and " text " gives "text".
	 */
	private static String valueIfExistsOrNone(String value)
	{
		if(value == null || value.trim().isEmpty())
		{
			return "[none]";
		}
		return value.trim();
	}

	/**
	 * Returns "" when both inputs are blank, which the caller turns into "[none]". A prompt file
	 * holding only whitespace still adds its heading with an empty body.
	 */
	private static String readAdditionalPrompts(String prompt, String promptFile) throws AIEnrichmentException
	{
		StringBuilder additionalPrompt = new StringBuilder();
		String promptText = trim(prompt);
		if(!promptText.isEmpty())
		{
			additionalPrompt.append("Additional user guidance:\n").append(promptText);
		}
		String promptFileText = trim(promptFile);
		if(!promptFileText.isEmpty())
		{
			String content = readPromptFile(Paths.get(promptFileText)).trim();
			// Adds a blank line between the two sections only when the inline section is present.
			if(!additionalPrompt.isEmpty())
			{
				additionalPrompt.append("\n\n");
			}
			additionalPrompt.append("Additional user guidance from file:\n").append(content);
		}
		return additionalPrompt.toString();
	}

	private static String readPromptFile(Path promptFile) throws AIEnrichmentException
	{
		try
		{
			// Files.readString decodes UTF-8 and fails on malformed bytes; that failure is wrapped
			// with the path.
			return Files.readString(promptFile);
		}
		catch(Exception e)
		{
			throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_PROMPT_FILE_READ_ERROR", promptFile);
		}
	}

	private static String readReferenceSources(String referenceSources) throws AIEnrichmentException
	{
		String referenceSourcesText = trim(referenceSources);
		if(referenceSourcesText.isEmpty())
		{
			return "";
		}
		StringBuilder out = new StringBuilder();
		// Keep trailing empty entries so that a dangling comma is reported as an empty source
		for(String source : referenceSourcesText.split(",", -1))
		{
			String referenceSource = trim(source);
			if(referenceSource.isEmpty())
			{
				throw AIEnrichmentException.message("AUTO_ANNOTATE_REFERENCE_SOURCE_EMPTY");
			}
			String content = readReferenceSource(referenceSource);
			if(!out.isEmpty()) {
				out.append("\n\n");
			}
			out.append("Reference source: ").append(referenceSource).append('\n').append(content);
		}
		return out.toString();
	}

	/**
	 * Text that does not parse as a URI and has no "://", such as "my notes.md" with a space,
	 * comes back as null and is read as a local path.
	 */
	private static String readReferenceSource(String referenceSource) throws AIEnrichmentException
	{
		URI uri = toUri(referenceSource);
		// A value such as "docs/a.md" parses as a URI with no scheme and is read as a local path.
		// A one-letter scheme, as in "C:/docs/a.md", is a Windows drive letter and is also read as a local path.
		if(uri != null && uri.getScheme() != null && uri.getScheme().length() > 1)
		{
			// Only file, http and https get through readReferenceUrl; any other scheme of two or
			// more letters is rejected there.
			return readReferenceUrl(referenceSource, uri);
		}
		return readReferenceLocalFile(referenceSource);
	}

	private static String readReferenceLocalFile(String referenceSource) throws AIEnrichmentException
	{
		try
		{
			// Paths.get reports a malformed path with InvalidPathException, a RuntimeException,
			// which is wrapped here with the source text.
			return readReferenceFile(Paths.get(referenceSource), referenceSource);
		}
		catch(RuntimeException e)
		{
			throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_REFERENCE_FILE_READ_ERROR", referenceSource);
		}
	}

	/**
	 * parserName is the source text as the user wrote it, and its extension chooses the parser,
	 * not the resolved path.
	 */
	private static String readReferenceFile(Path referencePath, String parserName) throws AIEnrichmentException
	{
		// Checked first so a missing file gets its own not-found error instead of a generic read
		// error.
		if(!Files.exists(referencePath))
		{
			throw AIEnrichmentException.message("AUTO_ANNOTATE_REFERENCE_FILE_NOT_FOUND", referencePath.toString());
		}
		try
		{
			return AutoAnnotateReferenceDocumentReader.read(referencePath, parserName);
		}
		catch(AIEnrichmentException e)
		{
			// Rethrown unchanged so codes such as format-unsupported are not rewrapped as a read
			// error.
			throw e;
		}
		catch(Exception e)
		{
			throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_REFERENCE_FILE_READ_ERROR", referencePath.toString());
		}
	}

	private static String readReferenceUrl(String referenceSource, URI uri) throws AIEnrichmentException
	{
		String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
		if("file".equals(scheme))
		{
			try
			{
				// Paths.get(URI) throws IllegalArgumentException for a URI such as
				// "file:docs/a.md" that has no absolute path; that is wrapped below.
				return readReferenceFile(Paths.get(uri), referenceSource);
			}
			catch(AIEnrichmentException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_REFERENCE_FILE_READ_ERROR", referenceSource);
			}
		}
		if(!"http".equals(scheme) && !"https".equals(scheme))
		{
			throw AIEnrichmentException.message("AUTO_ANNOTATE_REFERENCE_URL_SCHEME_UNSUPPORTED", scheme);
		}
		try
		{
			URLConnection connection = uri.toURL().openConnection();
			connection.setConnectTimeout(URL_CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(URL_READ_TIMEOUT_MS);
			try(InputStream in = connection.getInputStream())
			{
				// connection.getURL() is evaluated after getInputStream, so it gives the URL after
				// any redirect the connection followed. The reader uses it as a last naming hint.
				// The whole body is loaded into memory because classification and parsing both
				// need the full byte array.
				return readRemoteReference(referenceSource,
						connection.getURL().toString(),
						connection.getContentType(),
						connection.getHeaderField("Content-Disposition"),
						in.readAllBytes());
			}
		}
		catch(IOException | RuntimeException e)
		{
			throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_REFERENCE_URL_READ_ERROR", referenceSource);
		}
	}

	/**
	 * A null result means "treat as a local path"; an exception means the text was meant as a URL.
	 */
	private static URI toUri(String referenceSource) throws AIEnrichmentException
	{
		try
		{
			return new URI(referenceSource);
		}
		catch(URISyntaxException e)
		{
			if(looksLikeUrl(referenceSource))
			{
				throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_REFERENCE_URL_READ_ERROR", referenceSource);
			}
			return null;
		}
	}

	private static boolean looksLikeUrl(String referenceSource)
	{
		int schemeSeparator = referenceSource.indexOf("://");
		return schemeSeparator > 0;
	}

	private static String readRemoteReference(String referenceSource,
			String downloadedReferenceSource,
			String contentType,
			String contentDisposition,
			byte[] responseBytes) throws AIEnrichmentException
	{
		return AutoAnnotateReferenceDocumentReader.read(referenceSource, downloadedReferenceSource, contentType, contentDisposition, responseBytes);
	}

	private static String trim(String value)
	{
		return value == null ? "" : value.trim();
	}

	/**
	 * Null means no limit. Zero or negative is rejected even for a short prompt. With a limit of
	 * 5000, a 5001-char prompt throws and a 5000-char one passes.
	 */
	private static void validateLimit(String prompt, Integer limit) throws AIEnrichmentException
	{
		if(limit == null)
		{
			return;
		}
		if(limit <= 0)
		{
			throw AIEnrichmentException.message("AUTO_ANNOTATE_LIMIT_MUST_BE_POSITIVE");
		}
		if(prompt.length() > limit)
		{
			throw AIEnrichmentException.message("AUTO_ANNOTATE_PROMPT_EXCEEDS_LIMIT", limit);
		}
	}

	/**
	 * Writes one "- name" line per target. A null or empty list gives "[none]", and the trailing
	 * newline is trimmed away.
	 */
	private static String renderTargetAnnotations(List<AnnotationTarget> targets)
	{
		StringBuilder out = new StringBuilder();
		if(targets != null)
		{
			for(AnnotationTarget target : targets)
			{
				out.append("- ").append(target.getName()).append('\n');
			}
		}
		return valueIfExistsOrNone(out.toString());
	}
}
