/*
 * Builds a query over ALL_TAB_PRIVS (rows whose TYPE is not USER), narrows it with the export's
 * filters and dictionary-view translation, then turns each returned object privilege into either a
 * GRANT statement or, for ENQUEUE/DEQUEUE, a dbms_aqadm.grant_queue_privilege block. Statements
 * are formatted and grouped per target file, keyed by owning schema plus a name built from schema,
 * type, object and grantee; each group is a TreeSet, so it is sorted and free of duplicates. In
 * list-only mode rows are only counted and printed; otherwise each group is joined, passed through
 * DbmsMetadata.appendSxmlAndHash and saved as an OBJECT_GRANT.
 */
package oracle.dbtools.extension.project.commands.export;

import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.arbori.util.DbObjNames;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.Format;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.util.SpinningWheel;

/**
 * Exports object grants, one file per object and grantee.
 */
class ObjectGrantsExporter {
    /**
     * Type label used for report counts and returned as the prior type once any privilege row is
     * read.
     */
    private static final String GRANT = "GRANT";
    private final Export export;

    ObjectGrantsExporter(final Export export) {
        this.export = export;
    }

    /**
     * Returns GRANT if at least one row was read, otherwise priorType unchanged, including when
     * ALL_TAB_PRIVS is not applicable; emitSchema decides whether object names in the DDL are
     * schema-qualified.
     */
    String export(final ScriptExecutor sqlcl, String priorType, final boolean emitSchema) throws Exception {
        // Explicit columns let filters refer to them on the derived table; OWNER_TMP and
        // PRIV_SCHEMA both alias TABLE_SCHEMA, and EXPORT_TYPE tags rows with their source view.
        String query =
            // Object privileges visible through ALL_TAB_PRIVS
            "select * from (select GRANTOR, -- need explicit select terms for filter application \n" + //
            "       GRANTEE, \n" + //
            "       TABLE_SCHEMA  OWNER_TMP,   --<-- inconsistent dictionary views column name\n" + //
            "       TABLE_SCHEMA  PRIV_SCHEMA, \n" + //
            "       TABLE_NAME         ,       \n" + //
            "       PRIVILEGE          ,       \n" + //
            "       GRANTABLE          ,       \n" + //
            "       HIERARCHY          ,       \n" + //
            "       COMMON             ,       \n" + //
            "       TYPE               ,       \n" + //
            "       INHERITED                  \n" + //
            " , 'ALL_TAB_PRIVS' EXPORT_TYPE \n" + //
            "from   ALL_TAB_PRIVS where type != 'USER') ALL_TAB_PRIVS \n";

        // Filters are applied before view translation, and the renaming below inspects the
        // translated text, so this order is needed.
        query = Filters.apply(query, export.filters);
        query = export.dictViews.translate(query);

        // ALL_ view's TABLE_SCHEMA col -> DBA view's OWNER col
        if (query.contains("Dba_tab_privs")) {
            // Replaces every TABLE_SCHEMA occurrence, including the aliased ones, because the DBA
            // view calls that column OWNER.
            query = query.replaceAll("TABLE_SCHEMA", "OWNER");
        }

        // a work around to force output to use the OWNER column despite Oracle's inconsistent naming

        query = query.replace("OWNER_TMP", "OWNER");
        // Both casings of the alias end up as OWNER, so the "owner" column read in the loop exists
        // whichever view was queried.
        query = query.replace("owner_tmp", "OWNER");

        //
        // Grant files are saved under the object's schema and named
        // "object_grants_as_grantor.<schema>.<type>.<object>.to_<grantee>".
        //

        SpinningWheel.start(export.ctx);
        final long start = System.currentTimeMillis();

        // Returns before any query runs, though the spinning wheel has already been started.
        if (!export.isApplicable("ALL_TAB_PRIVS")) {
            return priorType;
        }

        GeneralMessages.debugMessage("/* Query ALL_TAB_PRIVS: */\n" + query);

        try (Statement stmt = export.conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            // Integer division, so anything under one second prints as 0s.
            GeneralMessages.debugMessage("Elapsed = " + (System.currentTimeMillis() - start) / 1000 + "s");

            // Sorted grant statements collected per target file ("<schema>.<filename>")
            Map<String, SortedSet<String>> file2ddl = new HashMap<>();

            // An interrupt from the executor cancels through export.cancelExport; with no executor
            // the check is skipped.
            while (rs.next()) {
                if (sqlcl != null && sqlcl.getInterrupted()) {
                    export.cancelExport();
                }

                // Each row is counted as GRANT in both list and save modes.
                export.report.incrTypeCnt(GRANT);
                priorType = GRANT;

                String grantee = rs.getString("grantee");
                String tableSchema = rs.getString("owner");

                // A missing owner aborts the whole grant export, not just this row.
                if (tableSchema == null) {
                    throw new Exception("table_schema == null");
                }

                String tableName = rs.getString("table_name");
                String grantable = rs.getString("grantable");
                String privilege = rs.getString("privilege");
                // The converted type name also decides whether objectGrantDdl inserts the
                // DIRECTORY keyword.
                String type = DbmsMetadata.toMetadataTypeName(rs.getString("type"));
                String ddl = objectGrantDdl(privilege, tableSchema, tableName, grantee, grantable, type, emitSchema);

                // A formatting failure only warns; the unformatted DDL is still stored.
                try {
                    long formatStart = System.currentTimeMillis();
                    ddl = Format.format(ddl);
                    export.report.formatTiming += System.currentTimeMillis() - formatStart;
                } catch (Exception e) {
                    Report.warning(export.ctx, "Failed formatting grants");
                }

                // Example: grantee HR, schema SCOTT, type TABLE, object EMP gives
                // "object_grants_as_grantor.SCOTT.TABLE.EMP.to_HR", stored under key
                // "SCOTT.object_grants_as_grantor.SCOTT.TABLE.EMP.to_HR", so every privilege HR
                // holds on EMP shares one file.
                String filename = grantsAsGrantorName(".to_" + grantee, tableSchema, type, tableName);
                SortedSet<String> tmp = file2ddl.get(tableSchema + "." + filename);

                if (tmp == null) {
                    tmp = new TreeSet<>();
                }

                tmp.add(ddl);
                file2ddl.put(tableSchema + "." + filename, tmp);

                // Listing happens per row, so a file holding three privileges is listed three
                // times.
                if (export.listOnly) {
                    DbObj objPrv = new DbObj(tableSchema, filename, "OBJECT_GRANT");
                    export.report.incrTypeCnt(objPrv);
                    Report.writeln(export.ctx, objPrv);
                }
            }

            // Files are written only after the result set has been read completely.
            if (!export.listOnly) {
                saveObjectGrants(file2ddl);
            }
        }

        return priorType;
    }

    /**
     * The grantee argument is appended as given, so callers pass it with the ".to_" prefix;
     * slashes in the object name become underscores.
     */
    static String grantsAsGrantorName(String grantee, String schema, String type, String objectName) {
        return "object_grants_as_grantor." + schema + "." + type + "." + objectName.replaceAll("/", "_") + grantee;
    }

    private void saveObjectGrants(final Map<String, SortedSet<String>> file2ddl) throws Exception {
        for (String key : file2ddl.keySet()) {
            // The key splits at its first dot: the schema before it, the file name after it.
            int pos = key.indexOf(".");
            String ddl = "";

            for (String tmp : file2ddl.get(key)) {
                // Statements are joined in TreeSet order, each followed by a blank line.
                ddl += tmp + "\n\n";
            }

            // On NoSuchAlgorithmException the error is reported and the plain joined DDL is saved.
            try {
                ddl = DbmsMetadata.appendSxmlAndHash(key.substring(0, pos), "OBJECT_GRANT", key.substring(pos + 1),
                    ddl, null);
            } catch (NoSuchAlgorithmException e) {
                Report.error(export.ctx, e.getMessage());
            }

            DbmsMetadata.saveDbObject(export, key.substring(0, pos), "OBJECT_GRANT", key.substring(pos + 1), ddl);
        }
    }

    private static String objectGrantDdl(final String privilege, final String tableSchema, final String tableName,
        final String grantee, final String grantable, final String type, final boolean emitSchema) {
        // ENQUEUE and DEQUEUE, in any case, are granted through the AQ admin package instead of a
        // GRANT statement.
        if (isQueuePrivilege(privilege)) {
            return queuePrivilegeGrantDdl(privilege, tableSchema, tableName, grantee, "YES".equals(grantable), emitSchema);
        }

        // Example: SELECT on SCOTT.EMP to HR, grantable YES, emitSchema true gives "grant SELECT
        // on SCOTT." plus the quoted EMP from DbObjNames.addDoubleQuote plus " to HR with grant
        // option;"; only DIRECTORY objects get a type keyword.
        return "grant " + privilege + " on " + (("DIRECTORY".equals(type)) ? type + " " : "")
            + (emitSchema ? tableSchema + "." : "") + DbObjNames.addDoubleQuote(tableName) + " to " + grantee
            + ("YES".equals(grantable) ? " with grant option" : "") + ";";
    }

    private static boolean isQueuePrivilege(final String privilege) {
        return "ENQUEUE".equalsIgnoreCase(privilege) || "DEQUEUE".equalsIgnoreCase(privilege);
    }

    private static String queuePrivilegeGrantDdl(final String privilege, final String tableSchema, final String tableName,
        final String grantee, final boolean grantable, final boolean emitSchema) {
        // Single quotes in the queue name and grantee are doubled so they stay valid inside the
        // PL/SQL string literals; grant_option becomes the boolean literal true or false, and the
        // trailing "/" line makes a script runner execute the block.
        String queueName = (emitSchema ? tableSchema + "." : "") + DbObjNames.addDoubleQuote(tableName);
        String queueNameLiteral = queueName.replace("'", "''");
        String granteeLiteral = grantee.replace("'", "''");

        return "begin\n" + "  dbms_aqadm.grant_queue_privilege(\n" + "    privilege    => '" + privilege + "',\n"
            + "    queue_name   => '" + queueNameLiteral + "',\n" + "    grantee      => '" + granteeLiteral + "',\n"
            + "    grant_option => " + grantable + ");\n" + "end;\n" + "/";
    }
}
