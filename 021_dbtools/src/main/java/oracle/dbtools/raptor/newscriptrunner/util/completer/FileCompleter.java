/*
 * Completes file system paths typed by the user. complete turns the prefix into an absolute path.
 * A leading tilde is expanded against the user's home directory, and a relative prefix against the
 * script runner's working directory. It then lists the directory that path names or sits in, and
 * offers each entry whose absolute path starts with it. Subclasses narrow the candidates by
 * overriding include, which complete consults for every listed entry.
 */
package oracle.dbtools.raptor.newscriptrunner.util.completer;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class FileCompleter implements SemanticCompleter {
    /**
     * Fixed once at class load from the os.name property; on Windows, forward slashes in the
     * prefix become backslashes before anything else runs.
     */
    private static final boolean OS_IS_WINDOWS;

    static {
        String os = System.getProperty("os.name");
        OS_IS_WINDOWS = os.startsWith("Windows");
    }
    /**
     * Filter hook; this base version accepts every listed entry.
     */
    protected boolean include(File file) {
        return true;
    }

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx,
            Map<String, Object> transformedOptionsMap) {
        List<CompletionItem> ret = new LinkedList<>();
        if (OS_IS_WINDOWS) {
            prefix = prefix.replace('/', '\\');
        }
        String translated = prefix;
        // Taken from the prefix as typed, so results keep the user's own form: with working
        // directory /work, prefix "src/ma" searches /work/src and returns "src/main/" for that
        // directory.
        int index = prefix.lastIndexOf(File.separator);
        File homeDir = new File(System.getProperty("user.home"));
        File userDir = new File(FileUtils.getCWD(ctx));
        if (translated.startsWith("~"+File.separator)) {
            /* prefix expands to user's home dir */
            translated = homeDir.getPath() + translated.substring(1);
        } else if(translated.startsWith("~")) {
            translated = homeDir.getParentFile().getAbsolutePath();
        } else if (!new File(translated).isAbsolute()) {
            /* prefix is not an absolute path, make it one by prepending with the user dir */
            String cwd = userDir.getAbsolutePath();
            translated = cwd + File.separator + translated;
        }

        File dir;
        if (translated.endsWith(File.separator)) {
            dir = new File(translated);
        } else {
            dir = new File(translated).getParentFile();
        }
        File[] files = dir == null ? new File[0] : dir.listFiles();
        // A missing or unreadable directory makes listFiles return null, giving no items.
        if (files == null) {
            return ret;
        }
        for (File file : files) {
            if (!include(file)) {
                continue;
            }
            if (file.getAbsolutePath().startsWith(translated)) {
                String name = file.getName();
                if (0 <= index) {
                    name = prefix.substring(0, index) + File.separator
                            + name;
                }
                if (file.isDirectory()) {
                    ret.add(new CompletionItem(name + File.separator,
                            CompletionItem.Type.FILE));
                } else {
                    ret.add(new CompletionItem(name, CompletionItem.Type.FILE));
                }
            }
        }
        return ret;
    }
    public static void main(String[] args) {
        File file=new File("");
        System.out.println(file.isDirectory());
    }

}
