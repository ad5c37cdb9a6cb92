/*
 * Deletes a stored document's embeddings from a vector table, matching them by the SHA-256 hash of
 * a local file's contents. It reads the file path and table options, checks that the file exists,
 * and hashes it. It then counts the table's rows with that hash and, only when the count is
 * positive, removes every embedding whose "file_hash" metadata equals the hash. Failures are
 * reported as messages instead of propagating to the caller.
 */
package oracle.dbtools.extension.model.commands.delete;

import com.google.common.base.Throwables;

import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.extension.model.core.config.ModelConfig;
import oracle.dbtools.extension.model.handler.ModelOptions;
import oracle.dbtools.extension.model.interfaces.ModelCommandInterface;
import oracle.dbtools.extension.model.messages.ModelMessages;
import oracle.dbtools.rag.core.EmbeddingStoreFactory;
import oracle.dbtools.rag.utils.ConnectionContextDataSource;
import oracle.dbtools.rag.utils.DocumentHashUtils;
import oracle.dbtools.rag.utils.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class DeleteCommand implements ModelCommandInterface {

    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        String path = (String) parsedCommand.getOptionValue(ModelOptions.Options.FILE_PATH);
        String targetTable = (String) parsedCommand.getOptionValue(ModelOptions.Options.TABLE);
        

    	// The verbose and debug settings are applied before any message is emitted, so the
    	// verboseMsg and debugMsg calls below follow the parsed flags.
    	ModelConfig.setDebugVerboseProperties(parsedCommand);
        
        try {
            Path filePath = Paths.get(path);
            // Directories and missing paths are rejected; the thrown exception lands in the
            // general catch below, which prints its message and logs the stack trace at debug
            // level.
            if (!Files.exists(filePath) || !Files.isRegularFile(filePath)) {
                throw new IllegalArgumentException(DeleteMessages.format("FILE_NOT_FOUND", path));
            }

            // Try to delete by file hash
            String fileHash = DocumentHashUtils.computeSha256(filePath);
            ModelMessages.verboseMsg(DeleteMessages.format("DELETION_ELIGIBILITY_CHECK", filePath, targetTable));

            // count number of rows with the given file hash     
            int eligibleRows = QueryUtils.getVectorCountByFileHash(conn, targetTable, fileHash);
            // When no rows carry this hash, the method returns before an embedding store is
            // created, so no removal is attempted.
            if(eligibleRows <= 0) {
                ModelMessages.errorMsg(DeleteMessages.format("NO_DOCUMENT_FOUND_FOR_TABLE", filePath, targetTable));
                return;
            }        

            ModelMessages.verboseMsg(DeleteMessages.format("DELETING_DOCUMENT", filePath, targetTable));
           
            // Removal goes through a store built from the script context's data source, not
            // through the conn used for the count above.
            var embeddingStore = EmbeddingStoreFactory.getExistingVecDbEmbeddingStore(
                targetTable,
                ConnectionContextDataSource.of(ctx));

            // Every embedding with this hash is removed, so repeated loads of identical content
            // are all deleted together.
            embeddingStore.removeAll(
                MetadataFilterBuilder.metadataKey("file_hash").isEqualTo(fileHash));
            
            
            // The reported row count is the one taken before deletion, not a figure returned by
            // removeAll.
            ModelMessages.successMsg(DeleteMessages.format("DOCUMENT_DELETED", filePath, targetTable, eligibleRows));


        } catch (SQLException e) {
            ModelMessages.errorMsg(e.getMessage());
        } catch (Exception e) {
            ModelMessages.errorMsg(e.getMessage());
            ModelMessages.debugMsg(Throwables.getStackTraceAsString(e));
        }
    }


}
