package oracle.dbtools.cmdline;

/**
 * The name the module declaration gives the data extension service: the LOAD and UNLOAD commands
 * of {@link DataCommands}.
 */
public class DataMoveExtension extends DataCommands {
}
