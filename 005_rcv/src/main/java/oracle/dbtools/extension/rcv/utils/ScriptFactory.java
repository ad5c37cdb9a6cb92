/*
 * Builds the SQL*Plus, RMAN and JDBC scripts the extension runs, either as files under a
 * caller-given scripts directory or as SQL text. Each file-writing method joins the directory with
 * the file name held by a Script constant, decides whether to write, writes fixed content, and
 * returns the path or an RMANScript wrapping it. Files checked through shouldCreateScript are
 * rewritten when missing or when their MD5 differs from the constant's stored value, so edited
 * copies are replaced; the archived log and spfile scripts are written only when absent, and the
 * register script when its text differs. The user-creation SQL is built as a list of lines that
 * ScriptType switches between SQL*Plus substitution variables and JDBC ? placeholders.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.extension.rcv.models.RMANScript;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * Factory class for generating SQL*Plus and RMAN scripts.
 */
public class ScriptFactory {
    /**
     * Pairs each script's file name with the MD5 checksum that shouldCreateScript compares the
     * file on disk against; for scripts checked that way, changing the generated content without
     * updating this value makes every call see a mismatch and rewrite the file.
     */
    public enum Script {
        ARCHIVED_REDO_LOG_BACKUP("backup_archived_redo_logs.rman", ""),
        CONTROLFILE_BACKUP("backup_controlfile.rman", "94a42fbc596cd02d5bfd6719d4a6b861"),
        CREATE_RTRT_USER("create_rtrt_user.sql", "44d02f32b14d056ea23c57380c07c3bc"),
        CREATE_SYSBACKUP("create_sysbackup_user.sql", "13cbe98d8d540df930d5968f508f9e68"),
        REGISTER_DATABASE("register_database.rman", "76ae5ca3511aeff791c858dbbbf459a6"),
        SPFILE_BACKUP("backup_spfile.rman", "4dc71ea1128608266cb0412b91fd5e91"),
        SHOW_ENCRYPTION("show_encryption.rman", "b26080a835790ed1d2974fa1a1703901");

        private String scriptName;
        private String md5sum;

        Script(String scriptName, String md5sum) {
            this.scriptName = scriptName;
            this.md5sum = md5sum;
        }
    }

    /**
     * Selects the parameter style of generated SQL: SQLPlus uses &&name substitution variables and
     * ends the block with / and exit, while JDBC uses ? bind placeholders and leaves those lines
     * out.
     */
    public enum ScriptType {
        SQLPlus,
        JDBC
    }
    /**
     * Checks whether the script passed in is missing or differs from its expected checksum
     * and should therefore be re-generated.
     */
    public static boolean shouldCreateScript(Script script, String scriptsDirectory) {
        boolean result = true;
        // With scriptsDirectory /opt/rcv and CONTROLFILE_BACKUP this gives
        // /opt/rcv/backup_controlfile.rman on a system whose separator is /.
        String scriptPath = String.join(File.separator, scriptsDirectory, script.scriptName);
        File scriptFile = new File(scriptPath);
        try {
            // The || short-circuits, so a missing file is never hashed; for an existing file the
            // result is false only when its MD5 equals the stored value.
            result = !scriptFile.exists() || !Utils.getMD5Sum(scriptPath).equals(script.md5sum);
        } catch (NoSuchAlgorithmException | IOException e) {
            // Default to true, re-generate file.
        }
        return result;
    }

    /**
     * Writes the content of the Clob passed in to a script file.
     */
    public static RMANScript generateScriptFromClob(String scriptPath, Clob content) throws IOException, SQLException {
        Utils.createParentDirectoryForFile(scriptPath);
        // The FileWriter truncates any existing file and writes with the platform default charset,
        // unlike the UTF-8 writers used elsewhere in this class.
        Reader reader = content.getCharacterStream();
        try (FileWriter writer = new FileWriter(scriptPath)) {
            char[] buffer = new char[8192]; // Read in chunks of 8192 characters
            int bytesRead;
            // read returns the number of chars put in the buffer, at most 8192, or -1 at end of
            // stream; only that count is written, so a short last chunk leaves no stale chars from
            // the previous read.
            while ((bytesRead = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, bytesRead);
            }
        }

        reader.close();
        return new RMANScript(scriptPath);
    }

    //================================================================================
    // RegisterDatabase Related Methods
    //================================================================================

    /**
     * Generates a "static" register database script.
     */
    public static RMANScript generateRegisterDatabaseScript(String scriptsDirectory) {
        // Delegates with no unique name and isStandby false, so the written text includes the
        // resync option line.
        return generateRegisterDatabaseScript(scriptsDirectory, null, false);
    }

    /**
     * Generates a "dynamic" register database script.
     */
    public static RMANScript generateRegisterDatabaseScript(String scriptsDirectory, String dbUniqueName, boolean isStandby) {
        String scriptPath = String.join(File.separator, scriptsDirectory, Script.REGISTER_DATABASE.scriptName);
        // A standby gets only the register command, otherwise the resync event is set first; the
        // file is compared against this exact text, trailing newline included.
        String scriptContent = isStandby
                ? "register database;\n"
                : "set event for resync_option to 2;\nregister database;\n";

        try {
            // Rewrites only when the file is missing or its whole content differs, so repeated
            // calls with the same isStandby leave the file untouched while switching isStandby
            // rewrites it; readString decodes as UTF-8, matching the write below.
            if (!Files.exists(Paths.get(scriptPath)) || !Files.readString(Paths.get(scriptPath)).equals(scriptContent)) {
                Utils.createParentDirectoryForFile(scriptPath);
                Files.writeString(Paths.get(scriptPath), scriptContent, java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // The method declares no checked exceptions, so read or write failures leave as the
            // unchecked exception Result.fileWriteException builds around the path and cause.
            throw Result.fileWriteException(scriptPath, e);
        }

        return new RMANScript(scriptPath);
    }
    //================================================================================
    // ArchiveRedoLogsBackup Related Methods
    //================================================================================

    public static RMANScript generateArchivedRedoLogsBackupScript(String scriptsDirectory) {
        String scriptPath = String.join(File.separator, scriptsDirectory, Script.ARCHIVED_REDO_LOG_BACKUP.scriptName);
        File script = new File(scriptPath);

        // Written only when the file is absent; an existing file is kept whatever its content,
        // with no checksum check.
        if (!script.exists()) {
            try (FileWriter fWriter = new FileWriter(scriptPath)) {
                fWriter.write("RUN {\n");
                // String.format inserts the literal texts &1, &2 and &3, so the line reads
                // SBT_LIBRARY=&1 ... location=file:&2 credential_alias=&3 and the three values are
                // supplied when the script is run.
                fWriter.write(String.format("ALLOCATE CHANNEL 'T0' DEVICE TYPE 'SBT_TAPE' PARMS \"SBT_LIBRARY=%s, ENV=(RA_WALLET='location=file:%s credential_alias=%s',RA_FORMAT=TRUE)\";\n", "&1", "&2", "&3"));
                // NOT BACKED UP limits the backup to archived logs without an existing backup, and
                // FILESPERSET 1 puts each log in its own backup set.
                fWriter.write("BACKUP AS BACKUPSET ARCHIVELOG ALL NOT BACKED UP  FILESPERSET 1;\n");
                fWriter.write("}\n");
            } catch (IOException e) {
                throw Result.fileWriteException(scriptPath, e);
            }
        }
        return new RMANScript(scriptPath);
    }

    //================================================================================
    // Controlfile Backup Related Methods
    //================================================================================

    public static RMANScript generateControlFileBackupScript(String scriptsDirectory) {
        String scriptPath = String.join(File.separator, scriptsDirectory, Script.CONTROLFILE_BACKUP.scriptName);

        // Checksum-checked, so a hand-edited or older file is overwritten with the content below.
        if (shouldCreateScript(Script.CONTROLFILE_BACKUP, scriptsDirectory)) {
            Utils.createParentDirectoryForFile(scriptPath);
            try (FileWriter fWriter = new FileWriter(scriptPath)) {
                fWriter.write("SET EVENT FOR RESYNC_OPTION TO 2;\n");
                fWriter.write("SET ENCRYPTION ON;\n");
                fWriter.write("RUN {\n");
                // Same channel line as the other backup scripts, with &1 to &3 left for
                // substitution at run time.
                fWriter.write(String.format("ALLOCATE CHANNEL 'T0' DEVICE TYPE 'SBT_TAPE' PARMS \"SBT_LIBRARY=%s, ENV=(RA_WALLET='location=file:%s credential_alias=%s',RA_FORMAT=TRUE)\";\n", "&1", "&2", "&3"));
                fWriter.write("BACKUP CURRENT CONTROLFILE;\n");
                fWriter.write("}\n");
            } catch (IOException e) {
                throw Result.fileWriteException(scriptPath, e);
            }
        }

        return new RMANScript(scriptPath);
    }

    //================================================================================
    // Spfile Backup Related Methods
    //================================================================================

    public static RMANScript generateSpfileBackupScript(String scriptsDirectory) {
        String scriptPath = String.join(File.separator, scriptsDirectory, Script.SPFILE_BACKUP.scriptName);
        File script = new File(scriptPath);

        // As with the archived log script, written only when absent and never compared with its
        // checksum.
        if (!script.exists()) {
            try (FileWriter fWriter = new FileWriter(scriptPath)) {
                fWriter.write("RUN {\n");
                fWriter.write(String.format("ALLOCATE CHANNEL 'T0' DEVICE TYPE 'SBT_TAPE' PARMS \"SBT_LIBRARY=%s, ENV=(RA_WALLET='location=file:%s credential_alias=%s',RA_FORMAT=TRUE)\";\n", "&1", "&2", "&3"));
                fWriter.write("BACKUP SPFILE;\n");
                fWriter.write("}\n");
            } catch (IOException e) {
                throw Result.fileWriteException(scriptPath, e);
            }
        }

        return new RMANScript(scriptPath);
    }

    //================================================================================
    // Show Encryption Related Methods
    //================================================================================

    /**
     * Creates an RMAN Script on disk that will show encryption config for the database.
     */
    public static RMANScript generateShowEncryptionRMANScript(String scriptsDirectory) {
        String scriptPath = String.join(File.separator, scriptsDirectory, Script.SHOW_ENCRYPTION.scriptName);

        // Rewritten when missing or when its checksum differs from the stored value.
        if (shouldCreateScript(Script.SHOW_ENCRYPTION, scriptsDirectory)) {
            Utils.createParentDirectoryForFile(scriptPath);
            try (FileWriter fWriter = new FileWriter(scriptPath)) {
                fWriter.write("RUN {\n");
                fWriter.write("show encryption for database;\n");
                fWriter.write("}\n");
            } catch (IOException e) {
                throw Result.fileWriteException(scriptPath, e);
            }
        }


        return new RMANScript(scriptPath);
    }


    //================================================================================
    // Sysbackup User Related Methods
    //================================================================================

    /**
     * Creates and writes the create_sysbackup_user.sql script to disk.
     */
    public static String generateCreateSysbackupScript(String scriptsDirectory) {
        // The path is returned whether or not the file was rewritten, so callers get the location
        // to run on every non-throwing call.
        String scriptPath = String.join(File.separator, scriptsDirectory, Script.CREATE_SYSBACKUP.scriptName);

        if (shouldCreateScript(Script.CREATE_SYSBACKUP, scriptsDirectory)) {
            Utils.createParentDirectoryForFile(scriptPath);

            // Builds the SQL*Plus form, with &&db_unique_name, &&username and &&password prompts
            // and the closing / and exit lines.
            List<String> lines = ScriptFactory.generateCreateSysbackupSQL(ScriptType.SQLPlus);

            // newLine writes the platform line separator after each line, so the file's bytes, and
            // so its MD5, follow that separator.
            try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(scriptPath), StandardCharsets.UTF_8)) {
                for (String line : lines) {
                    writer.write(line);
                    writer.newLine();
                }
            } catch (IOException e) {
                throw Result.fileWriteException(scriptPath, e);
            }
        }
        return scriptPath;
    }

    /**
     * Creates a string of the SQL script required
     */
    public static String generateCreateSysbackupSQL() {
        // The JDBC form carries five ? placeholders, in order: db unique name, username twice,
        // then password twice; a caller must bind all five in that order.
        List<String> lines = ScriptFactory.generateCreateSysbackupSQL(ScriptType.JDBC);
        return String.join("\n",lines);
    }

    /**
     * Both forms share every line except the parameter lines and the tail: JDBC adds a log switch
     * before the handler, SQLPlus adds / and exit after END.
     */
    private static List<String> generateCreateSysbackupSQL(ScriptType scriptType) {
        List<String> lines = new ArrayList<>();
        lines.add("DECLARE");
        lines.add("v_db_unique_name    VARCHAR(30);");
        lines.add("v_username          VARCHAR(128);");
        lines.add("v_user_exists       NUMBER := 0;");
        lines.add("v_is_multitenant    VARCHAR2(3) := 'NO';");
        lines.add("BEGIN\n");

        // The block raises ORA-20001 when the connected database is not the one named; both sides
        // are upper-cased, so db orcl and argument ORCL match.
        lines.add("SELECT UPPER(db_unique_name) INTO v_db_unique_name FROM v$database;");

        if (scriptType == ScriptType.SQLPlus) {
            // && defines the variable on first use, so SQL*Plus prompts for it once and reuses the
            // value wherever it appears again.
            lines.add("IF v_db_unique_name != UPPER('&&db_unique_name')");
        } else {
            lines.add("IF v_db_unique_name != UPPER(?)");
        }

        lines.add("THEN");
        lines.add("     RAISE_APPLICATION_ERROR(-20001, 'DB_UNIQUE_NAME does not match');");
        lines.add("END IF;");

        // Any row in V$PDBS counts as multitenant: zero rows gives NO, one or more gives YES.
        lines.add("SELECT DECODE(COUNT(*), 0, 'NO', 'YES') INTO v_is_multitenant FROM V$PDBS;");


        if (scriptType == ScriptType.SQLPlus) {
            // In a multitenant database the c## prefix is added, so username backup becomes
            // c##backup, and ALL_USERS is then searched for C##BACKUP after UPPER.
            lines.add("IF v_is_multitenant = 'YES' THEN v_username := 'c##' || '&&username';");
            lines.add("ELSE v_username := '&&username';");
        } else {
            lines.add("IF v_is_multitenant = 'YES' THEN v_username := 'c##' || ?;");
            lines.add("ELSE v_username := ?;");
        }

        lines.add("END IF;");
        lines.add("SELECT COUNT(*) INTO v_user_exists FROM ALL_USERS WHERE USERNAME = UPPER(v_username);");
        // An existing user only has its password reset, otherwise it is created, so the block can
        // be run again for the same user.
        lines.add("IF v_user_exists > 0 THEN");

        if (scriptType == ScriptType.SQLPlus) {
            // SIMPLE_SQL_NAME rejects a username that is not a valid simple SQL identifier before
            // it is concatenated, and ENQUOTE_NAME with FALSE wraps the password in double quotes
            // without upper-casing it.
            lines.add("\tEXECUTE IMMEDIATE 'ALTER USER ' || DBMS_ASSERT.SIMPLE_SQL_NAME(v_username) || ' IDENTIFIED BY ' || DBMS_ASSERT.ENQUOTE_NAME('&&password', FALSE);");
            lines.add("ELSE");
            lines.add("EXECUTE IMMEDIATE 'CREATE USER ' || DBMS_ASSERT.SIMPLE_SQL_NAME(v_username) || ' IDENTIFIED BY ' || DBMS_ASSERT.ENQUOTE_NAME('&&password', FALSE);");
        } else {
            lines.add("\tEXECUTE IMMEDIATE 'ALTER USER ' || DBMS_ASSERT.SIMPLE_SQL_NAME(v_username) || ' IDENTIFIED BY ' || DBMS_ASSERT.ENQUOTE_NAME(?, FALSE);");
            lines.add("ELSE");
            lines.add("EXECUTE IMMEDIATE 'CREATE USER ' || DBMS_ASSERT.SIMPLE_SQL_NAME(v_username) || ' IDENTIFIED BY ' || DBMS_ASSERT.ENQUOTE_NAME(?, FALSE);");
        }

        lines.add("END IF;");
        // Grants run after both branches, so an existing user receives them again.
        lines.add("EXECUTE IMMEDIATE 'GRANT SYSBACKUP TO ' || DBMS_ASSERT.SIMPLE_SQL_NAME(v_username);");
        lines.add("EXECUTE IMMEDIATE 'GRANT CONNECT TO ' || DBMS_ASSERT.SIMPLE_SQL_NAME(v_username);");

        if (scriptType == ScriptType.JDBC) {
            // Only the JDBC form forces a log switch here.
            lines.add("EXECUTE IMMEDIATE 'ALTER SYSTEM ARCHIVE LOG CURRENT';");
        }

        // The handler prints the message and re-raises, so the caller still sees the original
        // failure.
        lines.add("EXCEPTION WHEN OTHERS");
        lines.add("          THEN");
        lines.add("          DBMS_OUTPUT.PUT_LINE('An error occurred: ' || SQLERRM);");
        lines.add("          RAISE;");
        lines.add("END;");

        if (scriptType == ScriptType.SQLPlus) {
            // / makes SQL*Plus run the PL/SQL block, and exit ends the session so the sqlplus
            // process returns.
            lines.add("/");
            lines.add("exit;");
        }

        return lines;
    }

    //================================================================================
    // RTRT User Related Methods
    //================================================================================

    /**
     * Creates and writes the create_rtrt_user.sql script to disk.
     */
    public static String generateCreateRTRTUserScript(String scriptsDirectory) {
        String scriptPath = String.join(File.separator, scriptsDirectory, Script.CREATE_RTRT_USER.scriptName);

        // Same pattern as the sysbackup file: rewritten when missing or its checksum differs, and
        // the path returned either way.
        if (shouldCreateScript(Script.CREATE_RTRT_USER, scriptsDirectory)) {
            Utils.createParentDirectoryForFile(scriptPath);
            List<String> lines = ScriptFactory.generateCreateRTRTUserSQLLines(ScriptType.SQLPlus);

            try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(scriptPath), StandardCharsets.UTF_8)) {
                for (String line : lines) {
                    writer.write(line);
                    writer.newLine();
                }
            } catch (IOException e) {
                throw Result.fileWriteException(scriptPath, e);
            }
        }

        return scriptPath;
    }


    /**
     * Generate SQL script for creating an RTRT user in the database.
     */
    public static String generateCreateRTRTUserSQL() {
        // The JDBC form has two ? placeholders, bound as username then password.
        return ScriptFactory.generateCreateRTRTUserSQL(ScriptType.JDBC);
    }

    /**
     * Generate SQL script for creating an RTRT user in the database depending on the script type.
     */
    public static String generateCreateRTRTUserSQL(ScriptType scriptType) {
        // Passing SQLPlus yields the file's lines joined with \n, including / and exit.
        List<String> lines = ScriptFactory.generateCreateRTRTUserSQLLines(scriptType);
        return String.join("\n",lines);
    }

    /**
     * Generates the lines of the RTRT user SQL script.
     */
    private static List<String> generateCreateRTRTUserSQLLines(ScriptType scriptType) {
        List<String> lines = new ArrayList<>();
        lines.add("DECLARE");
        if (scriptType == ScriptType.SQLPlus) {
            // Unlike the sysbackup script, the username gets no c## prefix and no upper-casing; it
            // is used exactly as given.
            lines.add("    v_username          VARCHAR(128) := '&&username';");
            lines.add("    v_password          VARCHAR(128) := '&&password';");
        } else {
            lines.add("    v_username          VARCHAR(128) := ?;");
            lines.add("    v_password          VARCHAR(128) := ?;");
        }
        lines.add("    v_user_exists       NUMBER := 0;");
        lines.add("    v_is_multitenant    VARCHAR2(3) := 'NO';");
        lines.add("BEGIN");
        // Multitenant is read from v$database.cdb here rather than from a row count of V$PDBS.
        lines.add("    SELECT cdb INTO v_is_multitenant FROM v$database;");
        lines.add("    SELECT COUNT(*)");
        lines.add("      INTO v_user_exists");
        lines.add("      FROM ALL_USERS");
        // Matches case-sensitively, in line with ENQUOTE_NAME with FALSE keeping the case as given.
        lines.add("     WHERE username = v_username;");
        lines.add("    IF (v_is_multitenant = 'YES') THEN");
        // In a multitenant database this session setting is switched on before the user statements
        // and back off after the grants.
        lines.add("        EXECUTE IMMEDIATE 'ALTER SESSION SET \"_oracle_script\"=true';");
        lines.add("    END IF;");
        lines.add("    IF (v_user_exists > 0) THEN");
        lines.add("         EXECUTE IMMEDIATE");
        // ENQUOTE_NAME with FALSE quotes both username and password while keeping their case, so
        // rtrt is created as the case-sensitive name rtrt, not RTRT.
        lines.add("            'ALTER USER ' || DBMS_ASSERT.ENQUOTE_NAME(v_username, FALSE) ||");
        lines.add("            ' IDENTIFIED BY ' || DBMS_ASSERT.ENQUOTE_NAME(v_password, FALSE);");
        lines.add("    ELSE");
        lines.add("        EXECUTE IMMEDIATE");
        lines.add("            'CREATE USER ' || DBMS_ASSERT.ENQUOTE_NAME(v_username, FALSE) ||");
        lines.add("            ' IDENTIFIED BY ' || DBMS_ASSERT.ENQUOTE_NAME(v_password, FALSE);");
        lines.add("     END IF;");
        lines.add("     EXECUTE IMMEDIATE");
        lines.add("        'GRANT CREATE SESSION TO ' || DBMS_ASSERT.ENQUOTE_NAME(v_username, FALSE);");
        lines.add("     EXECUTE IMMEDIATE");
        lines.add("        'GRANT SYSOPER TO ' || DBMS_ASSERT.ENQUOTE_NAME(v_username, FALSE);");
        lines.add("     IF (v_is_multitenant = 'YES') THEN");
        lines.add("        EXECUTE IMMEDIATE 'ALTER SESSION SET \"_oracle_script\"=false';");
        lines.add("     END IF;");
        // Both forms end with a log switch, unlike the sysbackup script where only the JDBC form
        // does.
        lines.add("     EXECUTE IMMEDIATE 'ALTER SYSTEM ARCHIVE LOG CURRENT';");
        lines.add("END;");
        if (scriptType == ScriptType.SQLPlus) {
            lines.add("/");
            lines.add("exit;");
        }

        return lines;
    }
}
