/*
 * Declares a service over a stack of directory strings: push and pop operations by index from
 * either end that return a String, clearing, and printing and navigation methods that write
 * through a ScriptRunnerContext.
 */
package oracle.dbtools.extension.pushdpopddirs.service;

import java.util.Deque;
import java.util.function.Function;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public interface DirectoryManager {

    public Deque<String> getDirectories();

    public String getCurrentDirectory();

    public void pushDirectory(String directory);

    public void pushInSecondPosition(String directory);

    public void popDirectory();

    public void clearDirectories();

    public String pushPlus(int index);

    public String pushMinest(int index);

    public String popPlus(int index);

    public String popMinest(int index);

    public void printDirectories(ScriptRunnerContext ctx, Deque<String> dirs);

    /**
     * Receives the manager to read and an index-to-path function as parameters instead of using
     * the implementing instance.
     */
    public void navigateStack(
            ScriptRunnerContext ctx, 
            DirectoryManager directoryManager, 
            String pushdParameter, 
            Function<Integer, String> getPad
            );
}
