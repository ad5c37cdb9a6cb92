package oracle.dbtools.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.plsql.LazyNode;

/**
 * Base of source to source transformations applied to files in place.
 * Subclasses implement transform() for one text and report counts through found() and changed().
 */
public abstract class Rewrite {

    /** lower case file extensions without the dot */
    protected Set<String> fileExtensions;

    protected Rewrite(Set<String> fileExtensions) {
        // The set is used as given. supports() lower-cases the extension first, so entries must be
        // lower case.
        this.fileExtensions = fileExtensions;
    }

    /**
     * Transform one source text.
     *
     * @param input source text
     * @param src its tokens, as lexed by Lexer.parse(input)
     * @param root parse tree when the caller has one, otherwise null
     * @return the new text, or null when the text could not be transformed
     */
    public abstract String transform(String input, List<LexerToken> src, LazyNode root);

    /** Summary of what was found, e.g. "found 3 symbols, ". */
    protected abstract String found();

    /** Summary of what was changed, e.g. "obfuscated 7 instances". */
    protected abstract String changed();

    /** Transform one source text, lexing it first. */
    public String transform(String input) {
        return transform(input, Lexer.parse(input), null);
    }

    /** True when the file name has one of the handled extensions. */
    public boolean supports(String filename) {
        int i = filename.lastIndexOf('.');
        // Uses the last dot: "a.b.SQL" gives "sql", a name without a dot gives false, and a
        // trailing dot gives an empty extension.
        return 0 <= i && fileExtensions.contains(filename.substring(i + 1).toLowerCase());
    }

    /**
     * Rewrites the file, or every supported file under the folder, in place.
     *
     * @param path file or folder
     * @return summary, e.g. "2 files, found 3 symbols, obfuscated 7 instances"
     * @throws IOException
     */
    public String rewrite(String path) throws IOException {
        Path p = Paths.get(path);
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(p)) {
            try (Stream<Path> walk = Files.walk(p)) {
                // Sorting fixes the processing order. The walk stream is closed by the try block.
                files = walk.filter(Files::isRegularFile)
                        .filter(f -> supports(f.getFileName().toString()))
                        .sorted()
                        .collect(Collectors.toList());
            }
        } else {
            // A single file is transformed whatever its extension.
            files.add(p);
        }
        int cnt = 0;
        for (Path f : files) {
            String input = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            String output = transform(input);
            // Only a non-null, different result is written, so unchanged files are left untouched.
            // cnt counts written files, not examined ones.
            if (output != null && !output.equals(input)) {
                // Overwrites the file in place in UTF-8 with no backup.
                Files.write(f, output.getBytes(StandardCharsets.UTF_8));
                cnt++;
            }
        }
        return cnt + " files, " + found() + changed();
    }
}
