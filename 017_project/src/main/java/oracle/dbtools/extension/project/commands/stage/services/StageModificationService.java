/*
 * Turns one modified project object, given as a StageEntryDescriptor with master and branch file
 * content and optional SXML, into the changelog SQL to stage. processModify routes each entry:
 * table data rows go to a row-level DML diff, soft objects keep their branch source, entries with
 * SXML on either side go through processHardObject, and the rest go through processWithoutSxml.
 * Hard objects end up as a text-level ObjectDiff, a DBMS_METADATA alter built over a borrowed
 * connection, or a drop followed by the branch source. requiresSerializedProcessing repeats the
 * routing checks, so a caller can tell ahead of time which entries reach the connection-based path
 * when the borrower cannot clone connections.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Stream;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.generators.DropDdlGenerator;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ApexTypes;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.diff.ObjectDiff;
import oracle.dbtools.extension.project.diff.dml.DmlTableDiff;
import oracle.dbtools.extension.project.diff.dml.Table;
import oracle.dbtools.raptor.liquibase.util.DbmsMetaUtils;

public class StageModificationService {

    /**
     * Scheduler object types that use ObjectDiff even when DBMS_METADATA diffing is off; they are
     * matched against the upper-cased object type.
     */
    private static final List<String> SCHEDULER_TYPES = Arrays.asList("SCHEDULE", "PROGRAM", "JOB", "JOB_CLASS", "SCHEDULER_GROUP", "CHAIN");

    /**
     * Supplies the connection for DBMS_METADATA alter generation; whether it clones connections
     * decides the answer of requiresSerializedProcessing.
     */
    private final ConnectionBorrower connectionBorrower;
    /**
     * Read again on each materialized view dependent lookup to find files under src/database.
     */
    private final Supplier<Path> projectRootSupplier;

    public StageModificationService(ConnectionBorrower connectionBorrower,
                                    Supplier<Path> projectRootSupplier) {
        this.connectionBorrower = connectionBorrower;
        this.projectRootSupplier = projectRootSupplier;
    }

    /**
     * Checks run in the same order as the routing in processModify and processHardObject. The
     * method returns false for a null entry, TABLES_DML, soft objects other than TYPE_SPEC,
     * entries with no SXML on either side, TABLE when dbmsMetadataDiff is off, and the
     * drop-and-recreate types; any other entry returns true only when the borrower reports no
     * cloned connections.
     */
    public boolean requiresSerializedProcessing(StageEntryDescriptor entry, boolean dbmsMetadataDiff) {
        if (entry == null) {
            return false;
        }
        if ("TABLES_DML".equals(entry.objectType())) {
            return false;
        }
        if (entry.softObject() && !entry.objectType().equalsIgnoreCase("TYPE_SPEC")) {
            return false;
        }

        if ((entry.branchSxml() == null || entry.branchSxml().isEmpty())
                && (entry.masterSxml() == null || entry.masterSxml().isEmpty())) {
            return false;
        }

        if (!dbmsMetadataDiff && entry.objectType().equalsIgnoreCase("TABLE")) {
            return false;
        }

        if (entry.objectType().equalsIgnoreCase("MATERIALIZED_VIEW")
                || entry.objectType().equalsIgnoreCase("MATERIALIZED_VIEW_LOG")
                || entry.objectType().equalsIgnoreCase("INDEX")) {
            return false;
        }

        return !connectionBorrower.supportsClonedConnections();
    }

    /**
     * The entry must be non-null. The third argument of each result built here is true only when
     * its DDL begins with the drop from DropDdlGenerator.
     */
    public StageModificationResult processModify(StageEntryDescriptor entry, boolean dbmsMetadataDiff)
            throws ChangelogGenerationException, StageProcessException {
        final boolean isSoftObject = entry.softObject();
        if ("TABLES_DML".equals(entry.objectType())) {
            return processTableDml(entry);
        }
        // Soft objects other than TYPE_SPEC are staged as their full branch source, with no alter
        // computed.
        if (isSoftObject && !entry.objectType().equalsIgnoreCase("TYPE_SPEC")) {
            return new StageModificationResult(entry.branchFileContent(), false, false);
        }
        // SXML on just one side is enough to send the entry down the hard-object path.
        if (((entry.branchSxml() != null
                && !entry.branchSxml().isEmpty()) ||
                (entry.masterSxml() != null
                        && !entry.masterSxml().isEmpty()))) {
            return processHardObject(entry, dbmsMetadataDiff);
        }
        return processWithoutSxml(entry, dbmsMetadataDiff);
    }

    /**
     * Builds row-level DML between the master and branch data files as deletions, then insertions,
     * then updates, with a blank line between blocks. Only the insertions step can raise
     * SQLException, which is wrapped as StageProcessException.
     */
    private StageModificationResult processTableDml(StageEntryDescriptor entry) throws StageProcessException {
        String master = entry.masterFileContent();
        String branch = entry.branchFileContent();
        Table from = new Table(entry.schema(), master);
        Table to = new Table(entry.schema(), branch);
        String changelogDdl = DmlTableDiff.deletions(from, to);
        changelogDdl += "\n\n";
        try {
            changelogDdl += DmlTableDiff.insertions(from, to);
        } catch (SQLException e) {
            throw new StageProcessException(e);
        }
        changelogDdl += "\n\n";
        changelogDdl += DmlTableDiff.updates(from, to);
        return new StageModificationResult(changelogDdl, false, false);
    }

    /**
     * With dbmsMetadataDiff on, or for USER, TYPE_SPEC and scheduler types, the ObjectDiff alters
     * are used, and a blank diff gives null DDL with the second flag set. Otherwise REF_CONSTRAINT
     * becomes its drop plus branch source, and any other type becomes the branch source as is.
     */
    private StageModificationResult processWithoutSxml(StageEntryDescriptor entry, boolean dbmsMetadataDiff)
            throws StageProcessException {
        if (dbmsMetadataDiff || shouldUseObjectDiffWithoutDbmsMetadata(entry)) {
			String changelogDdl = computeObjectDiff(entry);
			if (changelogDdl != null && !changelogDdl.isBlank()) {
				return new StageModificationResult(changelogDdl, false, false);
			}
			return new StageModificationResult(null, true, false);
        }

        if (entry.objectType().equalsIgnoreCase("REF_CONSTRAINT")) {
            return new StageModificationResult(DropDdlGenerator.getDrop(entry) + entry.branchFileContent(),
                false,
                true);
        }
        return new StageModificationResult(entry.branchFileContent(), false, false);
    }

    private boolean shouldUseObjectDiffWithoutDbmsMetadata(StageEntryDescriptor entry) {
        return entry.objectType().equalsIgnoreCase("USER")
                || entry.objectType().equalsIgnoreCase("TYPE_SPEC")
                || SCHEDULER_TYPES.contains(entry.objectType().toUpperCase(Locale.ROOT));
    }

    /**
     * TABLE is checked first: when both the normalized SXML and the normalized source text match,
     * no DDL is produced. Without dbmsMetadataDiff a TABLE tries ObjectDiff, then the
     * DBMS_METADATA alter only when the sources differ just in LOB default clauses. With
     * dbmsMetadataDiff on, it falls through to the DBMS_METADATA alter below.
     */
    private StageModificationResult processHardObject(StageEntryDescriptor entry, boolean dbmsMetadataDiff)
            throws ChangelogGenerationException, StageProcessException {
        if (entry.objectType().equalsIgnoreCase("TABLE")) {
            String collateClause = resolveCollationClause();
            if (hasEquivalentSxmlForDbmsMetadataDiff(entry, collateClause) && hasEquivalentTableSource(entry)) {
                return new StageModificationResult(null, true, false, true);
            }
            if (!dbmsMetadataDiff) {
				String changelogDdl = computeObjectDiff(entry);
				if (changelogDdl != null && !changelogDdl.isBlank()) {
					return new StageModificationResult(changelogDdl, false, false);
				}
                if (shouldFallbackToDbmsMetadataTableDiff(entry)) {
                    return new StageModificationResult(generateDbmsMetadataModify(entry), false, false);
                }
                return new StageModificationResult(null, true, false);
            }
        }

        // Materialized views, their logs and indexes are not altered here; they are dropped and
        // recreated from the branch source.
        if (entry.objectType().equalsIgnoreCase("MATERIALIZED_VIEW")
                || entry.objectType().equalsIgnoreCase("MATERIALIZED_VIEW_LOG")
                || entry.objectType().equalsIgnoreCase("INDEX")) {
            return processDropAndRecreate(entry);
        }

        String alterDdl = generateDbmsMetadataModify(entry);
        // For snapshot-only candidates, a null, blank or "no changes" alter result is returned as
        // no DDL instead of being staged.
        if (entry.snapshotOnlyModifyCandidate() && isNoOpDbmsMetadataModify(alterDdl)) {
            return new StageModificationResult(null, true, false, true);
        }
        return new StageModificationResult(alterDdl, false, false);
    }

    /**
     * For a materialized view with dependents, each dependent name, grouped by owner and then by a
     * type key that is not read, adds the content of its index or grant files after the drop and
     * branch source. Each piece is wrapped in blank lines, so a dependent with no files still adds
     * four newlines.
     */
    private StageModificationResult processDropAndRecreate(StageEntryDescriptor entry) throws StageProcessException {
        if (entry.objectType().equalsIgnoreCase("MATERIALIZED_VIEW") && !entry.mvDependentObjects().isEmpty()) {
            StringBuilder dependentObjects = new StringBuilder();

            for (Map.Entry<String, Map<String, List<String>>> ownerEntry : entry.mvDependentObjects().entrySet()) {
                String owner = ownerEntry.getKey();
                Map<String, List<String>> typeMap = ownerEntry.getValue();

                for (Map.Entry<String, List<String>> typeEntry : typeMap.entrySet()) {
                    for (String objectName : typeEntry.getValue()) {
                        dependentObjects
                                .append("\n\n")
                                .append(getMvDependentObjects(
                                        entry.objectName().toLowerCase(),
                                        objectName.toLowerCase(),
                                        owner))
                                .append("\n\n");
                    }
                }
            }
            return new StageModificationResult(
                    DropDdlGenerator.getDrop(entry) + entry.branchFileContent() + dependentObjects, false, true);
        }
        return new StageModificationResult(DropDdlGenerator.getDrop(entry) + entry.branchFileContent(), false, true);
    }

    /**
     * Looks for a dependent's saved source under src/database/<owner>/. An index file wins and its
     * grants are then not read; otherwise grant files are used. A warning is emitted only when
     * something is found, and IOException is rethrown unchecked.
     */
    private String getMvDependentObjects(String baseObjectName, String objectName, String schema) {
        Path projectRoot = projectRootSupplier.get();
        Path srcIndex = projectRoot.resolve(
                Path.of("src", "database", schema.toLowerCase(), "indexes", objectName.toLowerCase() + ".sql"));

        Path srcGrant = projectRoot.resolve(
                Path.of("src", "database", schema.toLowerCase(), "object_grants"));

        try {
            if (srcIndex.toFile().exists()) {
                GeneralMessages.warnMessage(StageMessages.format("DROP_RECREATE_WARN", baseObjectName, objectName));
                return Files.readString(srcIndex);
            }

            String grantContent = readDependentGrant(srcGrant, objectName);
            if (grantContent.isEmpty()) {
                return "";
            }

            GeneralMessages.warnMessage(StageMessages.format("DROP_RECREATE_WARN", baseObjectName, objectName));
            return grantContent;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads <name>.sql from the grants folder. Failing that, it reads every regular file named
     * <name>.to_*.sql (matched case-insensitively), sorted by file name and joined with a blank
     * line. Example: for EMP_MV with no emp_mv.sql but with emp_mv.to_app.sql and
     * emp_mv.to_hr.sql, both contents are returned, app first. Returns empty when nothing matches
     * or the folder is absent.
     */
    private static String readDependentGrant(Path objectGrantsDir, String objectName) throws IOException {
		Path exactGrant = objectGrantsDir.resolve(objectName.toLowerCase() + ".sql");
		if (Files.exists(exactGrant)) {
			return Files.readString(exactGrant);
		}

		String normalizedName = objectName.toLowerCase(Locale.ROOT);
		String suffixedPrefix = normalizedName + ".to_";
		List<Path> suffixedGrants = new ArrayList<>();
		if (Files.isDirectory(objectGrantsDir)) {
			try (Stream<Path> childPaths = Files.list(objectGrantsDir)) {
				childPaths
					.filter(Files::isRegularFile)
					.filter(path -> {
						String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
						return fileName.startsWith(suffixedPrefix) && fileName.endsWith(".sql");
					})
					.sorted(Comparator.comparing(path -> path.getFileName().toString()))
					.forEachOrdered(suffixedGrants::add);
			}
		}

		if (suffixedGrants.isEmpty()) {
			return "";
		}

		StringJoiner combinedGrants = new StringJoiner(System.lineSeparator() + System.lineSeparator());
		for (Path suffixedGrant : suffixedGrants) {
			combinedGrants.add(Files.readString(suffixedGrant));
		}
		return combinedGrants.toString();
    }

    /**
     * Produces the ALTER DDL between the master and branch SXML through DBMS_METADATA on a
     * borrowed connection, which is closed on exit only when the borrower asked for that. Each
     * transform setting that is unset counts as false.
     */
    private String generateDbmsMetadataModify(StageEntryDescriptor entry) throws ChangelogGenerationException {
        try (BorrowedConnection borrowedConnection = connectionBorrower.borrowConnection()) {
            Connection conn = borrowedConnection.connection();
            String collateClause = resolveCollationClause();
            String normalizedMasterSxml = normalizeSxmlForDbmsMetadataDiff(entry.masterSxml(), collateClause);
            String normalizedBranchSxml = normalizeSxmlForDbmsMetadataDiff(entry.branchSxml(), collateClause);
            // Snapshot-only candidates whose normalized SXML already matches skip the database
            // call and return null.
            if (entry.snapshotOnlyModifyCandidate() && Objects.equals(normalizedMasterSxml, normalizedBranchSxml)) {
                return null;
            }

            String alterDdl;
            try {
                alterDdl = DbmsMetaUtils.getAlterDdlWithTransform(
                    conn,
                    normalizedMasterSxml,
                    normalizedBranchSxml,
                    entry.objectType().toUpperCase(),
                    entry.objectName().toUpperCase(),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.constraints")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.constraintsAsAlters")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.refConstraints")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.storage")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.segmentAttributes")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.tablespace")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema")),
                    entry.schema(),
                    collateClause);

                // Qualify unqualified DBMS_AQADM references with the SYS schema
                if (alterDdl != null && (entry.objectType().equalsIgnoreCase("AQ_QUEUE")
                        || entry.objectType().equalsIgnoreCase("AQ_QUEUE_TABLE"))) {
                    // The negative lookbehind leaves already qualified calls alone, so
                    // SYS.DBMS_AQADM never becomes SYS.SYS.DBMS_AQADM.
                    alterDdl = alterDdl.replaceAll("(?<!SYS\\.)\\bDBMS_AQADM\\b",
						"SYS.DBMS_AQADM");
                }
            }
            catch (Exception e) {
                // Any failure from the DDL call or the AQ rewrite becomes a
                // ChangelogGenerationException that carries the full stack trace text.
                GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
                throw new ChangelogGenerationException(Throwables.getStackTraceAsString(e));
            }

            // Output that contains an Oracle error code counts as failed generation: a warning is
            // issued, both SXML documents are dumped at debug level, and staging of this entry
            // aborts.
            if (alterDdl != null && alterDdl.contains("ORA-")) {
                GeneralMessages.warnMessage(StageMessages.format("CAN_NOT_GET_ALTER_DDL", entry.schema(), entry.objectName()));
                StageHelpers.debugMessageWithPrettySxmlFormat(entry.branchSxml(), entry.masterSxml(), alterDdl);
                throw new ChangelogGenerationException("Error");
            }

            if (alterDdl != null) {
                // With emitSchema on, the schema replaces %USER_NAME% and the quotes stay, so
                // "%USER_NAME%"."T" with schema HR becomes "HR"."T". Otherwise the placeholder,
                // its quotes and a following dot are removed, leaving "T".
                if (Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema"))) {
                    alterDdl = alterDdl.replaceAll("(\"?)%USER_NAME%(\"?)", "$1" + entry.schema() + "$2");
                }
                else {
                    alterDdl = alterDdl.replaceAll("(\"?%USER_NAME%\"?\\.?)", "");
                }
            }

            if (entry.objectType().equalsIgnoreCase("SEQUENCE") && alterDdl != null) {
                alterDdl = alterDdl.replaceAll("start with (\\d*)", "/* start with $1 */");
            }

            if (entry.objectType().equalsIgnoreCase("TABLE") && alterDdl != null) {
                // Removes LOB type keywords that stand between whitespace, e.g. "DOC" CLOB DEFAULT
                // NULL becomes "DOC"  DEFAULT NULL.
                alterDdl = alterDdl.replaceAll("(?i)(?<=\\s)(blob|clob|nclob|bfile)(?=\\s)", "");
            }

			// When there is no alter output, snapshot-only candidates return null, which
			// processHardObject reports as no DDL. Other entries get a warning and a SQL comment
			// that holds the same message.
			if (alterDdl == null) {
				if (entry.snapshotOnlyModifyCandidate()) {
					return null;
				}
				GeneralMessages.warnMessage(StageMessages.format("FALSE_GIT_POSITIVE", entry.diffEntry().getOldPath()));
				alterDdl = "/* \n"
						+ StageMessages.format("FALSE_GIT_POSITIVE", entry.diffEntry().getOldPath())
						+ "\n */";
			}
            return alterDdl;
        } catch (SQLException e) {
            throw new ChangelogGenerationException(e);
        }
    }

    /**
     * Unset means NEVER, which makes the SXML normalization strip USING_NLS_COMP collations.
     */
    private static String resolveCollationClause() {
        String collateClause = ProjectSettings.getSettingAsString("export.setTransform.collationClause");
        return collateClause == null ? "NEVER" : collateClause;
    }

    /**
     * Compares the two SXML documents after normalization; two nulls compare equal.
     */
    static boolean hasEquivalentSxmlForDbmsMetadataDiff(StageEntryDescriptor entry, String collateClause) {
        return Objects.equals(
                normalizeSxmlForDbmsMetadataDiff(entry.masterSxml(), collateClause),
                normalizeSxmlForDbmsMetadataDiff(entry.branchSxml(), collateClause));
    }

    static boolean hasEquivalentTableSource(StageEntryDescriptor entry) {
        return Objects.equals(
                normalizeTableSourceForSemanticCompare(entry.masterFileContent()),
                normalizeTableSourceForSemanticCompare(entry.branchFileContent()));
    }

    /**
     * True only when the branch has source text, the sources differ after whitespace and
     * signed-default normalization, and they match once LOB defaults of null, empty_clob() or
     * empty_blob() are removed.
     */
    static boolean shouldFallbackToDbmsMetadataTableDiff(StageEntryDescriptor entry) {
        if (entry == null || entry.branchFileContent() == null || entry.branchFileContent().isBlank()) {
            return false;
        }
        if (hasEquivalentTableSource(entry)) {
            return false;
        }
        return Objects.equals(
                normalizeTableSourceForLobDefaultFallback(entry.masterFileContent()),
                normalizeTableSourceForLobDefaultFallback(entry.branchFileContent()));
    }

    /**
     * Under NEVER collation, USING_NLS_COMP collate-name and default-collation elements are
     * removed. DEFAULT_PHYSICAL_PROPERTIES is renamed PHYSICAL_PROPERTIES, and spaces inside
     * numeric defaults are closed up, so <DEFAULT> - 1 </DEFAULT> becomes <DEFAULT>-1</DEFAULT>.
     * Null or blank input is returned unchanged.
     */
    static String normalizeSxmlForDbmsMetadataDiff(String sxml, String collateClause) {
        if (sxml == null || sxml.isBlank()) {
            return sxml;
        }
        String normalized = sxml;
        if ("NEVER".equalsIgnoreCase(collateClause)) {
            normalized = normalized.replaceAll("(?i)<COLLATE_NAME>\\s*USING_NLS_COMP\\s*</COLLATE_NAME>", "");
            normalized = normalized.replaceAll(
                    "(?i)<DEFAULT_COLLATION>\\s*USING_NLS_COMP\\s*</DEFAULT_COLLATION>",
                    "");
        }
        normalized = normalized.replace("DEFAULT_PHYSICAL_PROPERTIES", "PHYSICAL_PROPERTIES");
        normalized = normalized.replaceAll("(?i)(<DEFAULT>)\\s*([+-]?)\\s*(\\d+)\\s*(</DEFAULT>)", "$1$2$3$4");
        return normalized;
    }

    /**
     * Cuts the snapshot part with trimSnapshot and joins a sign to its number after default, so
     * "default -  5" becomes "default -5". It then folds every whitespace run into one space and
     * trims, so edits to layout alone compare equal.
     */
    static String normalizeTableSourceForSemanticCompare(String source) {
        if (source == null || source.isBlank()) {
            return source;
        }
        String normalized = StageHelpers.trimSnapshot(source);
        normalized = normalized.replaceAll("(?i)(\\bdefault\\s+[+-])\\s+(\\d+)", "$1$2");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    static String normalizeTableSourceForLobDefaultFallback(String source) {
        String normalized = normalizeTableSourceForSemanticCompare(source);
        if (normalized == null || normalized.isBlank()) {
            return normalized;
        }
        // Example: "doc clob default empty_clob()" becomes "doc clob"; case is ignored.
        return normalized
                .replaceAll(
                        "(?i)(\\b(?:blob|clob|nclob|bfile)\\b)\\s+default\\s+(?:null|empty_clob\\s*\\(\\s*\\)|empty_blob\\s*\\(\\s*\\))",
                        "$1");
    }

    /**
     * The (?s) flag lets the message match across line breaks; null or blank output also counts as
     * no change.
     */
    static boolean isNoOpDbmsMetadataModify(String alterDdl) {
        return alterDdl == null
                || alterDdl.isBlank()
                || alterDdl.matches("(?s).*Git has reported a difference in file.*but dbms_metadata has produced no changes.*");
    }

    /**
     * Runs ObjectDiff on the part of each file before the "-- sqlcl_snapshot" marker. A missing
     * marker or missing content makes substring or the diff throw. Any exception is logged at
     * debug level and gives an empty result, which callers treat as no diff.
     */
    private String computeObjectDiff(StageEntryDescriptor entry) {
        String result;
        try {
            result = ObjectDiff.instantiate(
                    entry.masterFileContent().substring(0, entry.masterFileContent().indexOf("-- sqlcl_snapshot")).trim(),
                    entry.branchFileContent().substring(0, entry.branchFileContent().indexOf("-- sqlcl_snapshot")).trim())
                .alters();
            // Schema substitution is skipped for APEX types and ORDS_SCHEMA.
            if (ProjectSettings.getSettingAsBoolean("stage.substituteSchemas")
                    && !ApexTypes.contains(entry.objectType().toUpperCase())
                    && !entry.objectType().equalsIgnoreCase("ORDS_SCHEMA")) {
                result = ProjectUtils.getSubstitutedSchema(result);
            }
        } catch (Exception e) {
            GeneralMessages.debugException(e);
            result = "";
        }
        return result;
    }

    /**
     * Source of connections for alter generation. An implementation that returns true from
     * supportsClonedConnections makes requiresSerializedProcessing return false.
     */
    public interface ConnectionBorrower {
        BorrowedConnection borrowConnection() throws ChangelogGenerationException;

        default boolean supportsClonedConnections() {
            return false;
        }
    }

    /**
     * Pairs a connection with its ownership: when closeOnExit is true, close() closes the
     * connection; when false, the connection is left open for its owner.
     */
    public static final class BorrowedConnection implements AutoCloseable {
        private final Connection connection;
        private final boolean closeOnExit;

        public BorrowedConnection(Connection connection, boolean closeOnExit) {
            this.connection = connection;
            this.closeOnExit = closeOnExit;
        }

        public Connection connection() {
            return connection;
        }

        @Override
        public void close() throws SQLException {
            if (closeOnExit && connection != null) {
                connection.close();
            }
        }
    }
}
