/*
 * Runs a parsed OBJECTSTORAGE command by branching on the parsed type's id. GET, PUT, LIST and
 * DELETE first need an OCI profile named by the oci.profile.name context property, which this file
 * only reads. They then hand a new ObjectStorageModel to a per-operation class and print any
 * ObjectStorageCommandException message. SET stores a namespace or bucket name as a context
 * property, and the model falls back to that property when an object command omits the option, so
 * SET must run before such commands. OBJECT, OBJECTSTORAGE and any other id print help text.
 */
package oracle.dbtools.net.commands.objectstorage;

import java.io.IOException;
import java.sql.Connection;

import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.core.oci.OCIProfiles;
import oracle.dbtools.net.commands.objectstorage.ObjectStorageOptions.Symbol;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class ObjectStorageCommand extends ParsedCommandListener {

	@Override
	protected Type createType() {
		// The id of this type, as found on each parsed command, is what handleEvent branches on.
		return ObjectStorageOptions.commandType();
	}

	@Override
	protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
			ParsedCommand parsedCommand) {
		// Ids are compared with == against the Symbol constants, so dispatch relies on the parsed
		// type carrying those same instances.
		Id commandId = parsedCommand.getType().getId();
		if (isObjectSubCommand(commandId)) {
			handleObjectSubcommand(ctx, parsedCommand, commandId);
		} else if (commandId == Symbol.SET) {
			handleSetCommand(ctx, parsedCommand);
		} else if (commandId == Symbol.OBJECT) {
			// When no help text is found, orElse writes an empty line rather than nothing.
			ctx.writeln(getHelp(ctx,
					helpPath(Symbol.OBJECTSTORAGE.getName(), Symbol.OBJECT.getName())).orElse(""));
		} else if (commandId == Symbol.OBJECTSTORAGE) {
			ctx.writeln(getHelp(ctx, helpPath(Symbol.OBJECTSTORAGE.getName())).orElse(""));
		} else {
			// Any other id gets the same top-level help as OBJECTSTORAGE.
			ctx.writeln(getHelp(ctx, helpPath(Symbol.OBJECTSTORAGE.getName())).orElse(""));
		}
		// Every branch returns true, including those that only printed an error.
		return true;
	}

	private void handleObjectSubcommand(ScriptRunnerContext ctx, ParsedCommand parsedCommand, Id subCommand) {
		
		OCIProfile profile = getProfile(ctx);
		// A null profile means either no profile name was set, which prints nothing, or a lookup
		// problem that getProfile has already printed; in both cases no operation runs.
		if (profile == null) {
			return;
		}
		// A new model is built for each invocation and bundles the context, parsed options and
		// profile for the operation class.
		ObjectStorageModel model = new ObjectStorageModel(ctx, parsedCommand, profile);
		if (subCommand == Symbol.GET) {
			objectGetCommand(model);
		} else if (subCommand == Symbol.PUT) {
			objectPutCommand(model);
		} else if (subCommand == Symbol.LIST) {
			objectListCommand(model);
		} else if (subCommand == Symbol.DELETE) {
			objectDeleteCommand(model);
		}
	}
	
	private void handleSetCommand(ScriptRunnerContext ctx, ParsedCommand parsedCommand) {
		String param = (String) parsedCommand.getParameterValue(Symbol.GLOBAL_OPTION);
		String value = (String) parsedCommand.getParameterValue(Symbol.VALUE);
		// A missing parameter or value prints the same message as an unknown parameter name.
		if (param == null || value == null) {
			ctx.writeln(ObjectStorageMessages.get(ObjectStorageMessages.ERR_SET_PARAMETER));
		} else if(Symbol.NAMESPACE.getName().equalsIgnoreCase(param)) {
			ctx.putProperty(ObjectStorageConstants.OCI_NAMESPACE, value);
		} else if(Symbol.BUCKET_NAME.getName().equalsIgnoreCase(param)) {
			ctx.putProperty(ObjectStorageConstants.OCI_BUCKET_NAME, value);
		} else {
			ctx.writeln(ObjectStorageMessages.get(ObjectStorageMessages.ERR_SET_PARAMETER));
		}
	}
	
	private void objectDeleteCommand(ObjectStorageModel model) {
		// The four wrappers report only ObjectStorageCommandException; unchecked exceptions from
		// an operation propagate to the caller.
		try {
			new ObjectDelete(model).execute();
		} catch (ObjectStorageCommandException oe) {
			model.context().writeln(oe.getLocalizedMessage());
		}
	}
	
	private void objectGetCommand(ObjectStorageModel model) {
		try {
			new ObjectGet(model).execute();
		} catch (ObjectStorageCommandException oe) {
			model.context().writeln(oe.getLocalizedMessage());
		}
	}
	
	private void objectListCommand(ObjectStorageModel model) {
		try {
			new ObjectList(model).execute();
		} catch (ObjectStorageCommandException oe) {
			model.context().writeln(oe.getLocalizedMessage());
		}
	}
	
	private void objectPutCommand(ObjectStorageModel model) {
		try {
			new ObjectPut(model).execute();
		} catch (ObjectStorageCommandException oe) {
			model.context().writeln(oe.getLocalizedMessage());
		}
	}

	private OCIProfile getProfile(ScriptRunnerContext ctx) {
		OCIProfiles profiles = null;
		try {
			OCIProfiles.Builder builder = OCIProfiles.builder();
			// The profiles are built before the name is checked, so an IOException from building
			// is printed even when no profile name is set.
			profiles = builder.build();
			String profileName = (String) ctx.getProperty(ObjectStorageConstants.OCI_PROFILE_NAME);
			OCIProfile profile = null;

			// With no profile name set, null is returned without a message, so object subcommands
			// produce no output.
			if (profileName == null) {
				return null;
			}
			profile = profiles.getProfile(profileName);
			if (profile == null) {
				ctx.writeln(ObjectStorageMessages.format(ObjectStorageMessages.ERR_PROFILE_NOT_EXIST, profileName));
				return null;
			}
			return profile;
		} catch (IOException e) {
			ctx.writeln(e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Only these four ids take the profile-and-model path in handleEvent.
	 */
	private boolean isObjectSubCommand(Id subCommand) {
		if (subCommand == Symbol.GET 
				|| subCommand == Symbol.PUT 
				|| subCommand == Symbol.LIST 
				|| subCommand == Symbol.DELETE) {
			return true;
		}
		return false;
	}

	/**
	 * Joins the names with "/", e.g. ("A", "B") gives "A/B" and ("A") gives "A"; a null base gives
	 * null.
	 */
	private String helpPath(String baseType, String... objTypes) {
		if (baseType != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(baseType);
			if (objTypes != null) {
				for (String objType : objTypes) {
					sb.append("/").append(objType);
				}
			}
			return sb.toString();
		}
		return null;
	}

	@Override
	public String getDescription() {
		return "The OBJECTSTORAGE command provides interaction with OCI Object Storage Services";
	}

}
