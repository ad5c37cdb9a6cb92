/*
 * Keeps a stack of directory strings in an ArrayDeque whose head is the top. The plus methods
 * count an index from the top and the minest methods count it from the bottom. A selected entry is
 * either moved to the head or removed. navigateStack parses an index, asks a caller-supplied
 * function for the matching path, changes directory through FileUtils and then prints the stack.
 */
package oracle.dbtools.extension.pushdpopddirs.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import oracle.dbtools.extension.pushdpopddirs.commands.Messages;
import oracle.dbtools.extension.pushdpopddirs.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.container.Lifecycle;

public class DirectoryManagerProvider implements DirectoryManager, Lifecycle<DirectoryManager> {

    private final Deque<String> directories;

    DirectoryManagerProvider() {
        this.directories = new ArrayDeque<>();
    }

    @Override
    public Deque<String> getDirectories() {
        // Returns a copy, so callers can read or print the stack without changing it.
        return new ArrayDeque<>(directories);
    }

    @Override
    public String getCurrentDirectory() {
        // peek gives null when the stack is empty.
        return directories.peek();
    }

    @Override
    public void pushDirectory(String directory) {
        this.directories.push(directory);
    }

    @Override
    public void pushInSecondPosition(String directory) {
        // The stack must not be empty, because ArrayDeque.pop throws NoSuchElementException
        // otherwise.
        String currentDirectory = this.directories.pop();
        this.directories.push(directory);
        this.directories.push(currentDirectory);
    }

    @Override
    public void popDirectory() {
        if (directories.isEmpty()) {
            return; // se l'array directories è vuoto, non eseguire alcuna operazione
        }
        directories.pop();
    }

    @Override
    public String pushPlus(int index) {
        String[] elements = this.directories.toArray(new String[0]);
        
        // Verifica che l'indice esista nella stack
        if (elements.length > index) {
            // Salva l'elemento a cui si vuole accedere
            String elementToPush = elements[index];
        
            // remove drops the first equal entry counted from the top; for top-first [a,b,c] and
            // index 1 the stack becomes [b,a,c] and b is returned.
            this.directories.remove(elementToPush);
            this.directories.push(elementToPush);

            return elementToPush;
        } else {
            String elementToPush = "~" + System.getProperty("user.home");
            this.directories.push(elementToPush);
            return elementToPush;
        }
    }

    @Override
    public String pushMinest(int index) {
        List<String> stackList = new ArrayList<>(this.directories);
        // Reversing makes index 0 the bottom entry: for top-first [a,b,c], index 0 picks c and
        // leaves [c,a,b].
        Collections.reverse(stackList);
        String elementToPush = stackList.get(index);
        this.directories.remove(elementToPush);
        this.directories.push(elementToPush);
        return elementToPush;
    }

    @Override
    public String popPlus(int index) {
        String[] elements = this.directories.toArray(new String[0]);
        // An index at or past the size throws ArrayIndexOutOfBoundsException.
        String elementToPop = elements[index];
        this.directories.remove(elementToPop);

        // Returns the new top, or the removed entry when the stack is left empty; for example
        // [a,b,c] with index 0 returns b.
        return !directories.isEmpty() ? directories.getFirst() : elementToPop;
    }

    @Override
    public String popMinest(int index) {
        List<String> stackList = new ArrayList<>(this.directories);
        Collections.reverse(stackList);
        // stackList.get throws IndexOutOfBoundsException for an index outside the stack.
        String elementToPop = stackList.get(index);
        this.directories.remove(elementToPop);
        return !directories.isEmpty() ? directories.getFirst() : elementToPop;
    }

    @Override
    public void printDirectories(ScriptRunnerContext ctx, Deque<String> dirs) {
        ctx.writeln(String.join("\t", dirs));
    }

    @Override
    public void navigateStack(
            ScriptRunnerContext ctx, 
            DirectoryManager directoryManager, 
            String pushdParameter, 
            Function<Integer, String> getPad
    ) {
        Deque<String> directoryStack = directoryManager.getDirectories();
        // Drops the leading sign character, so "+2" yields "2"; the parameter needs at least one
        // character because this line runs outside the try.
        String indexString = pushdParameter.substring(1);
        try { 
            if (!indexString.isEmpty()) { 
                int index = Integer.parseInt(indexString);
                // The bound is checked against the snapshot taken above; parse failures and errors
                // from changing directory are caught below and their message is written.
                if (index < directoryStack.size()) { 
                String cdPath = getPad.apply(index); 
                FileUtils.changeDirectory(ctx, cdPath); 
                printDirectories(ctx, directoryManager.getDirectories()); 
                } else { 
                    ctx.writeln(Messages.getString("DIRS_NO_SUCH_ENTRY")); 
                } 
            }
        } catch (Exception e) { 
                ctx.writeln(e.getMessage()); 
        }
                
    }

    @Override
    public void clearDirectories() {
        this.directories.clear();
    }
}
