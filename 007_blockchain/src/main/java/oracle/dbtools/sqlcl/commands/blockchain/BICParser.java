/*
 * Turns the current command text into a ParsedCommand using the grammar for one of three command
 * families. It then dispatches on the parsed operation name to the certificate, immutable-table,
 * blockchain or DDL processor. Parse failures, unknown operations and SQL errors from the
 * processors are written to the script context as red BICException text rather than thrown, so
 * callers only see errors raised before parse is called.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;

public class BICParser {

	private final BICModel model;
	private final String parserType;
	/**
	 * Raw SQL of the current command, set in parse and echoed in invalid-option messages.
	 */
	String command;

	public BICParser(BICModel model, String parserType) {
		this.model = model;
		this.parserType = parserType;
	}

	public void parse() {
		try {
			Parser parser;
			// The grammar is picked ignoring case, but the switch below matches parserType
			// exactly, so callers must pass one of the commands' COMMAND strings; anything else
			// gets the blockchain grammar here and then the invalid-subcommand error.
			if (parserType.equalsIgnoreCase("Certificate"))
				parser = new Parser(BICOptions.certType, model.getContext().getEnvironment());
			else if (parserType.equalsIgnoreCase("Immutable_table"))
				parser = new Parser(BICOptions.immutableType, model.getContext().getEnvironment());
			else
				parser = new Parser(BICOptions.blockchainType, model.getContext().getEnvironment());

			// Collects the parser's error lines so they can become the BICException's messages.
			List<String> errorConsumer = new ArrayList<String>();
			command = model.getCommand().getSql();
			ParsedCommand parsedCommand;
			try {
				// An empty result and any exception from the parser both end in a BICException
				// carrying the collected lines.
				Optional<ParsedCommand> opt = parser.parse(command, errorConsumer::add);
				if (!opt.isPresent()) {
					throw new BICException(errorConsumer.toArray(new String[errorConsumer.size()]));
				} else
					parsedCommand = opt.get();
			}catch(Exception e) {
				throw new BICException(errorConsumer.toArray(new String[errorConsumer.size()]));
			}

			switch (parserType) {
			case "Certificate":
				switch (parsedCommand.getType().getName()) {
				case "ADD":
					CertificateProcessor.addCertificate(model, parsedCommand);
					break;
				case "ADD_COPY":
					CertificateProcessor.addCopyCertificate(model, parsedCommand);
					break;
				case "DROP":
					CertificateProcessor.dropCertificate(model, parsedCommand);
					break;
				case "LIST":
					CertificateProcessor.listCertificate(model);
					break;
				default:
					throw new BICException(
							String.format(Messages.getString("BICEXP.INVALID_OPTION"), parsedCommand.getType().getName(), command));
				}
				break;

			case "Immutable_table":
				switch (parsedCommand.getType().getName()) {
				// ADD_INTERVAL_PARTITIONING, DELETE_EXPIRED_ROWS and DESC are shared with the
				// blockchain family and go to the same processors.
				case "ADD_INTERVAL_PARTITIONING":
					ImmutableProcessor.addIntPartitioning(model, parsedCommand);
					break;
				case "DELETE_EXPIRED_ROWS":
	                ImmutableProcessor.delExpRows(model, parsedCommand);
	                break;
				case "DESC":
					DDLProcessor.descTable(model,parsedCommand);
					break;
				default:
					throw new BICException(String.format(Messages.getString("BICEXP.INVALID_OPTION"),parsedCommand.getType().getName(),command));
				}
				break;

			case "Blockchain_Table":
				switch (parsedCommand.getType().getName()) {
				case "ADD_INTERVAL_PARTITIONING":
					ImmutableProcessor.addIntPartitioning(model, parsedCommand);
					break;
				case "DESC":
					DDLProcessor.descTable(model, parsedCommand);
					break;
				case "COUNTERSIGN_ROW":
					BlockchainProcessor.countersignRow(model, parsedCommand);
					break;
				case "DELETE_EXPIRED_ROWS":
					ImmutableProcessor.delExpRows(model, parsedCommand);
					break;
				case "GET_BYTES_FOR_ROW_HASH":
					BlockchainProcessor.getBytForRowHash(model, parsedCommand);
					break;
				case "GET_BYTES_FOR_ROW_SIGNATURE":
					BlockchainProcessor.getBytForRowSig(model, parsedCommand);
					break;
				case "GET_DIGEST":
					BlockchainProcessor.getBloDigest(model, parsedCommand);
					break;
				case "GET_SIGNED_DIGEST":
					BlockchainProcessor.getSigBloDigest(model, parsedCommand);
					break;
				case "SIGN_ROW":
					BlockchainProcessor.signRow(model, parsedCommand);
					break;
				case "SIGN_ROW_WITH_COUNTERSIGNATURE":
					BlockchainProcessor.signRowWithCountersignature(model, parsedCommand);
					break;
				case "VERIFY_ROWS":
					BlockchainProcessor.verifyRows(model, parsedCommand);
					break;
				case "VERIFY_TABLE":
					BlockchainProcessor.verTabBlockchain(model, parsedCommand);
					break;
				case "VERIFY_USER_CHAINS":
					BlockchainProcessor.verifyUserChains(model, parsedCommand);
					break;
				default:
					throw new BICException(String.format(Messages.getString("BICEXP.INVALID_OPTION"),parsedCommand.getType().getName(),command));
				}
				break;
			default:
				// Reached only when parserType is not one of the three exact family names.
				throw new BICException(String.format(Messages.getString("BICEXP.INVALID_SUBCOMMAND"), parsedCommand.getType().getName(),command));
			}

		} catch (SQLException e) {
			// Wrapping the SQL error in a BICException gives it the same red Error formatting as
			// other failures.
			BICException temp = new BICException(String.format(e.getMessage()));
			model.getContext().write(temp.getMessage());
		} catch (BICException e) {
			// Errors are written here without being rethrown, so the calling command's catch block
			// never sees them.
			model.getContext().write(e.getMessage());
		}
	}
}
