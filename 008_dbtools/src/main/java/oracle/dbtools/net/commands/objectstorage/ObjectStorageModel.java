/*
 * Per-invocation view over a parsed object command that resolves its options for the operation
 * classes. Bucket and namespace come from the command option or, when it is absent, from the
 * context property that SET stores. A file path is resolved against the script's working
 * directory. Typed accessors convert raw option values. The context and profile are held for the
 * operations to use.
 */
package oracle.dbtools.net.commands.objectstorage;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.net.commands.objectstorage.ObjectStorageOptions.Symbol;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ObjectStorageModel {
	private final ScriptRunnerContext ctx;
	private final ParsedCommand parsedCommand;
	private final OCIProfile profile;

	public ObjectStorageModel(ScriptRunnerContext ctx, ParsedCommand parsedCommand, OCIProfile profile) {
		super();
		this.ctx = ctx;
		this.parsedCommand = parsedCommand;
		this.profile = profile;
	}

	public String bucketName() {
		String bucketname = (String) parsedCommand.getOptionValue(ObjectStorageOptions.Symbol.BUCKET_NAME);
		// A command option wins over the context property; when both are absent null is returned
		// and any error is left to the caller.
		if (bucketname == null) {
			bucketname = (String) ctx.getProperty(ObjectStorageConstants.OCI_BUCKET_NAME);
		}
		return bucketname;
	}

	public ScriptRunnerContext context() {
		return ctx;
	}

	public Path filePath() {
		String file = (String) parsedCommand.getOptionValue(ObjectStorageOptions.Symbol.FILE);
		if (file != null) {
			Path filePath = Paths.get(file);
			// For example, "data.csv" with a working directory of /home/u becomes
			// /home/u/data.csv, while an absolute "/tmp/a" is returned unchanged.
			return (filePath.isAbsolute() ? filePath : Paths.get(FileUtils.getCWD(ctx), file).toAbsolutePath());
		}
		return null;
	}

	public String namespace() {
		String namespace = (String) parsedCommand.getOptionValue(ObjectStorageOptions.Symbol.NAMESPACE);
		if (namespace == null) {
			namespace = (String) ctx.getProperty(ObjectStorageConstants.OCI_NAMESPACE);
		}
		return namespace;
	}

	public String optionValue(Symbol parameter) {
		Object v = parsedCommand.getOptionValue(parameter);
		// An absent option stays null instead of becoming the text "null".
		return v != null ? String.valueOf(v) : null;
	}

	public Integer optionIntegerValue(Symbol parameter) {
		Object v = parsedCommand.getOptionValue(parameter);
		if (v == null) {
			return null;
		}
		// Other values are parsed from their text, e.g. "42" gives 42 but "4x" gives null, so a
		// malformed number looks the same as a missing one.
		if (v instanceof Integer) {
			return (Integer) v;
		}
		try {
			return Integer.valueOf(String.valueOf(v));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public boolean optionBooleanValue(Symbol parameter) {
		// OVERWRITE defaults to true when absent and every other flag defaults to false; a present
		// value must be a Boolean for the cast below.
		if (ObjectStorageOptions.Symbol.OVERWRITE == parameter) {
			if (parsedCommand.getOptionValue(parameter) == null) {
				return true;
			}
		} else {
			if (parsedCommand.getOptionValue(parameter) == null) {
				return false;
			}
		}
		return (Boolean) parsedCommand.getOptionValue(parameter);
	}

	public OCIProfile profile() {
		return profile;
	}

}
