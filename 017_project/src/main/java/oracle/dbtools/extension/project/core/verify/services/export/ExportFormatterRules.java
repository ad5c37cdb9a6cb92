/*
 * Checks the project's SQL formatter settings file at .dbtools/project.sqlformat.xml under the
 * current working directory. The check confirms the file exists, parses it as XML, reads it into
 * an options map, and hands that map to the formatter for checking when export formatting is
 * enabled in project settings. The result goes into the shared message store through addMessage,
 * as INFO on success or as ERROR on each failure path, and the boolean returned matches that
 * level.
 */
package oracle.dbtools.extension.project.core.verify.services.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.app.Format;
import oracle.dbtools.app.Persist2XML;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.xml.sax.SAXException;

public class ExportFormatterRules implements VerifyServiceInterface {
	/**
	 * Returns a short name for this test service
	 * @return String short name for this test
	 */
	public String getName() {
		return "ExportFormatterRules";
	}
	/**
	 * Returns the group that this test belongs to
	 * @return String short name of group
	 */
	public String getGroup() {
		return "Export";
	}
	
	/**
	 * Basic implementation of VerifyServiceInterface
	 * 
	 * @param params, a param of the current context
	 * @return true if success no Errors detected, false otherwise
	 */
	@Override
	public boolean doTest(HashMap<String, Object> params) {
		// Collects the success texts so that a later assertion or unexpected failure is appended
		// after them, for example "parse ok\ninvalid key value ...".
		String message = "";
		Path sqlFormatFilePath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), ".dbtools/project.sqlformat.xml");
		File sqlFormatFile = new File(sqlFormatFilePath.toString());
		
		// A missing file ends the test before any parsing, with a single ERROR and false.
		if (!sqlFormatFile.exists()) {
			addMessage(MessageLevel.ERROR, VerifyMessages.getString("EXPORTFORMATTER_FILE_MISSING"));
			return false;
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false); 
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The parsed document is discarded, so this call only checks that the XML is well
			// formed; malformed input ends in the SAXException branch.
			builder.parse(sqlFormatFile);
			message = message + VerifyMessages.getString("EXPORTFORMATTER_PARSING_SUCCESS");
			
			Map<String, Object> options;
			// The file is read a second time, independently, to build the options map, and
			// try-with-resources closes the stream.
			try (FileInputStream fis = new FileInputStream(sqlFormatFile)) {
				options = Persist2XML.read(fis);
			}

			// When this setting is false, the options are read but not checked, and the same
			// success message is still added.
			if (ProjectSettings.getSettingAsBoolean("export.format.enable")) {
				Format format = new Format();
				format.verifyOptions(options, false );
			}
			message = message + "\n";
			message = message + VerifyMessages.getString("EXPORTFORMATTER_VALID_KEY_VALUE");
			addMessage(MessageLevel.INFO, message);
			
			return true;			
		} catch (SAXException e) {
			addMessage(MessageLevel.ERROR, VerifyMessages.format("EXPORTFORMATTER_PARSING_ERROR", e.getMessage()));
		} catch (IOException e) {
			addMessage(MessageLevel.ERROR, VerifyMessages.getString("EXPORTFORMATTER_FILE_UNREADABLE"));
		} catch (AssertionError e) {
			// AssertionError is an Error, not an Exception, so it needs its own catch; its text
			// goes on a new line after the parse-success message.
			message = message + "\n";
			message = message + VerifyMessages.format("EXPORTFORMATTER_INVALID_KEY_VALUE", "\n" + e.getMessage());
			addMessage(MessageLevel.ERROR, message);
		} catch (Exception e) {			
			message = message + "\n";
			message = message + VerifyMessages.format("EXPORTFORMATTER_UNEXPECTED_ERROR", e.getMessage());
			addMessage(MessageLevel.ERROR, message);
		}
		
		// Reached only through one of the catch blocks, so every failure path returns false.
		return false;
	}

}
