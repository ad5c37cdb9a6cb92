/*
 * Turns a parsed annotation statement into one database action. handleEvent installs the package
 * for the bare command. For any other annotation subcommand it reparses the text against the
 * grammar that createType builds, then checks for a connection and, except for install and status,
 * for an installed package. Only then does it call the matching API, Stats or core command. The
 * annotate, edit, delete and get commands also go through annotationType and
 * isValidAnnotationTarget, which normalise the target type and settle the object name for DATABASE
 * and SCHEMA targets. A SQLException raised during dispatch is rethrown unchecked.
 */
package oracle.dbtools.extension.aienrichment.command;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;
import oracle.dbtools.extension.aienrichment.api.API;
import oracle.dbtools.extension.aienrichment.api.stats.Stats;
import oracle.dbtools.extension.aienrichment.core.AIEnrichAnnotationsReportCommand;
import oracle.dbtools.extension.aienrichment.core.AIEnrichAutoAnnotateCommand;
import oracle.dbtools.extension.aienrichment.core.AIEnrichInstallCommand;
import oracle.dbtools.extension.aienrichment.core.AIEnrichStatusCommand;
import oracle.dbtools.extension.aienrichment.core.AIEnrichmentPackageChecker;
import oracle.dbtools.extension.aienrichment.util.AIEnrichmentConfig;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * Dispatches AI enrichment extension commands and enforces preconditions such as connection
 * availability and AI_ENRICHMENT package installation where required.
 */
public class AIEnrichCommand extends ParsedCommandListener implements IHelp {

    /**
     * Handles the parsed SQLcl command by routing it to the matching extension action.
     *
     * <p>Most commands require a live database connection. All commands other than install and
     * status also require that the {@code AI_ENRICHMENT} package is installed in the database
     * before any operation is performed.</p>
     *
     * @param conn          the appropriate {@link Connection} for executing the operation. Null if the command
     *                      does not require a connection.
     * @param ctx           the SQLcl runtime context
     * @param command       the original {@link ISQLCommand}
     * @param parsedCommand the parsed command of already-validated syntax
     * @return {@code false} if the statement is not an annotation subcommand, the install result
     * for the bare annotation command, and {@code true} otherwise
     */
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand command, ParsedCommand parsedCommand) {
        // Every later branch compares against this id, so it decides both the routing and the text
        // of the connection error message.
        Id lCommand = parsedCommand.getType().getId();
        // Called before any branch, so it runs for every statement that reaches this handler,
        // including ones that are then passed over with false.
        AIEnrichmentConfig.setupDebugVerbose(ctx, parsedCommand);

        // The bare annotation command installs the package
        if (lCommand == EnrichCommandsEnum.ANNOTATION) {
            ctx.write(AIEnrichmentExtensionMessages.format("COMMAND_INVOKEC", lCommand) + "\n");
            // The bare command is not reparsed and skips the connection and package checks below.
            // Its install result becomes the handler's return value.
            return AIEnrichInstallCommand.installPackage(conn, ctx);

        // If not directly invoking the annotation command check if the command is
        // an annotation subcommand. If it is not further processing is not necessary
        } else if (!command.getLoweredTrimmedNoWhitespaceSQL().startsWith("annotation")) {
            // Compares against the text with whitespace removed and lowercased. For example,
            // "Annotation  STATUS" becomes "annotationstatus" and continues, while any other
            // statement is left for other handlers.
            return false;
        }

        // At this point we surely have some annotation subcommand. Start by checking its syntax
        Parser parser = new Parser(createType(), ctx.getEnvironment());
        // Reparses the raw SQL with the full subcommand grammar. Each syntax message is written to
        // the context followed by an extra blank line.
        Optional<ParsedCommand> reparsedCommand = parser.parse(command.getSql(), msg -> ctx.writeln(msg + "\n"));
        try {
            // An empty result means the parser rejected the syntax and has already reported it.
            // Returning true marks the statement as handled so nothing else runs.
            if (reparsedCommand.isEmpty()) {
                return true;
            }
            // needsConnection always returns true, so every subcommand reaching this point stops
            // here with a message when conn is null.
            if (needsConnection() && conn == null) {
                ctx.writeln(AIEnrichmentExtensionMessages.format("COMMAND_REQUIRES_CONNECTION", lCommand));
                return true;
            }
            // The && short-circuits, so requireInstalled is never consulted for install or status.
            // Those two must work before the package exists. When the package is missing, the
            // statement is consumed without further output from this method.
            if (requiresInstalledPackage(lCommand) && !AIEnrichmentPackageChecker.requireInstalled(conn, ctx)) {
                return true;
            }


            if (lCommand.equals(EnrichCommandsEnum.ANNOTATION)) {
                ctx.write(AIEnrichmentExtensionMessages.format("COMMAND_INVOKED", lCommand) + "\n");
            } else if(lCommand.equals(EnrichCommandsEnum.INSTALL)) {
                AIEnrichInstallCommand.installPackage(conn, ctx);
            } else if(lCommand.equals(EnrichCommandsEnum.STATUS)) {
                AIEnrichStatusCommand.checkStatus(conn, ctx);
            } else if(lCommand.equals(EnrichCommandsEnum.LIST_TABLES)) {
                API.listTables(conn, ctx);
            } else if(lCommand.equals(EnrichCommandsEnum.STATS)) {
                Stats.getAllStats(conn, ctx);
            } else if(lCommand.equals(EnrichCommandsEnum.MOST_REFERENCED_TABLES)) {
                API.listTopTablesByInboundFKs(conn, ctx);
            } else if (lCommand.equals(EnrichCommandsEnum.AUTO_ANNOTATE)) {
                AIEnrichAutoAnnotateCommand.autoAnnotateDescriptions(conn, ctx, parsedCommand);
            } else if (lCommand.equals(EnrichCommandsEnum.REPORT)) {
                // OUTPUT is declared required for the report subcommand, so the parser has
                // rejected any report statement that lacks it.
                AIEnrichAnnotationsReportCommand.writeReport(conn, ctx, (String) parsedCommand.getOptionValue(EnrichOptionsEnum.OUTPUT));
            } else if(lCommand.equals(EnrichCommandsEnum.LIST_GROUPS)) {
                API.getGroups(conn, ctx, false, null);
            } else {
                // The four annotation commands skip this block and need target checks. Everything
                // else here is a group command, and this block always ends the method with true,
                // even for an id that matches none of the group branches.
                if (!isAnnotationCommand(lCommand)) {
                    if (lCommand.equals(EnrichCommandsEnum.ADD_GROUP)) {
                        // GROUP is declared required on both GROUP_O and EGROUP_O, so a group
                        // subcommand cannot reach this call without it.
                        API.createGroup(conn, ctx, (String) parsedCommand.getOptionValue(EnrichOptionsEnum.GROUP));
                    } else if (lCommand.equals(EnrichCommandsEnum.DELETE_GROUP)) {
                        API.dropGroup(conn, ctx, (String) parsedCommand.getOptionValue(EnrichOptionsEnum.GROUP));
                    } else if (lCommand.equals(EnrichCommandsEnum.ADD_TO_GROUP)) {
                        // The TYPE value is passed exactly as typed, unlike the annotation
                        // commands below, which trim and uppercase it first.
                        API.addToGroup(conn, ctx,  (String) parsedCommand.getOptionValue(EnrichOptionsEnum.GROUP),
                                (String) parsedCommand.getOptionValue(EnrichOptionsEnum.NAME),
                                (String) parsedCommand.getOptionValue(EnrichOptionsEnum.TYPE));
                    } else if (lCommand.equals(EnrichCommandsEnum.REMOVE_FROM_GROUP)) {
                        API.deleteFromGroup(conn, ctx,  (String) parsedCommand.getOptionValue(EnrichOptionsEnum.GROUP),
                                (String) parsedCommand.getOptionValue(EnrichOptionsEnum.NAME),
                                (String) parsedCommand.getOptionValue(EnrichOptionsEnum.TYPE));
                    }
                    return true;
                }

                // Every annotation subcommand declares TYPE_O, which is required, so a value is
                // present for annotationType to normalise.
                String name = annotationType(parsedCommand);
                String targetName = (String) parsedCommand.getOptionValue(EnrichOptionsEnum.NAME);
                // Rejections are reported to the user inside the check. Returning true consumes
                // the statement without touching the database.
                if (!isValidAnnotationTarget(ctx, name, targetName)) {
                    return true;
                }
                // Examples: type DATABASE always yields a null target; type SCHEMA with no name
                // becomes the connection's current schema; type TABLE keeps the given name.
                if ("DATABASE".equals(name)) {
                    targetName = null;
                } else if ("SCHEMA".equals(name) && isBlank(targetName)) {
                    // getSchema can throw SQLException, which the catch below turns into a
                    // RuntimeException.
                    targetName = conn.getSchema();
                }

                if (lCommand.equals(EnrichCommandsEnum.ANNOTATE)) {
                    API.setAnnotation(conn, ctx,
                            (String) parsedCommand.getOptionValue(EnrichOptionsEnum.LABEL),
                            (String) parsedCommand.getOptionValue(EnrichOptionsEnum.VALUE),
                            name, targetName);
                } else if (lCommand.equals(EnrichCommandsEnum.EDIT_ANNOTATION)) {
                    API.editAnnotation(conn, ctx,
                            (String) parsedCommand.getOptionValue(EnrichOptionsEnum.LABEL),
                            (String) parsedCommand.getOptionValue(EnrichOptionsEnum.VALUE),
                            name, targetName);
                } else if(lCommand.equals(EnrichCommandsEnum.DELETE_ANNOTATION)) {
                    // Delete takes no VALUE option in the grammar, so only the label and target
                    // are passed.
                    API.deleteAnnotation(conn, ctx,
                            (String) parsedCommand.getOptionValue(EnrichOptionsEnum.LABEL),
                            name, targetName);
                } else {
                    // Reached only for GET_ANNOTATION, since isAnnotationCommand admitted exactly
                    // four ids and the other three are handled above.
                    API.getAnnotation(conn, ctx,
                            (String) parsedCommand.getOptionValue(EnrichOptionsEnum.LABEL),
                            name, targetName);
                }
            }
        } catch (SQLException e) {
            // Any SQLException is wrapped unchecked so it propagates out of the handler instead of
            // returning a boolean.
            throw new RuntimeException(e);
        }

        // A handled subcommand returns true whatever the called action did, so the caller sees no
        // success or failure from here.
        return true;
    }

    private static boolean requiresInstalledPackage(Id lCommand) {
        // Only install and status may run without the package, because they create or inspect it.
        return !lCommand.equals(EnrichCommandsEnum.INSTALL)
                && !lCommand.equals(EnrichCommandsEnum.STATUS);
    }

    private static boolean isAnnotationCommand(Id lCommand) {
        // These four ids take the type, name and label path with target validation. Every other
        // dispatched id is treated as a group command.
        return lCommand.equals(EnrichCommandsEnum.ANNOTATE)
                || lCommand.equals(EnrichCommandsEnum.EDIT_ANNOTATION)
                || lCommand.equals(EnrichCommandsEnum.DELETE_ANNOTATION)
                || lCommand.equals(EnrichCommandsEnum.GET_ANNOTATION);
    }

    private static String annotationType(ParsedCommand parsedCommand) {
        // Trims and uppercases with Locale.ROOT, so casing does not depend on the default locale.
        // For example, " table " becomes "TABLE", which matches the literals compared below.
        return ((String) parsedCommand.getOptionValue(EnrichOptionsEnum.TYPE)).trim().toUpperCase(Locale.ROOT);
    }

    private static boolean isValidAnnotationTarget(ScriptRunnerContext ctx, String type, String targetName) {
        // A DATABASE target accepts no name. Blank or absent passes, while any non-blank name is
        // rejected with a message.
        if ("DATABASE".equals(type)) {
            if (!isBlank(targetName)) {
                ctx.writeln(AIEnrichmentExtensionMessages.getString("ANNOTATION_DATABASE_NAME_NOT_ALLOWED"));
                return false;
            }
            return true;
        }

        // Only SCHEMA may leave the name blank, because the caller fills in the current schema.
        // For example, type TABLE with a name of "  " fails here.
        if (!"SCHEMA".equals(type) && isBlank(targetName)) {
            ctx.writeln(AIEnrichmentExtensionMessages.format("ANNOTATION_NAME_REQUIRED", type));
            return false;
        }
        return true;
    }

    private static boolean isBlank(String value) {
        // Treats null, "" and whitespace-only strings alike, so "   " counts as blank.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Defines the annotation command and its subcommands
     *
     * @return the annotation command type
     */
    protected Type createType() {
        // Builds the grammar used for reparsing: each subcommand lists its abbreviations and
        // options, and all carry debug and verbose. Annotate uses the plain label option, while
        // edit, delete and get use the label option with existing-label completion. Add-group uses
        // the plain group option, while delete-group, add-to-group and remove-from-group use the
        // completing one. Only add-to-group and remove-from-group require a name.
        return Factory.type(EnrichCommandsEnum.ANNOTATION)
                .abbrevs(EnrichOptions.ANNOTATION_S)
                .base()
                    .add(Factory.type(EnrichCommandsEnum.INSTALL)
                        .abbrevs(EnrichOptions.INSTALL_S)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.STATUS)
                        .abbrevs(EnrichOptions.STATUS_S)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.ANNOTATE)
                        .with(EnrichOptions.TYPE_O)
                        .with(EnrichOptions.NAME_O)
                        .with(EnrichOptions.LABEL_O)
                        .with(EnrichOptions.VALUE_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.LIST_TABLES)
                        .abbrevs("lt")
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.LIST_GROUPS)
                        .abbrevs("lg")
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.AUTO_ANNOTATE)
                        .abbrevs(EnrichOptions.AUTO_ANNOTATE_S)
                        .with(EnrichOptions.PROMPT_O)
                        .with(EnrichOptions.PROMPT_FILE_O)
                        .with(EnrichOptions.REFERENCES_O)
                        .with(EnrichOptions.LIST_O)
                        .with(EnrichOptions.IGNORE_LIST_O)
                        .with(EnrichOptions.LIMIT_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.REPORT)
                        .abbrevs("report")
                        .with(EnrichOptions.OUTPUT_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.ADD_GROUP)
                        .abbrevs("ag")
                        .with(EnrichOptions.GROUP_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.EDIT_ANNOTATION)
                        .abbrevs("ea")
                        .with(EnrichOptions.TYPE_O)
                        .with(EnrichOptions.NAME_O)
                        .with(EnrichOptions.ELABEL_O)
                        .with(EnrichOptions.VALUE_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.DELETE_GROUP)
                        .abbrevs("dg")
                        .with(EnrichOptions.EGROUP_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.DELETE_ANNOTATION)
                        .abbrevs("da")
                        .with(EnrichOptions.TYPE_O)
                        .with(EnrichOptions.NAME_O)
                        .with(EnrichOptions.ELABEL_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.ADD_TO_GROUP)
                        .abbrevs("agto")
                        .with(EnrichOptions.EGROUP_O)
                        .with(EnrichOptions.TYPE_O)
                        .with(EnrichOptions.REQUIRED_NAME_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.REMOVE_FROM_GROUP)
                        .abbrevs("rfg")
                        .with(EnrichOptions.EGROUP_O)
                        .with(EnrichOptions.TYPE_O)
                        .with(EnrichOptions.REQUIRED_NAME_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.GET_ANNOTATION)
                        .abbrevs("ga")
                        .with(EnrichOptions.TYPE_O)
                        .with(EnrichOptions.NAME_O)
                        .with(EnrichOptions.ELABEL_O)
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.STATS)
                        .abbrevs("st")
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                        .build())
                    .add(Factory.type(EnrichCommandsEnum.MOST_REFERENCED_TABLES)
                        .abbrevs("mrt", "top")
                        .with(EnrichOptions.DEBUG_O)
                        .with(EnrichOptions.VERBOSE_O)
                    .build())
                .build();
    }

    /**
     * @return whether the extension requires a connection before being run
     */
    public boolean needsConnection() {
        // Fixed at true, so the connection check in handleEvent applies to every subcommand.
        return true;
    }


    public String getDescription() {
        // The description text is looked up from the extension's message bundle under EXT_DESC.
        return AIEnrichmentExtensionMessages.getString("EXT_DESC");
    }
}
