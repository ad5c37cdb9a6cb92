/*
 * Builds asmcmd command lines for one Oracle home and runs each one through a fresh SystemCommand
 * with ORACLE_HOME set, returning its output and exit code. Every public operation goes through
 * run, which puts the program path in front of the given arguments.
 */
package oracle.dbtools.extension.rcv.models.systemcommands;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * The asmcmd program of an Oracle home (normally the grid home).
 */
public class ASMCommand {
    private final String oracleHome;
    private final Logger logger;

    public ASMCommand(String oracleHome, Logger logger) {
        this.oracleHome = oracleHome;
        this.logger = logger;
    }

    private String asmcmd() {
        // With no home, the bare name is used and left to the process's PATH lookup;
        // setEnvironmentVariable also skips the null home, so ORACLE_HOME is then inherited.
        return oracleHome != null ? String.join(File.separator, oracleHome, "bin", "asmcmd") : "asmcmd";
    }

    private SystemCommand.ExecutionResult run(String... arguments) {
        List<String> command = new ArrayList<>();
        command.add(asmcmd());
        command.addAll(Arrays.asList(arguments));
        return new SystemCommand()
                .logger(logger)
                .setEnvironmentVariable("ORACLE_HOME", oracleHome)
                .run(command);
    }

    public SystemCommand.ExecutionResult ls() {
        return run("ls");
    }

    public SystemCommand.ExecutionResult ls(String path) {
        return run("ls", path);
    }

    public SystemCommand.ExecutionResult mkdir(String path) {
        return run("mkdir", path);
    }

    public SystemCommand.ExecutionResult rm(String path) {
        return run("rm", "-f", path);
    }

    /**
     * Copies a keystore (wallet) file into ASM.
     */
    public SystemCommand.ExecutionResult kscopy(String source, String destinationDirectory) {
        return run("kscopy", "--src", source, "--dest", destinationDirectory);
    }

    public SystemCommand.ExecutionResult pwcopy(String source, String destination) {
        // subList(1, 5) drops the program path and leaves pwcopy -f source destination, because
        // run adds the path back itself.
        return run(getPwcopyCommand(source, destination).subList(1, 5).toArray(new String[0]));
    }

    /**
     * The asmcmd pwcopy command line, for running on another node.
     */
    public List<String> getPwcopyCommand(String source, String destination) {
        return List.of(asmcmd(), "pwcopy", "-f", source, destination);
    }

    public boolean fileExists(String path) {
        // Any non-zero code counts as missing, including -1 when asmcmd could not be started.
        return ls(path).getReturnCode() == 0;
    }
}
