/*
 * Runs sqlplus from a given Oracle home as a child process logged on with OS authentication as
 * SYSDBA, either piping one query and returning its output lines or running a script file with
 * arguments fed on standard input. A non-zero exit code or ORA- or ERROR text in the output counts
 * as failure for both, and script runs also treat SP2- as failure.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;

public class SqlPlusUtils {

   public static String getSQLPlusPath(String oracleHome) {
      // E.g. oracleHome /opt/oh gives /opt/oh/bin/sqlplus on a system using / as separator.
      return String.join(File.separator, oracleHome, "bin", "sqlplus");
   }

   public static String[] getRowsFromSQLPlus(String oracleHome, String oracleSid, String query) {
      return runSQLPlusQuery(oracleHome, oracleSid, query);
   }

   /**
    * Returns the first non-blank line, trimmed and lower-cased, or null when the query failed or
    * printed only blank lines; output "\n  PRIMARY\n" gives primary.
    */
   public static String getRowFromSQLPlus(String oracleHome, String oracleSid, String query) {
      String[] lines = runSQLPlusQuery(oracleHome, oracleSid, query);
      if (lines != null) {
         for (String line : lines) {
            String trimmedLine = line.trim();
            if (!trimmedLine.isEmpty()) {
               return trimmedLine.toLowerCase();
            }
         }
      }
      return null;
   }

   public static String[] runSQLPlusQuery(String oracleHome, String oracleSid, String query) {
      SystemCommand.ExecutionResult result = executeSQLPlusQuery(oracleHome, oracleSid, query);
      if (result.getReturnCode() == 0) {
         String output = result.getOutput();
         String[] lines = output.split("\n");
         // Any line containing ERROR or ORA-, even a data row, makes the whole result null.
         if (Arrays.stream(lines).anyMatch(line -> line.contains("ERROR") || line.contains("ORA-"))) {
            return null;
         }
         return lines;
      }
      return null;
   }

   public static SystemCommand.ExecutionResult executeSQLPlusQuery(String oracleHome, String oracleSid, String query) {
      return new SystemCommand()
            .setEnvironmentVariable("ORACLE_SID", oracleSid)
            .setEnvironmentVariable("ORACLE_HOME", oracleHome)
            .logger(RCVCommandBase.getLogger().getLogger())
            .run(List.of(getSQLPlusPath(oracleHome), "-S", "-L", "/", "as", "sysdba"), input -> {
               // Heading and feedback are off so the output holds only rows; a semicolon is
               // appended, so the query is passed without one, and exit lets the process end.
               input.writeLine("set heading off");
               input.writeLine("set feedback off");
               input.writeLine(query + ";");
               input.writeLine("exit;");
            });
   }

   public static boolean executeScript(String oracleHome, String oracleSid, String scriptPath, List<?> scriptArguments) {
      // Returns false without starting sqlplus when any argument is null.
      if (oracleHome == null || oracleSid == null || scriptPath == null || scriptArguments == null) {
         return false;
      }

      try {
         SystemCommand.ExecutionResult result = new SystemCommand()
               .setEnvironmentVariable("ORACLE_SID", oracleSid)
               .setEnvironmentVariable("ORACLE_HOME", oracleHome)
               .logger(RCVCommandBase.getLogger().getLogger())
               .run(List.of(getSQLPlusPath(oracleHome), "-S", "-L", "/", "as", "sysdba"), input -> {
                  input.writeLine("@" + scriptPath);
                  // Each argument is written as its own line after the @ command, in list order,
                  // so the script reads them in that order.
                  writeScriptArguments(input, scriptArguments);
               });

         String output = result.getOutput();
         // A null output counts as success when the exit code is 0.
         return result.getReturnCode() == 0 && (output == null || (!output.contains("ORA-")
               && !output.contains("SP2-")
               && !output.contains("ERROR")));
      } catch (Exception e) {
         // Any failure, including the IllegalArgumentException from an unsupported argument type,
         // is logged at fine level and reported as false.
         RCVCommandBase.getLogger().getLogger().fine("Failed to execute SQL*Plus script: " + e.getMessage());
         return false;
      }
   }

   private static void writeScriptArguments(SystemCommand.CommandInput input, List<?> scriptArguments) throws Exception {
      for (Object argument : scriptArguments) {
         // Secret values go through writeSecretLine; a char[] is wrapped in a TextSecret that
         // try-with-resources closes once it is written.
         if (argument instanceof TextSecret) {
            input.writeSecretLine((TextSecret) argument);
         } else if (argument instanceof char[]) {
            try (TextSecret secret = Secrets.instance().of((char[]) argument, false)) {
               input.writeSecretLine(secret);
            }
         } else if (argument instanceof String) {
            input.writeLine((String) argument);
         } else {
            throw new IllegalArgumentException("SQL*Plus script arguments must be String, char[], or TextSecret");
         }
      }
   }
}
